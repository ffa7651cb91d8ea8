/*
 * Holds one keyframe of camera state: eye position, look-at target, up vector and field of view,
 * plus spline, easing and orthographic settings. A new frame starts from the live render camera.
 * The inherited location is routed to either the eye or the target, depending on the
 * target-position flag, so moving the data object moves whichever point is selected. The two
 * rotation helpers convert between the look-at vectors and quaternions, removing the inherited
 * rotation or the globe-surface tilt so that only the local part is animated.
 */
package com.belteza.animator.data.camera;

import com.belteza.animator.Animator;
import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.view.ViewTracker;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

public class CameraFrame extends DataObject {

	/**
	 * Default values only; the constructor replaces the four camera values with the live camera's
	 * values.
	 */
	private Vec4 cameraPosition = Vec4.ZERO;
	private Vec4 cameraTarget = Vec4.ZERO;
	private Vec4 cameraUp = Vec4.UNIT_Y;
	private float fieldOfView = 60;
	private static final ImageIcon icon = new ImageIcon(Animator.class
			.getClassLoader().getResource("icons/animateGrey.png"));
	/**
	 * When true, the inherited location get and set act on cameraTarget instead of cameraPosition.
	 */
	private boolean getTargetPosition = false;
	private float spline = 0.25f;
	private float easing = 0.0f;
	private boolean ortho = false;

	public CameraFrame(BundleContext context) {
		super(context, icon, true, false, true, true);
		setCorrectForEarth(true);
		setName("Camera");
		// Captures the view that is current at construction; SetCamera repeats this snapshot
		// later.
		cameraPosition = RenderSettings.camera.eye;
		cameraTarget = RenderSettings.camera.center;
		cameraUp = RenderSettings.camera.up;
		fieldOfView = (float) ViewTracker.getFOV();
	}

	/**
	 * The new frame's constructor first reads the live camera, and then every field here
	 * overwrites it. The target-position flag is not copied, so the copy starts in eye mode.
	 */
	public CameraFrame GetCopy() {
		CameraFrame f = new CameraFrame(context);
		f.cameraPosition = cameraPosition;
		f.cameraTarget = cameraTarget;
		f.cameraUp = cameraUp;
		f.fieldOfView = fieldOfView;
		f.spline = spline;
		f.easing = easing;
		f.ortho = ortho;
		return f;
	}

	public void setTargetPosition(boolean target) {
		getTargetPosition = target;
	}

	public boolean getTargetPosition() {
		return getTargetPosition;
	}

	/**
	 * The eye stays fixed and only the view direction and up vector turn, so the target swings
	 * around the eye at its current distance.
	 */
	public void setRotationQuaternion(Quaternion rotate) {

		Vec4 forward = cameraTarget.subtract3(cameraPosition);
		Vec4 up = cameraUp;

		// Remove the parent rotation from the camera to get only the animated
		// component.
		forward = forward.transformBy3(rotation.getInverse());
		up = up.transformBy3(rotation.getInverse());

		// Apply the animated rotation and convert the forward and up vectors
		// back into target and up positions.
		cameraTarget = cameraPosition.add3(forward.transformBy3(rotate));
		cameraUp = up.transformBy3(rotate);

	}

	/**
	 * The look-at matrix is built from the eye, target and up. On the globe, the rotation that
	 * carries +Z onto the location direction (angle between them, axis Z×location) is undone, so
	 * the quaternion is relative to the local surface frame rather than world axes.
	 */
	public Quaternion getArcballQuaternion() {
		Matrix m = Matrix.fromModelLookAt(cameraPosition, cameraTarget,
				cameraUp);

		if (LocationHelper.isOnGlobe(getLocationAsVec4())) {
			final Matrix m2 = Matrix.fromAxisAngle(getLocationAsVec4()
					.angleBetween3(new Vec4(0, 0, 1)), new Vec4(0, 0, 1)
							.cross3(getLocationAsVec4()));
			m = m2.getInverse().multiply(m);
		}

		return Quaternion.fromMatrix(m);
	}

	@Override
	public void setLocationAsVec4(Vec4 location) {
		// The base class stores the location first; the same vector is then mirrored into the eye
		// or the target.
		super.setLocationAsVec4(location);
		if (getTargetPosition == false) {
			cameraPosition = location;
		} else {
			cameraTarget = location;
		}
	}

	/**
	 * Returns the selected point directly instead of the base class's stored location.
	 */
	public Vec4 getLocationAsVec4() {
		if (getTargetPosition == false) {
			return cameraPosition;
		} else {
			return cameraTarget;
		}

	}

	public Vec4 GetCameraPosition() {
		return cameraPosition;
	}

	public Vec4 GetCameraTarget() {
		return cameraTarget;
	}

	public Vec4 GetCameraUp() {
		return cameraUp;
	}

	public void SetCameraPosition(Vec4 pos) {
		cameraPosition = pos;
	}

	public void SetCameraTarget(Vec4 pos) {
		cameraTarget = pos;
	}

	public void SetCameraUp(Vec4 pos) {
		cameraUp = pos;
	}

	public float GetFieldOfView() {
		return fieldOfView;
	}

	/**
	 * Re-snapshots the live camera into this frame, leaving spline, easing and ortho unchanged.
	 */
	public void SetCamera() {
		cameraPosition = RenderSettings.camera.eye;
		cameraTarget = RenderSettings.camera.center;
		cameraUp = RenderSettings.camera.up;
		fieldOfView = (float) ViewTracker.getFOV();
	}

	public float GetEasing() {
		return easing;
	}

	public void SetEasing(float easing) {
		this.easing = easing;
	}

	public float GetSpline() {
		return spline;
	}

	public void SetSpline(float spline) {
		this.spline = spline;
	}

	public boolean GetOrtho() {
		return ortho;
	}

	public void SetOrtho(boolean ortho) {
		this.ortho = ortho;
	}

	public float GetFOV() {
		return fieldOfView;
	}

	public void SetFOV(float fov) {
		fieldOfView = fov;
	}
}
