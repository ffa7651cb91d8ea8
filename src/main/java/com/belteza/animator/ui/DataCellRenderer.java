/*
 * Paints table cells as solid blocks: green when the cell's frame bundle has its node's Enabled
 * property true, dark gray otherwise, with a red border on selected cells.
 */
package com.belteza.animator.ui;

import com.belteza.animator.data.DataFrameBundle;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellRenderer;

public class DataCellRenderer extends JLabel implements TableCellRenderer
{
    public DataCellRenderer()
    {
        setOpaque(true);
    }
 
    @Override
    public Component getTableCellRendererComponent(JTable table, Object bundle, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // A null cell returns the label as it is, keeping whatever colors the previous cell set.
        if (bundle != null)
        {
            Color newColor = Color.GREEN;
            
            String enabled = ((DataFrameBundle) bundle).node.getProperty("Enabled");
            // Boolean.valueOf is true only for "true" in any letter case, so an absent or other
            // value paints gray.
            boolean isEnabled = Boolean.valueOf(enabled);

            if (!isEnabled) {
                newColor = Color.GRAY.darker();
            }
            
            setBackground(newColor);
            if (table.isCellSelected(row, column) == true)
                setBorder(new LineBorder(Color.RED, 2, false));
            else
                setBorder(new EmptyBorder(0, 0, 0, 0));
        }
        
        return this;
    }
}
