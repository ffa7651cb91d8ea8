/*
 * Pairs a data object with the node holding its stored state in one key frame.
 */
package com.belteza.animator.data;

import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBNode;

public class DataFrameBundle {

    public final DataObject dataObject;
    public DBNode node;

    public DataFrameBundle(DataObject object, DBNode node) {
        this.dataObject = object;
        this.node = node;
    }

}
