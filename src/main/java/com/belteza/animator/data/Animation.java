/*
 * Holds a camera animation as an ordered list of key frames and the data objects they animate, and
 * turns a playback percentage into an interpolated camera. Key frame 0 is the start point with
 * zero duration, and each later frame's duration is the length of the segment that ends at it, so
 * the timeline length is the sum of durations. Setting, adding, removing and loading frames finish
 * in renumberFrames, which restores names, default durations and the zero start. load rebuilds
 * state from a DBAnimation and save writes it back as string properties, while
 * GetCameraFrameInterpolated, helped by getVectorPosition, produces the camera pose for a point in
 * time.
 */
package com.belteza.animator.data;

import com.belteza.animator.Activator;
import com.belteza.animator.data.camera.CameraFrame;
import com.belteza.api.Language;
import com.belteza.api.BeltezaUtils;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBAnimation;
import com.belteza.api.data.management.DBAnimationFrame;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.video.CatmullSpline;

import gov.nasa.worldwind.geom.Matrix;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Animation {
	private String name = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "animation");
	/**
	 * Index 0 is the start frame; each frame maps data object UUIDs to a DataFrameBundle holding
	 * that object's state at the frame.
	 */
	private final List<KeyFrame> keyFrames = new ArrayList<KeyFrame>();
	/**
	 * Objects taking part in the animation; addDataObject and removeDataObject keep every key
	 * frame's map in step with this list.
	 */
	private final List<DataObject> objects = new ArrayList<DataObject>();
	private long startTime = System.currentTimeMillis();//milliseconds;
	private final BundleContext context;
	/**
	 * Playhead as a fraction from 0 to 1; at the default of 1, addKeyFrame appends instead of
	 * splitting a segment.
	 */
	private float currentPercentage = 1f;
	
	public Animation(BundleContext context){
		this.context = context;
		// tempFrame is static, so the first Animation created builds the scratch frame and all
		// later instances share it.
		if(tempFrame == null){
			tempFrame = new CameraFrame(context);
		}
	}
	@Override
	public String toString(){
		return name;
	}
	public String getName(){
		return name;
	}
	public void setName(String name){
		this.name = name;
	}
	public long getStartTime(){
		return startTime;
	}
	
	public void setStartTime(long startTime){
		this.startTime = startTime;
	}
	public List<KeyFrame> getKeyFrames() {
		return keyFrames;
	}
	
	/**
	 * Replaces the contents rather than the list reference, so callers holding getKeyFrames keep
	 * seeing live data; the new list must hold at least one frame because renumberFrames reads
	 * frame 0.
	 */
	public void setKeyFrames(List<KeyFrame> key_frames) {
		keyFrames.clear();
		keyFrames.addAll(key_frames);
		renumberFrames();
	}
	
	/**
	 * Compares by identity and returns null when the frame is the last one or not in the list.
	 */
	public KeyFrame getNextKeyFrame(KeyFrame frame){
		KeyFrame result = null;
		boolean next = false;
		for(KeyFrame fr : keyFrames){
			if(next){
				result = fr;
				break;
			}else if (fr == frame){
				next = true;
			}
		}
		return result;
	}
	
	public List<DataObject> getDataObjects() {
		return objects;
	}
	
	/**
	 * Only the first equal entry is removed, and its UUID is then dropped from every key frame so
	 * no frame keeps state for an object that has left.
	 */
	public void removeDataObject(DataObject object) {
		for (int i = 0; i < objects.size(); i++) {
			if(object.equals(objects.get(i))){
				objects.remove(i);
				for(KeyFrame frame : keyFrames){
					frame.getDataObjects().remove(object.getUUID());
				}
				return;
			}
		}
	}
	
	/**
	 * Duplicates are ignored; each existing frame gets its own bundle from a fresh toDBNode call,
	 * so all frames start with the object's current state.
	 */
	public void addDataObject(DataObject object) {
		if(!objects.contains(object)){
			objects.add(object);
			//add to all frames
			for(KeyFrame frame : keyFrames){
				DataFrameBundle bundle = new DataFrameBundle(object, object.toDBNode());
				frame.getDataObjects().put(object.getUUID(), bundle);
			}
		}
	}
	/**
	 * Names frames from 1 in list order, gives any zero-duration frame a default of 5000, then
	 * forces frame 0 back to 0. Durations [0, 0, 3000] become [0, 5000, 3000]: the first 0 turns
	 * into 5000 and is then reset. Expects at least one frame.
	 */
	private void renumberFrames(){
		int position = 1;
		for(KeyFrame f : keyFrames){
			f.setName("Key Frame " + position);
			position++;
			if(f.getDuration() == 0){
				f.setDuration(5000);
			}
		}
		keyFrames.get(0).setDuration(0);
	}
	/**
	 * position is the index of an existing frame whose data the new frame copies, and while the
	 * playhead is below 1 it is also where the new frame is inserted.
	 */
	public void addKeyFrame(int position) {
		//if the default camera is not already in the list, put it in
		if (objects.isEmpty()) {
			CameraObject co = new CameraObject(context, new ImageIcon(getClass().getClassLoader().getResource("icons/clock.png")), true, true, true, true);
			objects.add(co);
			
		}
		
		//add the keyframe
		KeyFrame startFrame = new KeyFrame(context);
		if(!keyFrames.isEmpty()){
			// Round-tripping each node through JSON gives the new frame its own copies, so editing
			// it later leaves the frame it was copied from unchanged.
			KeyFrame frame = keyFrames.get(position);
			for(DataFrameBundle object : frame.getDataObjects().values()){
				String json = DBNode.toJSON(object.node);
				DataFrameBundle dfb = new DataFrameBundle(object.dataObject, DBNode.fromJSON(json));
				startFrame.getDataObjects().put(object.dataObject.getUUID(), dfb);
			}
		}else{
			// With no frames yet, the first frame takes each object's current state.
			for(DataObject object : objects){
				DataFrameBundle dfb = new DataFrameBundle(object, object.toDBNode());
				startFrame.getDataObjects().put(object.getUUID(), dfb);
			}
		}
		// The new frame goes at the playhead inside the segment that ends at position, and the two
		// parts keep the segment's total length. With durations [0, 5000, 5000], playhead 0.3 and
		// position 1: target 3000, before 0, after 5000, so the new frame gets 3000 and frame 1
		// gets 2000.
		if(!keyFrames.isEmpty() && this.GetCurrentPercentage() != 1){
			double totalDuration = GetAnimationDuration();
			double targetDuration = totalDuration * this.GetCurrentPercentage();
			double beforeDuration = 0.0;
			double afterDuration = 0.0;
			for(int i = 0; i < position + 1; i++){
				if(i < position){
					beforeDuration += keyFrames.get(i).getDuration();
				}
				afterDuration += keyFrames.get(i).getDuration();
			}
			long newDuration = (long)Math.ceil(targetDuration - beforeDuration);
			long newAfterDuration = (long)Math.ceil(afterDuration - targetDuration);
			// Dividing and then multiplying by 10 truncates both durations to a multiple of 10, so
			// 3004 becomes 3000.
			newDuration /= 10l;
			newAfterDuration /= 10l;
			newDuration *= 10l;
			newAfterDuration *= 10l;
			startFrame.setDuration(newDuration);
			keyFrames.get(position).setDuration(newAfterDuration);
			keyFrames.add(position, startFrame);
		}else{
			keyFrames.add(startFrame);
		}
			
		keyFrames.get(0).setDuration(0);
		renumberFrames();
	}
	
	/**
	 * The last remaining frame is never removed. The removed duration is added to the frame that
	 * moves into its index, so later frames keep their times: [0, 5000, 3000] minus index 1 gives
	 * [0, 8000]. Removing the final frame shortens the animation.
	 */
	public void removeKeyFrame(int index) {
		if(keyFrames.size() > 1){
			KeyFrame removed = keyFrames.remove(index);
			if(keyFrames.size() > index){
				keyFrames.get(index).setDuration(keyFrames.get(index).getDuration() + removed.getDuration());
			}
			renumberFrames();
		}
	}
	
	/**
	 * Any parsing or service error is printed and ends loading, leaving whatever frames and
	 * objects were added so far and skipping renumberFrames.
	 */
	public void load(DBAnimation animation) {
		keyFrames.clear();
		objects.clear();
		//setup default camera node
		CameraObject co = new CameraObject(context, new ImageIcon(getClass().getClassLoader().getResource("icons/clock.png")), true, true, true, true);
		objects.add(co);
		DBNode cNode = co.toDBNode();
		// This one bundle instance is put into every loaded frame, so all frames share a single
		// camera node.
		DataFrameBundle cameraBundle = new DataFrameBundle(co, cNode);
		//lookup all services on the framework
		try {
			ServiceReference[] sobjects = context.getAllServiceReferences(DataObject.class.getName(), null);
			List<DataObject> tempObjects = new ArrayList<DataObject>();
			if (sobjects != null) {
				for (ServiceReference reference : sobjects) {
					tempObjects.add((DataObject) context.getService(reference));
					// The service is released right after fetching, but the object reference stays
					// in tempObjects for UUID matching.
					context.ungetService(reference);
				}
			}
			name = animation.getName();
			startTime = animation.getStartTime();

			// Only registered services whose UUID appears in the saved object list are added, each
			// once, after the camera.
			for (Integer i : animation.getObjects()) {
				for (DataObject obj : tempObjects) {
					if (obj.getUUID() == i && !objects.contains(obj)) {
						objects.add(obj);
					}
				}
			}
			// load key frames
			for (DBAnimationFrame frame : animation.getAnimationFrames()) {
				KeyFrame f = new KeyFrame(context);
				f.getDataObjects().put(cameraBundle.dataObject.getUUID(), cameraBundle);
				f.setName(frame.getProperty("NAME"));
				f.setDuration(Long.parseLong(frame.getProperty("DURATION")));
				if (frame.getProperty("TIME") != null) {
					f.setTime(Long.parseLong(frame.getProperty("TIME")));
				}
				// EASING stands for the whole group: when it is present, SPLINE, FOV and ORTHO
				// must be present and parseable too.
				if (frame.getProperty("EASING") != null) {
					f.GetCameraFrame().SetEasing(Float.parseFloat(frame.getProperty("EASING")));
					f.GetCameraFrame().SetSpline(Float.parseFloat(frame.getProperty("SPLINE")));
					f.GetCameraFrame().SetFOV(Float.parseFloat(frame.getProperty("FOV")));
					f.GetCameraFrame().SetOrtho(Boolean.parseBoolean(frame.getProperty("ORTHO")));
				}
				// CAMX present means all nine position, target and up values must be present and
				// parseable.
				if (frame.getProperty("CAMX") != null) {
					f.GetCameraFrame().SetCameraPosition(
							new Vec4(Double.parseDouble(frame.getProperty("CAMX")), Double.parseDouble(frame.getProperty("CAMY")), Double.parseDouble(frame
									.getProperty("CAMZ"))));
					f.GetCameraFrame().SetCameraTarget(
							new Vec4(Double.parseDouble(frame.getProperty("TARX")), Double.parseDouble(frame.getProperty("TARY")), Double.parseDouble(frame
									.getProperty("TARZ"))));
					f.GetCameraFrame().SetCameraUp(
							new Vec4(Double.parseDouble(frame.getProperty("UPX")), Double.parseDouble(frame.getProperty("UPY")), Double.parseDouble(frame
									.getProperty("UPZ"))));
				}
				// Saved nodes carry their object's UUID, set in save, which pairs them with the
				// loaded objects; nodes with no matching object are dropped.
				for (DBNode node : frame.getObjects()) {
					for (DataObject dObj : objects) {
						if (dObj.getUUID() == node.getUuid()) {
							DataFrameBundle dfb = new DataFrameBundle(dObj, node);
							f.getDataObjects().put(dObj.getUUID(), dfb);
						}
					}
				}
				if (frame.getProperty("SHADER") != null) {
					DBNode shaderNode = DBNode.fromJSON(frame.getProperty("SHADER"));
					f.setShaderNode(shaderNode);
				}
				keyFrames.add(f);
			}
			renumberFrames();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every frame is written with all keys, so a saved animation reloads with its camera and
	 * easing data.
	 */
	public DBAnimation save(){
		DBAnimation animation = new DBAnimation();
		animation.setName(name);
		//add data objects
		for(DataObject object : objects){
			animation.getObjects().add(object.getUUID());
		}
		animation.setStartTime(startTime);
		for (KeyFrame frame : keyFrames) {
			DBAnimationFrame animationFrame = new DBAnimationFrame();
			animationFrame.setProperty("NAME", "" + frame.getName());
			animationFrame.setProperty("DURATION", "" + frame.getDuration());
			animationFrame.setProperty("TIME", "" + frame.getTime());
			animationFrame.setProperty("SHADER", DBNode.toJSON(frame.getShaderNode()));
			animationFrame.setProperty("EASING", "" + frame.GetCameraFrame().GetEasing());
			animationFrame.setProperty("SPLINE", "" + frame.GetCameraFrame().GetSpline());
			animationFrame.setProperty("FOV", "" + frame.GetCameraFrame().GetFOV());
			animationFrame.setProperty("ORTHO", "" + frame.GetCameraFrame().GetOrtho());
			animationFrame.setProperty("CAMX", "" + frame.GetCameraFrame().GetCameraPosition().x);
			animationFrame.setProperty("CAMY", "" + frame.GetCameraFrame().GetCameraPosition().y);
			animationFrame.setProperty("CAMZ", "" + frame.GetCameraFrame().GetCameraPosition().z);
			animationFrame.setProperty("TARX", "" + frame.GetCameraFrame().GetCameraTarget().x);
			animationFrame.setProperty("TARY", "" + frame.GetCameraFrame().GetCameraTarget().y);
			animationFrame.setProperty("TARZ", "" + frame.GetCameraFrame().GetCameraTarget().z);
			animationFrame.setProperty("UPX", "" + frame.GetCameraFrame().GetCameraUp().x);
			animationFrame.setProperty("UPY", "" + frame.GetCameraFrame().GetCameraUp().y);
			animationFrame.setProperty("UPZ", "" + frame.GetCameraFrame().GetCameraUp().z);
			for(DataFrameBundle bundle : frame.getDataObjects().values()){
				// Stamps the stored node itself with the owning object's UUID so load can pair the
				// two again.
				bundle.node.setUuid(bundle.dataObject.getUUID());
				animationFrame.getObjects().add(bundle.node);
			}
			animation.getAnimationFrames().add(animationFrame);
		}
		return animation;
	}
	
	public float GetCurrentPercentage(){
		return currentPercentage;
	}
	/**
	 * For example, 1.3 becomes 1 and -0.2 becomes 0.
	 */
	public void SetCurrentPercentage(float percentage){
		//clamp the percentage to the range 0 to 1
		this.currentPercentage = percentage;
		this.currentPercentage = Math.min(this.currentPercentage, 1f);
		this.currentPercentage = Math.max(this.currentPercentage, 0f);
	}
	
	/**
	 * startTime and endTime use the same scale as the key frame durations and are turned into
	 * percentages from 0 to 100. The camera path is sampled every 0.1 percent and the
	 * straight-line gaps between samples are summed; with a total of 10000, times 0 and 5000 give
	 * about 500 samples. Sampling writes into the shared static tempFrame.
	 */
	public double GetAnimationDistance(long startTime, long endTime){
		double totalDuration = GetAnimationDuration();
		float startPercentage = (float)(startTime / totalDuration) * 100f;
		float endPercentage = (float)(endTime / totalDuration) * 100f;
		double distance = 0.0;
		GetCameraFrameInterpolated(context, startPercentage, tempFrame);
		Vec4 previous = tempFrame.GetCameraPosition();
		for(float i = startPercentage; i < endPercentage; i += .1f){
			GetCameraFrameInterpolated(context, i, tempFrame);
			Vec4 current = tempFrame.GetCameraPosition();
			distance += current.distanceTo3(previous);
			previous = current;
		}
		return distance;
	}
	
	/**
	 * Frame 0 has zero duration after renumberFrames, so this is the time from the first frame to
	 * the last.
	 */
	public long GetAnimationDuration(){
		long result = 0l;
		for(KeyFrame frame : keyFrames){
			result += frame.getDuration();
		}
		return result;
	}
	
	/**
	 * Returns a fraction from 0 to 1, not a percent: with durations [0, 5000, 5000] the second
	 * frame gives 0.5 and the third gives 1. A frame not in the list gives 0.
	 */
	public float GetPercentagePosition(KeyFrame kf){
		double totalTime = GetAnimationDuration();
		double currentTime = 0;
		float result = 0f;
		for(KeyFrame frame : keyFrames){
			if(frame != keyFrames.get(0)){
				currentTime += frame.getDuration();
			}
			if(frame == kf){
				result = (float) (currentTime / totalTime);
				break;
			}
		}
		return result;
	}
	
	/**
	 * target is a percent from 0 to 100. With two or more frames it finds the segment containing
	 * target and fills position, target, up, FOV and ortho; with one frame only position, target
	 * and up are copied; with none the camera is left unchanged.
	 */
	public void GetCameraFrameInterpolated(BundleContext context, float target, CameraFrame interpolatedCamera) {
		if(keyFrames.size() > 1){
			double totalDuration = GetAnimationDuration();
			double targetDuration = (totalDuration / 100d) * target;
			KeyFrame beforeFrame = keyFrames.get(0);
			KeyFrame afterFrame = keyFrames.get(1);
			double durationCalc = 0;
			int index = 0;
			// Walks the segments until the accumulated time passes the target; beforeFrame and
			// afterFrame then bound it and index points at afterFrame. With durations [0, 4000,
			// 6000] and target 50, the loop stops at frames 1 and 2 with index 2. If the target is
			// never passed, the last segment is used.
			while(index < keyFrames.size() - 1){
				beforeFrame = keyFrames.get(index);
				afterFrame = keyFrames.get(index + 1);
				durationCalc += afterFrame.getDuration();
				index++;
				if(durationCalc > targetDuration){
					break;
				}
			}
			// Continuing the example: begin is 40 and end is 100, so relative is 10 / 60, about
			// 0.17.
			float begin = (float) ((durationCalc - afterFrame.getDuration()) / totalDuration) * 100f;
			float end = (float)(durationCalc / totalDuration) * 100f;
			float range = end - begin;
			float absolute = target - begin;
			float relative = absolute / range;
			
			// diff is 1 minus the smaller travel over the larger: camera travel 100 and target
			// travel 50 give 0.5, so the target follows the Bezier curve; when both travel nearly
			// the same distance, it moves linearly.
			double cDistance = beforeFrame.GetCameraFrame().GetCameraPosition().distanceTo3(afterFrame.GetCameraFrame().GetCameraPosition());
			double tDistance = beforeFrame.GetCameraFrame().GetCameraTarget().distanceTo3(afterFrame.GetCameraFrame().GetCameraTarget());
			double diff = cDistance / tDistance;
			if(cDistance > tDistance)
				diff = tDistance / cDistance;
			diff = 1d - diff;
			if(diff > .01){
				interpolatedCamera.SetCameraTarget(BeltezaUtils.lerp(beforeFrame.GetCameraFrame().GetCameraTarget(), afterFrame.GetCameraFrame().GetCameraTarget(), BeltezaUtils.BezierBlend(relative)));	
			}else{
				interpolatedCamera.SetCameraTarget(BeltezaUtils.lerp(beforeFrame.GetCameraFrame().GetCameraTarget(), afterFrame.GetCameraFrame().GetCameraTarget(), relative));
			}
			// Easing is blended between the two frames and applied after the target was set, so
			// only position, up, FOV and ortho use the eased value.
			float easing = beforeFrame.GetCameraFrame().GetEasing() * (1f - relative) + afterFrame.GetCameraFrame().GetEasing() * relative;
			if(easing > 0){
				relative = (float) BeltezaUtils.SigmoidEase(relative, easing);
			}
			
			interpolatedCamera.SetCameraPosition(getVectorPosition(index, relative));
			if(RenderSettings.followTrack){
				// Aiming slightly ahead along the track can push relative past 1, which
				// getVectorPosition handles by moving into the next segment.
				interpolatedCamera.SetCameraTarget(getVectorPosition(index, relative + .1));
			}
			Vec4 forward = beforeFrame.GetCameraFrame().GetCameraTarget().subtract3(beforeFrame.GetCameraFrame().GetCameraPosition());
			Vec4 right = forward.cross3(beforeFrame.GetCameraFrame().GetCameraUp());
			// The angle between each frame's right vector and the live camera's rotate-up vector
			// shows roll; more than 1 degree off perpendicular at either end sets the global
			// rolling flag.
			float beforeAngle = (float)right.angleBetween3(RenderSettings.getCurrentCamera().getRotateUpVector()).degrees;
			forward = afterFrame.GetCameraFrame().GetCameraTarget().subtract3(afterFrame.GetCameraFrame().GetCameraPosition());
			right = forward.cross3(afterFrame.GetCameraFrame().GetCameraUp());
			float afterAngle = (float)right.angleBetween3(RenderSettings.getCurrentCamera().getRotateUpVector()).degrees;
			float vertDifferenceBefore = Math.abs(90 - beforeAngle);
			float vertDifferenceAfter = Math.abs(90 - afterAngle);
			if(vertDifferenceBefore > 1 || vertDifferenceAfter > 1){
				RenderSettings.isRolling = true;
			}else{
				RenderSettings.isRolling = false;
			}
			//do normal transition
			Quaternion beforeRotation = Quaternion.fromMatrix(Matrix.fromModelLookAt(beforeFrame.GetCameraFrame().GetCameraPosition(), beforeFrame.GetCameraFrame().GetCameraTarget(), 
					beforeFrame.GetCameraFrame().GetCameraUp()));
			Quaternion afterRotation = Quaternion.fromMatrix(Matrix.fromModelLookAt(afterFrame.GetCameraFrame().GetCameraPosition(), afterFrame.GetCameraFrame().GetCameraTarget(), 
					afterFrame.GetCameraFrame().GetCameraUp()));
			// The up vector is taken out of the before frame's orientation and put into the
			// slerped one, so it turns with the camera.
			Quaternion resultQ = Quaternion.slerp(BeltezaUtils.BezierBlend(relative), beforeRotation, afterRotation);
			Vec4 newUp = beforeFrame.GetCameraFrame().GetCameraUp();
			newUp = newUp.transformBy3(beforeRotation.getInverse());
			newUp = newUp.transformBy3(resultQ);
			interpolatedCamera.SetCameraUp(newUp);
			interpolatedCamera.SetFOV(BeltezaUtils.lerp(beforeFrame.GetCameraFrame().GetFOV(), afterFrame.GetCameraFrame().GetFOV(), relative));
			// Ortho cannot be blended, so it switches at the segment's midpoint.
			interpolatedCamera.SetOrtho(relative > .5 ? afterFrame.GetCameraFrame().GetOrtho() : beforeFrame.GetCameraFrame().GetOrtho());
		}else if(keyFrames.size() == 1){
			CameraFrame only = keyFrames.get(0).GetCameraFrame();
			interpolatedCamera.SetCameraPosition(only.GetCameraPosition());
			interpolatedCamera.SetCameraTarget(only.GetCameraTarget());
			interpolatedCamera.SetCameraUp(only.GetCameraUp());
		}
	}
	
	/**
	 * pos is the index of the frame that ends the segment; the Catmull-Rom control points are
	 * frames pos-2 to pos+1, clamped to the ends of the list.
	 */
	private Vec4 getVectorPosition(int pos, double percentage){
		//if the percentage value is greater than one, then increment the current position and reduce the percentage.
		if(percentage > 1){
			// Past the last frame there is no next segment, so the point is projected from the
			// last frame along the live camera's view direction. Only one segment of overshoot is
			// handled.
			if(pos + 1 > keyFrames.size() - 1){
				Vec4 forward = RenderSettings.camera.center.subtract3(RenderSettings.camera.eye);
				return keyFrames.get(pos).GetCameraFrame().GetCameraPosition().add3(forward);
			}else{
				pos++;
				percentage -= 1;
			}
		}
		
		int startPos = Math.max(0, pos - 2);
		int previousPos = Math.max(0, pos - 1);
		int endPos = Math.min(pos + 1, keyFrames.size() - 1);
		
		Vec4 p0 = keyFrames.get(startPos).GetCameraFrame().GetCameraPosition();
		Vec4 p1 = keyFrames.get(previousPos).GetCameraFrame().GetCameraPosition();
		Vec4 p2 = keyFrames.get(pos).GetCameraFrame().GetCameraPosition();
		Vec4 p3 = keyFrames.get(endPos).GetCameraFrame().GetCameraPosition();
		
		// When the two frames bounding the segment are less than 1 apart by distanceTo2, a
		// straight lerp replaces the spline.
		if(p1.distanceTo2(p2) < 1){
			return p1.add3(p2.subtract3(p1).multiply3(percentage));
		}
		
		// The spline's shape setting comes from the frame that ends the segment.
		return CatmullSpline.getPosition(p0, p1, p2, p3, percentage, keyFrames.get(pos).GetCameraFrame().GetSpline());
	}
	
	/**
	 * Scratch frame for GetAnimationDistance, shared by every Animation instance.
	 */
	private static CameraFrame tempFrame;
	
	/**
	 * Inner class for the default camera entry in the object list: always enabled, with an animate
	 * that does nothing, since camera poses come from each key frame's CameraFrame.
	 */
	public class CameraObject extends DataObject {

		public CameraObject(BundleContext context, ImageIcon icon, boolean positionEditable, boolean timeEditable, boolean movable, boolean rotatable) {
			super(context, icon, positionEditable, timeEditable, movable, rotatable);
		}

		@Override
		public String getName() {
			return Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "camera");
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public void animate(DBNode from, DBNode to, double percentage) {
		}
		
		private String getXMLTag(){
			return "!!CAM!!CAM!!";
		}
		
		@Override
		public DBNode toDBNode(){
			DBNode node = super.toDBNode();
			node.setTagID(getXMLTag());
			return node;
		}
	}
}
