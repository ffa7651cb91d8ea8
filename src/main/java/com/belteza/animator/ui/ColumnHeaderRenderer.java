/*
 * Draws the header cell of each key-frame column as one shared centred label, with the header's
 * border, and restyles that same label on every call. Columns the table reports as selected get a
 * bold font and the table's selection colours.
 */
package com.belteza.animator.ui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class ColumnHeaderRenderer extends JLabel implements TableCellRenderer {

    public ColumnHeaderRenderer() {
        setOpaque(true);
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    }

    /* Each column shows its key frame's name; the selected key frames are marked */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object keyFrame, boolean isSelected, boolean hasFocus, int row, int column) {
        // The mark comes from the table's own column selection, not from isSelected, so a caller
        // passing false (as a header does) still sees selected columns marked.
        boolean selected = table.isColumnSelected(column);
        // A null header value shows as empty text.
        setText(keyFrame == null ? "" : keyFrame.toString());
        setFont(table.getTableHeader().getFont().deriveFont(selected ? Font.BOLD : Font.PLAIN));
        setBackground(UIManager.getColor(selected ? "Table.selectionBackground" : "TableHeader.background"));
        setForeground(UIManager.getColor(selected ? "Table.selectionForeground" : "TableHeader.foreground"));
        return this;
    }
}
