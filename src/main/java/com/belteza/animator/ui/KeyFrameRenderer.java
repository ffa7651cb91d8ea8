/*
 * Draws an animation's camera path as an OpenGL render layer. It draws a line strip through
 * interpolated camera positions, a line from each key frame's camera position to its target, a
 * sphere at both ends, a marker at the current playback point with its axes, and name labels. In a
 * picking pass each key frame's spheres get a pick colour registered against that frame. In a
 * normal pass, lighting is on and the picked frame is shown in yellow. The picking pass records
 * which key frame is under the cursor, and a mouse listener added once startup finishes uses that
 * record on click to hand the frame to the arcball.
 */
package com.belteza.animator.ui;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLUquadric;
import com.jogamp.opengl.glu.gl2.GLUgl2;
import com.belteza.animator.data.Animation;
import com.belteza.animator.data.KeyFrame;
import com.belteza.animator.data.camera.CameraFrame;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.rendering.Camera;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.arcball.Arcball;
import com.belteza.api.ui.helpers.LocationHelper;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.osgi.framework.BundleContext;

public class KeyFrameRenderer extends BeltezaRenderLayer {
	private Animation animation;
	private final GLUgl2 glu = new GLUgl2();
	private GLUquadric quadric;
	/**
	 * Key frame last found under the cursor during a picking pass; it is not cleared when the
	 * cursor leaves, which is why the click handler also checks mouseOver.
	 */
	private KeyFrame selectedObject;
	private boolean mouseOver = false;
	private BundleContext context;
	/**
	 * Reusable frame that the animation's interpolation fills in; it is created only when the
	 * startup listener fires.
	 */
	private CameraFrame interpolatedFrame;
	
