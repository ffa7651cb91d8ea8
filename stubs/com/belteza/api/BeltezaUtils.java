// Stand-in for the Belteza viewer's BeltezaUtils: interpolation and easing.
package com.belteza.api;

import gov.nasa.worldwind.geom.Vec4;

public class BeltezaUtils {

    public static Vec4 lerp(Vec4 from, Vec4 to, double t) {
        return from.add3(to.subtract3(from).multiply3(t));
    }

    public static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /** Smooth step: slow at both ends, 0 at 0 and 1 at 1. */
    public static double BezierBlend(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    /** A logistic curve through 0 at 0 and 1 at 1, steeper in the middle as easing grows. */
    public static double SigmoidEase(double t, double easing) {
        double start = sigmoid(0, easing);
        return (sigmoid(t, easing) - start) / (sigmoid(1, easing) - start);
    }

    private static double sigmoid(double t, double easing) {
        return 1.0 / (1.0 + Math.exp(-easing * (t - 0.5)));
    }
}
