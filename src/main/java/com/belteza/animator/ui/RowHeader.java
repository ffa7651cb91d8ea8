/*
 * Builds a one-column table that stands beside another table and shows a name for each of its
 * rows. The model reads the row count and values straight from the other table on each call,
 * holding no copy. It shares the other table's row selection model, and forwards its model events
 * so both tables change together.
 */
package com.belteza.animator.ui;

import com.belteza.animator.data.DataFrameBundle;
import com.belteza.api.Language;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class RowHeader extends JTable {

    /* One row for each of the table's rows, named after the row's object */
    public RowHeader(final JTable table) {
        final AbstractTableModel nameModel = new AbstractTableModel() {
            @Override
            public int getRowCount() {
                // No rows are stored; the count is read live from the table each time.
                return table.getRowCount();
            }

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public String getColumnName(int column) {
                // The header text is looked up through the translation service on each call.
                return Language.getTranslatedText("Animator", "objects");
            }

            @Override
            public Object getValueAt(int row, int column) {
                // Columns are scanned left to right, and the row is named by the first cell
                // holding a bundle; with every cell null the name is empty. The cast fails if a
                // cell holds anything other than a DataFrameBundle.
                for (int i = 0; i < table.getModel().getColumnCount(); i++) {
                    DataFrameBundle bundle = (DataFrameBundle) table.getModel().getValueAt(row, i);
                    if (bundle != null) {
                        return bundle.dataObject.getName();
                    }
                }
                return "";
            }
        };
        setModel(nameModel);

        // Rows and row selection follow the table
        setSelectionModel(table.getSelectionModel());
        // The same row height keeps each name level with its row; it is copied once and does not
        // follow later changes.
        setRowHeight(table.getRowHeight());
        // Only the width of 100 matters here; the height comes from the scroll pane.
        setPreferredScrollableViewportSize(new Dimension(100, 0));
        // Left unfocusable so keyboard focus stays in the main table.
        setFocusable(false);
        table.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Each event is fired again on this model with the same rows and type but all
                // columns, so inserts and deletes in the table add or drop names here as well.
                nameModel.fireTableChanged(new TableModelEvent(nameModel, e.getFirstRow(), e.getLastRow(), TableModelEvent.ALL_COLUMNS, e.getType()));
            }
        });
    }
}