	public KeyFrameRenderer(final BundleContext context) {
		super(3, true, true);
		this.context = context;
		this.setName(Language.getTranslatedText("Animator", "animator"));
		RenderSettings.addRenderLayer(this);
		Api.addStartupListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Removing the listener first means the interpolated frame and the mouse listener
				// are each created only once.
				Api.removeStartupListener(this);
				interpolatedFrame = new CameraFrame(context);
				RenderSettings.addMouseListener(new MouseListener() {
					
					@Override
					public void mouseReleased(MouseEvent e) {
					}
					
					@Override
					public void mousePressed(MouseEvent e) {
					}
					
					@Override
					public void mouseExited(MouseEvent e) {
					}
					
					@Override
					public void mouseEntered(MouseEvent e) {
					}
					
					@Override
					public void mouseClicked(MouseEvent e) {
						if (selectedObject != null && mouseOver) {
							Vec4 cursorLoc = LocationHelper.project(LocationHelper.getCursorPositionAsVector());
							// Cursor and both sphere centres are compared in projected screen
							// space, so the nearer sphere on screen wins; for example, distances
							// of 4 to the target and 9 to the position select the target.
							double distanceToPosition = cursorLoc.distanceTo3(LocationHelper.project(selectedObject.GetCameraFrame().GetCameraPosition()));
							double distanceToTarget = cursorLoc.distanceTo3(LocationHelper.project(selectedObject.GetCameraFrame().GetCameraTarget()));
							selectedObject.GetCameraFrame().setTargetPosition(distanceToTarget < distanceToPosition);
							// Seeding the arcball quaternion from the frame's current look-at
							// orientation makes a following drag start from the frame's present
							// orientation.
							Matrix lookAtMatrix = Matrix.fromModelLookAt(selectedObject.GetCameraFrame().GetCameraPosition(), selectedObject.GetCameraFrame().GetCameraTarget(), selectedObject.GetCameraFrame().GetCameraUp());
							Quaternion arcballQuaternion = Quaternion.fromMatrix(lookAtMatrix);
							selectedObject.GetCameraFrame().setArcballQuaternion(arcballQuaternion);
							Arcball.setDataObject(selectedObject.GetCameraFrame());
						}
					}
				});
			}
		});
	}
	
	public void setAnimation(final Animation animation) {
		this.animation = animation;
	}
	
	private void drawSpheres(final GL2 gl, final Vec4 eyePoint, final KeyFrame keyFrame, final boolean picking) {
		// All geometry is drawn relative to the eye point, so each sphere is placed by its offset
		// from the eye.
		Vec4 offset = keyFrame.GetCameraFrame().GetCameraPosition().subtract3(eyePoint);
		Vec4 targetOffset = keyFrame.GetCameraFrame().GetCameraTarget().subtract3(eyePoint);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glTranslated(offset.x, offset.y, offset.z);
		// Position sphere defaults to green, and the branches below may replace that colour.
		gl.glColor3f(0, 1, 0);
		if (picking) {
			Color colour = BeltezaPickUtil.getPickColour();
			// Both spheres of a frame register under that same key frame, so picking either one
			// selects the frame.
			BeltezaPickUtil.addToPickList(colour.getRGB(), keyFrame);
			gl.glColor3ub((byte)colour.getRed(), (byte)colour.getGreen(), (byte)colour.getBlue());
		}
		else {
			if (BeltezaPickUtil.getPickedObject() instanceof KeyFrame) {
				KeyFrame pickedObject = (KeyFrame)BeltezaPickUtil.getPickedObject();
				if (keyFrame.equals(pickedObject)) {
					gl.glColor3f(1, 1, 0);
				}
			}
		}
		// Radius scales with distance from the eye, so the sphere keeps a roughly constant size on
		// screen.
		this.glu.gluSphere(this.quadric, getSphereSize(eyePoint, keyFrame.GetCameraFrame().GetCameraPosition()), 10, 10);
		gl.glPopMatrix();
		gl.glPushMatrix();
		gl.glTranslated(targetOffset.x, targetOffset.y, targetOffset.z);
		gl.glColor3f(1, 0, 0);
		if (picking) {
			Color colour = BeltezaPickUtil.getPickColour();
			BeltezaPickUtil.addToPickList(colour.getRGB(), keyFrame);
			gl.glColor3ub((byte)colour.getRed(), (byte)colour.getGreen(), (byte)colour.getBlue());
		}
		else {
			if (BeltezaPickUtil.getPickedObject() instanceof KeyFrame) {
				KeyFrame pickedObject = (KeyFrame)BeltezaPickUtil.getPickedObject();
				if (keyFrame.equals(pickedObject)) {
					gl.glColor3f(1, 1, 0);
				}
			}
		}
		// Target sphere uses the same scaling but is drawn smaller, at two thirds of the size.
		this.glu.gluSphere(this.quadric, getSphereSize(eyePoint, keyFrame.GetCameraFrame().GetCameraTarget()) / 1.5, 10, 10);
		gl.glPopMatrix();
	}

	private void drawLabels(final GL2 gl, final Vec4 eyePoint, final KeyFrame keyFrame) {
		Vec4 offset = keyFrame.GetCameraFrame().GetCameraPosition().subtract3(eyePoint);
		Vec4 targetOffset = keyFrame.GetCameraFrame().GetCameraTarget().subtract3(eyePoint);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glTranslated(offset.x, offset.y, offset.z);
		// Each label shows the key frame's name at the projected screen point of its sphere, in
		// green for the position and red for the target.
		GLUtil.renderText(gl, keyFrame.getName(), LocationHelper.project(keyFrame.GetCameraFrame().GetCameraPosition()), Color.green.darker().darker(), Color.green, Float.MAX_VALUE, this.isClipSafe());
		gl.glPopMatrix();
		gl.glPushMatrix();
		gl.glTranslated(targetOffset.x, targetOffset.y, targetOffset.z);
		GLUtil.renderText(gl, keyFrame.getName(), LocationHelper.project(keyFrame.GetCameraFrame().GetCameraTarget()), Color.red.darker().darker(), Color.red, Float.MAX_VALUE, this.isClipSafe());
		gl.glPopMatrix();
	}
	
	/**
	 * Emits only two vertices, so it must be called between glBegin(GL_LINES) and glEnd.
	 */
	private void drawAxis(final GL2 gl, final KeyFrame keyFrame, final Vec4 start) {
		Vec4 position = keyFrame.GetCameraFrame().GetCameraPosition().subtract3(start);
		Vec4 targetPosition = keyFrame.GetCameraFrame().GetCameraTarget().subtract3(start);
		gl.glColor3f(1, 0, 0);
		gl.glVertex3d(position.x, position.y, position.z);
		gl.glVertex3d(targetPosition.x, targetPosition.y, targetPosition.z);
	}
	
	private double getPixelSize(final double fov, final int width, final double distanceToEye) {
        // World width of one pixel at unit distance: the view width 2·tan(fov/2) divided by the
        // pixel width, with width ≤ 0 treated as 1. For a 60° fov and 1000 pixels this gives
        // 1.1547/1000 ≈ 0.00115.
        final double pixelSizeScale = 2 * Math.tan(0.5 * fov) / ((width <= 0) ? 1 : width);
        return distanceToEye * pixelSizeScale;
    }
	
	private double getSphereSize(final Vec4 eyePoint, final Vec4 spherePoint) {
		double distance = eyePoint.distanceTo3(spherePoint);
		// field of view converted from degrees to radians
		double pixelSize = getPixelSize(Camera.fov * 0.0174533, RenderSettings.viewport[2], distance);
		// Target size is 1% of the viewport width. For example, at 1000 pixels this is 10 pixels,
		// so at distance 500 the radius is 0.00115·500·10 ≈ 5.8.
		double targetPixelCount = RenderSettings.viewport[2] / 100.0;
		return pixelSize * targetPixelCount;
	}
	
	public void render(final GL2 gl, final Vec4 eyePoint, final boolean picking) {
		// Nothing is drawn when the layer is disabled, no animation is set, or it has no key
		// frames.
		if (this.isEnabled() && this.animation != null && this.animation.getKeyFrames().size() > 0) {
			try {
				// Curve and axis lines are drawn without writing depth; depth writes are turned
				// back on before the spheres.
				gl.glDepthMask(false);
				// Quadric is created lazily on the first render, which runs while a GL context is
				// current.
				if (this.quadric == null) {
					this.quadric = glu.gluNewQuadric();
					glu.gluQuadricNormals(this.quadric, GLUgl2.GLU_SMOOTH);
					glu.gluQuadricDrawStyle(this.quadric, GLUgl2.GLU_FILL);
				}
				//Draw curve
				gl.glColor3f(0, 1, 0);
				gl.glLineWidth(1);
				gl.glBegin(GL2.GL_LINE_STRIP);
				// Samples the parameter from 0 toward 100 in steps of 0.01, about ten thousand
				// vertices. The float accumulation makes the exact count approximate.
				for (float i = 0; i < 100; i += .01f) {
					animation.GetCameraFrameInterpolated(this.context, i, interpolatedFrame);
					Vec4 position = interpolatedFrame.GetCameraPosition();
					gl.glVertex3d(position.x - eyePoint.x, position.y - eyePoint.y, position.z - eyePoint.z);
				}
				gl.glEnd();
				//Draw axis
				gl.glBegin(GL2.GL_LINES);
				for (KeyFrame keyFrame : this.animation.getKeyFrames()) {
					drawAxis(gl, keyFrame, eyePoint);
				}
				gl.glEnd();
				//Draw spheres
				gl.glDepthMask(true);
				gl.glEnable(GL2.GL_COLOR_MATERIAL);
				if (!picking) {
					// The array starts zeroed, so the fourth component stays 0, which makes
					// GL_LIGHT0 a directional light from the light camera's eye.
					float[] lightDir = new float[4];
					lightDir[0] = (float)RenderSettings.lightCamera.eye.x;
					lightDir[1] = (float)RenderSettings.lightCamera.eye.y;
					lightDir[2] = (float)RenderSettings.lightCamera.eye.z;
					gl.glEnable(GL2.GL_LIGHTING);
					gl.glEnable(GL2.GL_LIGHT0);
					gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, lightDir, 0);
				}
				for (KeyFrame keyFrame : this.animation.getKeyFrames()) {
					drawSpheres(gl, eyePoint, keyFrame, picking);
				}
				// Current playback marker is blue and is never added to the pick list, so it
				// cannot be picked.
				gl.glColor3f(0, 0, 1);
				gl.glMatrixMode(GL2.GL_MODELVIEW);
				gl.glPushMatrix();
				// Current percentage is scaled by 100 to match the 0–100 range used for the curve
				// above.
				animation.GetCameraFrameInterpolated(this.context, animation.GetCurrentPercentage() * 100, interpolatedFrame);
				Vec4 offset = interpolatedFrame.GetCameraPosition().subtract3(eyePoint);
				// Direction is taken relative to the camera position because the target sphere and
				// line are drawn after translating to that position.
				Vec4 directionToTarget = interpolatedFrame.GetCameraTarget().subtract3(interpolatedFrame.GetCameraPosition());
				gl.glTranslated(offset.x, offset.y, offset.z);
				this.glu.gluSphere(this.quadric, getSphereSize(eyePoint, interpolatedFrame.GetCameraPosition()) / 1.1, 10, 10);
				gl.glBegin(GL2.GL_LINES);
				gl.glVertex3f(0, 0, 0);
				gl.glVertex3f((float)directionToTarget.x, (float)directionToTarget.y, (float)directionToTarget.z);
				gl.glEnd();
				// Nested push keeps the target translation from affecting the axis rotation that
				// follows.
				gl.glPushMatrix();
				gl.glTranslated(directionToTarget.x, directionToTarget.y, directionToTarget.z);
				this.glu.gluSphere(this.quadric, getSphereSize(eyePoint, interpolatedFrame.GetCameraTarget()) / 1.6f, 10, 10);
				gl.glPopMatrix();
				Quaternion q;
				// Look-at orientation is applied as an angle-axis rotation, so the rendered axes
				// show the interpolated camera's orientation. Their length is a fifteenth of the
				// marker's distance from the eye.
				q = Quaternion.fromMatrix(Matrix.fromModelLookAt(interpolatedFrame.GetCameraPosition(), interpolatedFrame.GetCameraTarget(), interpolatedFrame.GetCameraUp()));
				gl.glRotated(q.getAngle().degrees, q.getAxis().x, q.getAxis().y, q.getAxis().z);
				GLUtil.renderAxis(gl, (float)offset.getLength3() / 15, 1, false);
				gl.glPopMatrix();
				gl.glColor3f(1, 1, 1);
				gl.glDisable(GL2.GL_LIGHTING);
				gl.glDisable(GL2.GL_LIGHT0);
				gl.glDisable(GL2.GL_COLOR_MATERIAL);
				for (KeyFrame keyFrame : this.animation.getKeyFrames()) {
					drawLabels(gl, eyePoint, keyFrame);
				}
				// Hover state is updated only in picking passes, from whatever the pick utility
				// currently reports.
				if (picking) {
					if (BeltezaPickUtil.getPickedObject() instanceof KeyFrame) {
						mouseOver = true;
						selectedObject = (KeyFrame)BeltezaPickUtil.getPickedObject();
					}
					else {
						mouseOver = false;
					}
				}
			} finally {
				// Shared GL state is restored even if drawing throws, so later layers get white
				// colour, line width 1, lighting off and depth writes on.
				gl.glColor3f(1, 1, 1);
				gl.glLineWidth(1);
				gl.glDisable(GL2.GL_LIGHTING);
				gl.glDisable(GL2.GL_LIGHT0);
				gl.glDisable(GL2.GL_COLOR_MATERIAL);
				gl.glDepthMask(true);
			}
		}
	}
}
