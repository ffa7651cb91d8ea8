package com.belteza.animator.ui;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;

public class ColumnHeader extends JTableHeader {

    /* The key frames' header: dragging a column reorders it (the header allows it by default) */
    public ColumnHeader(JTable table) {
        super(table.getColumnModel());

        // Keep the marks of the selected key frames in step with the selection
        columnModel.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // The renderer bolds columns by reading the table's column selection, so the
                // header has to repaint whenever that selection changes.
                repaint();
            }
        });
    }
}
