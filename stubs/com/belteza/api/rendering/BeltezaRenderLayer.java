// Stand-in for the Belteza viewer's BeltezaRenderLayer: the base of what the view draws.
package com.belteza.api.rendering;

import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

public abstract class BeltezaRenderLayer {

    private boolean enabled;
    private final boolean clipSafe;
    private String name = "";

    public BeltezaRenderLayer(int order, boolean enabled, boolean clipSafe) {
        this.enabled = enabled;
        this.clipSafe = clipSafe;
    }

    /** Draws with the eye at the origin; picking draws in the colours of BeltezaPickUtil. */
    public abstract void render(GL2 gl, Vec4 eye, boolean picking);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isClipSafe() {
        return clipSafe;
    }
}
