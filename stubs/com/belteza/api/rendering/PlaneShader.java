// Stand-in for the Belteza viewer's PlaneShader: the clipping-plane shader's settings as a node.
package com.belteza.api.rendering;

import com.belteza.api.data.management.DBNode;

import java.beans.PropertyChangeListener;

public class PlaneShader {

    private static DBNode settings = new DBNode();

    static {
        settings.setProperty("Enabled", "false");
        settings.setProperty("Offset", "0.0");
    }

    /** The stand-in has no shader panel, so its settings never change there and nothing is told. */
    public static void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    /** A copy of the current settings. */
    public static DBNode toDBNode() {
        return DBNode.fromJSON(DBNode.toJSON(settings));
    }

    /** The offset slides from one state to the other; the switch changes when the later state is reached. */
    public static void animate(DBNode from, DBNode to, double percentage) {
        double start = Double.parseDouble(from.getProperty("Offset"));
        DBNode result = new DBNode();
        result.setProperty("Enabled", (percentage < 1.0 ? from : to).getProperty("Enabled"));
        result.setProperty("Offset", "" + (start + (Double.parseDouble(to.getProperty("Offset")) - start) * percentage));
        settings = result;
    }

    /** The stand-in has no shader panel to refresh. */
    public static void updateUI() {
    }
}
