/*
 * Table model whose cells can never be edited in place, in any row or column.
 */
package com.belteza.animator.ui;

import javax.swing.table.DefaultTableModel;

public class DataTableModel extends DefaultTableModel 
{

    @Override
    public boolean isCellEditable(int row, int column) {
        //all cells false
        return false;
    }

}
