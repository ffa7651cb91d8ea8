// Stand-in for the Belteza viewer's BeltezaFXRenderer: counts the frames that time-based effects would advance by.
package com.belteza.api.rendering;

public class BeltezaFXRenderer {

    private static int timeFrame = 0;

    public static void incrementTimeFrame() {
        timeFrame++;
    }
}
