// Stand-in for the Belteza viewer's ScreenshotSettings: "all points" is off; only a test sets it.
package com.belteza.api.screenshot;

public class ScreenshotSettings {

    private static boolean forceDraw = false;

    public static boolean getForceDraw() {
        return forceDraw;
    }

    public static void setForceDraw(boolean force) {
        forceDraw = force;
    }
}
