// Stand-in for the Belteza viewer's Arcball: holds the object that the arcball would now move (the view rings it).
package com.belteza.api.rendering.arcball;

import com.belteza.api.data.DataObject;
import com.belteza.api.ui.helpers.LayoutHelper;

public class Arcball {

    private static DataObject dataObject;

    public static void setDataObject(DataObject object) {
        dataObject = object;
        LayoutHelper.forceRedraw();
    }

    public static DataObject getDataObject() {
        return dataObject;
    }
}
