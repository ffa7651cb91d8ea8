// Stand-in for the Belteza viewer's ViewTracker: the view's field of view.
package com.belteza.api.ui.view;

import com.belteza.api.rendering.Camera;
import com.belteza.api.ui.helpers.LayoutHelper;

public class ViewTracker {

    public static double getFOV() {
        return Camera.fov;
    }

    public static void setFOV(double fov) {
        Camera.fov = fov;
        LayoutHelper.forceRedraw();
    }
}
