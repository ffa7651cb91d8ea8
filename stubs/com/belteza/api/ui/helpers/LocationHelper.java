// Stand-in for the Belteza viewer's LocationHelper: screen projection with the view camera; there is no globe.
package com.belteza.api.ui.helpers;

import com.belteza.api.rendering.Camera;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.local.LocalViewer;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Point;

public class LocationHelper {

    private static Matrix transform() {
        Camera camera = RenderSettings.getCurrentCamera();
        return camera.getProjectionMatrix(RenderSettings.viewport[2], RenderSettings.viewport[3]).multiply(camera.getViewMatrix());
    }

    /** The point in view pixels (y up), with its depth from 0 (near) to 1 (far) as z. */
    public static Vec4 project(Vec4 point) {
        int[] viewport = RenderSettings.viewport;
        Vec4 clip = point.subtract3(RenderSettings.getCurrentCamera().eye).transformBy4(transform());
        return new Vec4(viewport[0] + (clip.x / clip.w + 1) / 2 * viewport[2], viewport[1] + (clip.y / clip.w + 1) / 2 * viewport[3], (clip.z / clip.w + 1) / 2);
    }

    private static Vec4 unproject(double x, double y, double depth) {
        int[] viewport = RenderSettings.viewport;
        Vec4 ndc = new Vec4(2 * (x - viewport[0]) / viewport[2] - 1, 2 * (y - viewport[1]) / viewport[3] - 1, 2 * depth - 1, 1);
        Vec4 world = ndc.transformBy4(transform().getInverse());
        return new Vec4(world.x / world.w, world.y / world.w, world.z / world.w).add3(RenderSettings.getCurrentCamera().eye);
    }

    /** The point under the mouse, at the depth of the view's centre. */
    public static Vec4 getCursorPositionAsVector() {
        Point mouse = ((LocalViewer) RenderSettings.getRenderingComponent()).getMousePoint();
        if (mouse == null) {
            return getCenterPositionAsVector();
        }
        return unproject(mouse.x, RenderSettings.viewport[3] - 1 - mouse.y, project(getCenterPositionAsVector()).z);
    }

    public static Vec4 getCenterPositionAsVector() {
        return RenderSettings.getCurrentCamera().center;
    }

    public static boolean isOnGlobe(Vec4 point) {
        return false;
    }
}
