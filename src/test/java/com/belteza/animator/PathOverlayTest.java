/*
 * Draws the key frame path layer into an offscreen OpenGL buffer from the view camera and samples
 * two pixels to check what it draws. The test also switches the layer off and on through the menu,
 * then hovers over and clicks the second key frame's camera to check that its camera frame reaches
 * the arcball. Shared render settings such as the viewport are changed while drawing and restored
 * afterwards.
 */
package com.belteza.animator;

import static com.belteza.animator.KeyFramesTest.A;
import static com.belteza.animator.KeyFramesTest.B;
import static com.belteza.animator.KeyFramesTest.C;
import static com.belteza.animator.PluginHost.edt;
import static com.belteza.animator.PluginHost.menuItem;
import static com.belteza.animator.PluginHost.newAnimation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.animator.data.Animation;
import com.belteza.animator.data.camera.CameraFrame;
import com.belteza.animator.ui.KeyFrameRenderer;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.rendering.Camera;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.arcball.Arcball;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class PathOverlayTest {

    /**
     * Width and height of the offscreen buffer in pixels.
     */
    private static final int SIZE = 200;

    /** The layer alone, drawn offscreen from the view camera; the colours at the centre and in a corner. */
    private static Color[] draw(KeyFrameRenderer layer) throws Exception {
        // Index 0 holds the centre pixel, index 1 a pixel near a corner.
        Color[] pixels = new Color[2];
        GLProfile profile = GLProfile.get(GLProfile.GL2);
        GLOffscreenAutoDrawable drawable = GLDrawableFactory.getFactory(profile).createOffscreenAutoDrawable(null, new GLCapabilities(profile), null, SIZE, SIZE);
        edt(() -> {
            // The shared viewport is saved and given the buffer's size while drawing, then
            // restored at the end.
            int[] viewport = RenderSettings.viewport.clone();
            RenderSettings.viewport[2] = SIZE;
            RenderSettings.viewport[3] = SIZE;
            // The text renderer is rebuilt for the offscreen context, and again at the end for the
            // normal one.
            GLUtil.refreshTextRenderer();
            // One display pass has the drawable set up its context before it is made current by
            // hand.
            drawable.display();
            drawable.getContext().makeCurrent();
            try {
                GL2 gl = drawable.getGL().getGL2();
                Camera camera = RenderSettings.getCurrentCamera();
                gl.glViewport(0, 0, SIZE, SIZE);
                gl.glMatrixMode(GL2.GL_PROJECTION);
                // With the last argument false the matrix is written column by column, the order
                // OpenGL expects.
                gl.glLoadMatrixd(camera.getProjectionMatrix(SIZE, SIZE).toArray(new double[16], 0, false), 0);
                gl.glMatrixMode(GL2.GL_MODELVIEW);
                gl.glLoadMatrixd(camera.getViewMatrix().toArray(new double[16], 0, false), 0);
                gl.glEnable(GL.GL_DEPTH_TEST);
                // The background is cleared to black, so a black pixel means the layer drew
                // nothing there.
                gl.glClearColor(0, 0, 0, 1);
                gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
                layer.render(gl, camera.eye, false);
                // Pixel (2, 2) is counted from the lower left, as glReadPixels counts.
                int[][] places = {{SIZE / 2, SIZE / 2}, {2, 2}};
                for (int i = 0; i < 2; i++) {
                    ByteBuffer pixel = Buffers.newDirectByteBuffer(4);
                    gl.glReadPixels(places[i][0], places[i][1], 1, 1, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, pixel);
                    // Java bytes are signed, so & 0xff turns each channel back into 0 to 255.
                    pixels[i] = new Color(pixel.get(0) & 0xff, pixel.get(1) & 0xff, pixel.get(2) & 0xff);
                }
            } finally {
                // Release comes before destroy, and the viewport goes back in the finally block
                // even when drawing fails.
                drawable.getContext().release();
                drawable.destroy();
                GLUtil.refreshTextRenderer();
                System.arraycopy(viewport, 0, RenderSettings.viewport, 0, 4);
            }
        });
        return pixels;
    }

    @Test
    void thePathIsDrawnAtTheKeyFramesAndAClickHandsOneToTheArcball() throws Exception {
        Animation animation = newAnimation(A, B, C);
        // The layer is taken from the registered render layers; get() throws if none is a
        // KeyFrameRenderer.
        KeyFrameRenderer layer = (KeyFrameRenderer) RenderSettings.getRenderLayers().stream().filter(KeyFrameRenderer.class::isInstance).findFirst().get();
        // The eye sits 30 up and 30 back from B and looks at B, so B projects to the centre of the
        // view.
        RenderSettings.alignView(B.add3(new Vec4(0, 30, 30)), B, Vec4.UNIT_Y);

        Color[] pixels = draw(layer);
        Color centre = pixels[0];
        // The centre must be mainly green: green above 100 and more than twice both red and blue.
        assertTrue(centre.getGreen() > 100 && centre.getGreen() > 2 * centre.getRed() && centre.getGreen() > 2 * centre.getBlue(), centre.toString());
        assertEquals(Color.BLACK, pixels[1]);

        // The Overlays menu switches it off and on
        edt(() -> menuItem("Animator").doClick());
        assertEquals(Color.BLACK, draw(layer)[0]);
        edt(() -> menuItem("Animator").doClick());

        // Hovering over the second key frame's camera picks it; a click hands that camera to the arcball
        Component view = RenderSettings.getRenderingComponent();
        // Projects B into window coordinates, whose y axis counts from the bottom.
        Vec4 screen = LocationHelper.project(B);
        int x = (int) screen.x;
        // Mouse events count y from the top, so y is flipped using the viewport height in
        // viewport[3].
        int y = RenderSettings.viewport[3] - 1 - (int) screen.y;
        edt(() -> {
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
            // Two forced redraws come between the move and the click, so that the hover has been
            // drawn before the click arrives.
            LayoutHelper.forceRedrawNow();
            LayoutHelper.forceRedrawNow();
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
        CameraFrame camera = animation.getKeyFrames().get(1).GetCameraFrame();
        assertSame(camera, Arcball.getDataObject());
        // The handed-over frame has its target flag off, and its location is B, the second key
        // frame's camera.
        assertFalse(camera.getTargetPosition());
        assertEquals(B, camera.getLocationAsVec4());
    }
}
