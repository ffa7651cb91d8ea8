// Stand-in for the Belteza viewer's BeltezaFXRenderer: the stand-in view has no time-based effects to advance.
package com.belteza.api.rendering;

public class BeltezaFXRenderer {

    public static void incrementTimeFrame() {
    }
}
