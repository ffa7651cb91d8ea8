// Stand-in for the Belteza viewer's BeltezaPickUtil: the colours of the picking pass and the object under the mouse.
package com.belteza.api.rendering;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class BeltezaPickUtil {

    private static final Map<Integer, Object> pickList = new HashMap<>();
    private static int nextColour = 1;
    private static Object pickedObject;

    public static Color getPickColour() {
        return new Color(nextColour++);
    }

    public static void addToPickList(int rgb, Object object) {
        pickList.put(rgb, object);
    }

    public static Object getPickedObject() {
        return pickedObject;
    }

    /** The view starts a picking pass. */
    public static void startPicking() {
        pickList.clear();
        nextColour = 1;
    }

    /** The view ends a picking pass with the colour it read under the mouse. */
    public static void endPicking(int rgb) {
        pickedObject = pickList.get(rgb);
    }
}
