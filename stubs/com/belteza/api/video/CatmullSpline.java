// Stand-in for the Belteza viewer's CatmullSpline: a cardinal (Catmull-Rom) spline segment.
package com.belteza.api.video;

import gov.nasa.worldwind.geom.Vec4;

public class CatmullSpline {

    /**
     * The point at t between p1 (t = 0) and p2 (t = 1); the tangents are tension times the span of the neighbours,
     * so 0.5 is the classic Catmull-Rom curve and 0 runs straight from p1 to p2.
     */
    public static Vec4 getPosition(Vec4 p0, Vec4 p1, Vec4 p2, Vec4 p3, double t, double tension) {
        double t2 = t * t;
        double t3 = t2 * t;
        Vec4 m1 = p2.subtract3(p0).multiply3(tension);
        Vec4 m2 = p3.subtract3(p1).multiply3(tension);
        return p1.multiply3(2 * t3 - 3 * t2 + 1)
                .add3(m1.multiply3(t3 - 2 * t2 + t))
                .add3(p2.multiply3(-2 * t3 + 3 * t2))
                .add3(m2.multiply3(t3 - t2));
    }
}
