// Stand-in for the Belteza viewer's GLUtil: labels at a projected point, axis lines.
package com.belteza.api.gl;

import com.belteza.api.rendering.RenderSettings;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.Font;

public class GLUtil {

    private static TextRenderer textRenderer;

    /** Draws text with its shadow at a point projected onto the view (pixels, y up), if it is in front of the eye. */
    public static void renderText(GL2 gl, String text, Vec4 screenPoint, Color shadow, Color colour, float maxDistance, boolean clipSafe) {
        if (screenPoint.z < 0 || screenPoint.z > 1) {
            return;
        }
        if (textRenderer == null) {
            textRenderer = new TextRenderer(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        }
        textRenderer.beginRendering(RenderSettings.viewport[2], RenderSettings.viewport[3]);
        textRenderer.setColor(shadow);
        textRenderer.draw(text, (int) screenPoint.x + 6, (int) screenPoint.y + 5);
        textRenderer.setColor(colour);
        textRenderer.draw(text, (int) screenPoint.x + 5, (int) screenPoint.y + 6);
        textRenderer.endRendering();
    }

    /** Red x, green y and blue z lines of the given length from the origin. */
    public static void renderAxis(GL2 gl, float length, float lineWidth, boolean depthTest) {
        gl.glLineWidth(lineWidth);
        gl.glBegin(GL2.GL_LINES);
        gl.glColor3f(1, 0, 0);
        gl.glVertex3f(0, 0, 0);
        gl.glVertex3f(length, 0, 0);
        gl.glColor3f(0, 1, 0);
        gl.glVertex3f(0, 0, 0);
        gl.glVertex3f(0, length, 0);
        gl.glColor3f(0, 0, 1);
        gl.glVertex3f(0, 0, 0);
        gl.glVertex3f(0, 0, length);
        gl.glEnd();
    }

    /** The text renderer is made anew at its next use. */
    public static void refreshTextRenderer() {
        textRenderer = null;
    }
}
