// Stand-in for the Belteza viewer's Camera: eye, centre and up of a view, and the view's projection.
package com.belteza.api.rendering;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Vec4;

public class Camera {

    /** The view's field of view in degrees. */
    public static double fov = 45;
    /** Set while the ortho tool is active. */
    public static boolean orthographic = false;

    public Vec4 eye;
    public Vec4 center;
    public Vec4 up;

    public Camera(Vec4 eye, Vec4 center, Vec4 up) {
        this.eye = eye;
        this.center = center;
        this.up = up;
    }

    /** Gravity's up: the scene is flat, with y up. */
    public Vec4 getRotateUpVector() {
        return Vec4.UNIT_Y;
    }

    /** Eye-relative: render layers draw with the eye at the origin. */
    public Matrix getViewMatrix() {
        return Matrix.fromViewLookAt(Vec4.ZERO, center.subtract3(eye), up);
    }

    public Matrix getProjectionMatrix(int width, int height) {
        if (orthographic) {
            double span = 2 * eye.distanceTo3(center) * Math.tan(Math.toRadians(fov) / 2);
            return Matrix.fromOrthographic(span, span * height / width, 0.1, 10000);
        }
        return Matrix.fromPerspective(Angle.fromDegrees(fov), width, height, 0.1, 10000);
    }
}
