// Stand-in for the Belteza viewer's LocalViewer: the 3D view, a JOGL panel that draws every render layer
// (first once in picking colours under the mouse); dragging orbits the camera, the wheel zooms.
package com.belteza.api.rendering.local;

import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.Camera;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.arcball.Arcball;
import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLJPanel;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import com.jogamp.opengl.util.gl2.GLUT;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

public class LocalViewer extends GLJPanel implements GLEventListener {

    private final GLUT glut = new GLUT();
    private volatile Point mousePoint;
    private Point dragPoint;
    private volatile boolean grab = false;
    private volatile boolean grabOrientation = true;
    private BufferedImage grabbed;

    public LocalViewer() {
        super(new GLCapabilities(GLProfile.get(GLProfile.GL2)));
        addGLEventListener(this);
        RenderSettings.setRenderingComponent(this);
        MouseAdapter navigation = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                mousePoint = e.getPoint();
                repaint();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                mousePoint = e.getPoint();
                dragPoint = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                orbit(e.getX() - dragPoint.x, e.getY() - dragPoint.y);
                dragPoint = e.getPoint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mousePoint = null;
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                Camera camera = RenderSettings.getCurrentCamera();
                Vec4 offset = camera.eye.subtract3(camera.center).multiply3(Math.pow(1.1, e.getPreciseWheelRotation()));
                RenderSettings.alignView(camera.center.add3(offset), camera.center, camera.up);
            }
        };
        addMouseListener(navigation);
        addMouseMotionListener(navigation);
        addMouseWheelListener(navigation);
    }

    /** The mouse's place in the view, or null when it is outside. */
    public Point getMousePoint() {
        return mousePoint;
    }

    private void orbit(int dx, int dy) {
        Camera camera = RenderSettings.getCurrentCamera();
        Vec4 offset = camera.eye.subtract3(camera.center);
        double radius = offset.getLength3();
        double azimuth = Math.atan2(offset.x, offset.z) - dx * 0.01;
        double elevation = Math.max(-1.5, Math.min(1.5, Math.asin(offset.y / radius) + dy * 0.01));
        Vec4 eye = new Vec4(Math.cos(elevation) * Math.sin(azimuth), Math.sin(elevation), Math.cos(elevation) * Math.cos(azimuth));
        RenderSettings.alignView(camera.center.add3(eye.multiply3(radius)), camera.center, Vec4.UNIT_Y);
    }

    /** What the view shows, drawn anew. */
    public BufferedImage grabFrame(boolean awtOrientation) {
        grabOrientation = awtOrientation;
        grab = true;
        display();
        return grabbed;
    }

    /** The view always grabs at its own size. */
    public void setupFrame(int width, int height) {
    }

    @Override
    public void init(GLAutoDrawable drawable) {
        drawable.getGL().glEnable(GL.GL_DEPTH_TEST);
    }

    @Override
    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        RenderSettings.viewport[2] = width;
        RenderSettings.viewport[3] = height;
    }

    @Override
    public void display(GLAutoDrawable drawable) {
        GL2 gl = drawable.getGL().getGL2();
        Camera camera = RenderSettings.getCurrentCamera();
        int[] viewport = RenderSettings.viewport;
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadMatrixd(camera.getProjectionMatrix(viewport[2], viewport[3]).toArray(new double[16], 0, false), 0);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadMatrixd(camera.getViewMatrix().toArray(new double[16], 0, false), 0);
        Point mouse = mousePoint;
        if (mouse != null) {
            gl.glClearColor(0, 0, 0, 1);
            gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
            BeltezaPickUtil.startPicking();
            drawLayers(gl, camera.eye, true);
            ByteBuffer pixel = Buffers.newDirectByteBuffer(4);
            gl.glReadPixels(mouse.x, viewport[3] - 1 - mouse.y, 1, 1, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, pixel);
            BeltezaPickUtil.endPicking(new Color(pixel.get(0) & 0xff, pixel.get(1) & 0xff, pixel.get(2) & 0xff).getRGB());
        }
        gl.glClearColor(0.18f, 0.2f, 0.24f, 1);
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
        drawLayers(gl, camera.eye, false);
        DataObject held = Arcball.getDataObject();
        if (held != null) {
            Vec4 offset = held.getLocationAsVec4().subtract3(camera.eye);
            gl.glPushMatrix();
            gl.glTranslated(offset.x, offset.y, offset.z);
            gl.glColor3f(1, 1, 0);
            glut.glutWireSphere(offset.getLength3() * 0.03, 16, 8);
            gl.glPopMatrix();
        }
        if (grab) {
            grabbed = new AWTGLReadBufferUtil(drawable.getGLProfile(), false).readPixelsToBufferedImage(gl, grabOrientation);
            grab = false;
        }
    }

    private void drawLayers(GL2 gl, Vec4 eye, boolean picking) {
        for (BeltezaRenderLayer layer : RenderSettings.getRenderLayers()) {
            gl.glPushMatrix();
            layer.render(gl, eye, picking);
            gl.glPopMatrix();
        }
    }

    @Override
    public void dispose(GLAutoDrawable drawable) {
    }
}
