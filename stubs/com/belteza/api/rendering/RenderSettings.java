// Stand-in for the Belteza viewer's RenderSettings: the one view camera, the render layers and the view's flags.
package com.belteza.api.rendering;

import com.belteza.api.ui.helpers.LayoutHelper;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RenderSettings {

    public static final Camera camera = new Camera(new Vec4(0, 12, 30), Vec4.ZERO, Vec4.UNIT_Y);
    public static final Camera lightCamera = new Camera(new Vec4(10, 20, 15), Vec4.ZERO, Vec4.UNIT_Y);
    /** x, y, width and height of the view in pixels. */
    public static final int[] viewport = {0, 0, 800, 600};

    public static volatile boolean animating = false;
    public static volatile boolean showLabels = true;
    public static volatile boolean followTrack = false;
    public static volatile boolean isRolling = false;

    private static final List<BeltezaRenderLayer> renderLayers = new CopyOnWriteArrayList<>();
    private static Component renderingComponent;

    public static Camera getCurrentCamera() {
        return camera;
    }

    public static void alignView(Vec4 eye, Vec4 center, Vec4 up) {
        camera.eye = eye;
        camera.center = center;
        camera.up = up;
        LayoutHelper.forceRedraw();
    }

    /** A layer is drawn once, however often it is added. */
    public static void addRenderLayer(BeltezaRenderLayer layer) {
        if (!renderLayers.contains(layer)) {
            renderLayers.add(layer);
        }
    }

    public static List<BeltezaRenderLayer> getRenderLayers() {
        return renderLayers;
    }

    public static void addMouseListener(MouseListener listener) {
        if (renderingComponent != null) {
            renderingComponent.addMouseListener(listener);
        }
    }

    public static Component getRenderingComponent() {
        return renderingComponent;
    }

    public static void setRenderingComponent(Component component) {
        renderingComponent = component;
    }
}
