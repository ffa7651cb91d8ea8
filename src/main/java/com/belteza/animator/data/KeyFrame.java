/*
 * Describes one key frame: a name, a duration in ms, a clock time, per-object state bundles, a
 * shader snapshot and a camera frame. The Update methods forward camera changes to the CameraFrame
 * and do nothing when it is null.
 */
package com.belteza.animator.data;

import com.belteza.animator.data.camera.CameraFrame;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.PlaneShader;

import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class KeyFrame {

    private String name = "Key Frame";
    /**
     * Default span of 5000 ms; the engine sums these durations to locate a playback position.
     */
    private long duration = 5000;
    private long time = System.currentTimeMillis();
    /**
     * Keyed by data object UUID, as the engine looks bundles up with getUUID; the linked map keeps
     * insertion order.
     */
    private Map<Integer, DataFrameBundle> dataObjects = new LinkedHashMap<>();
    private DBNode shaderNode = new DBNode();

    private CameraFrame frame;

    public KeyFrame(BundleContext context) {
        // Null makes setShaderNode capture the live shader state, so a new key frame starts from
        // the current shader settings.
        setShaderNode(null);
        // Initialize camera frame
        frame = new CameraFrame(context);
    }

    public void UpdateCameraPosition() {
        if (frame != null) {
            frame.SetCamera();
        }
    }

    public void UpdateCameraFOV(float fov) {
        if (frame != null) {
            frame.SetFOV(fov);
        }
    }

    public void UpdateCameraOrtho(boolean ortho) {
        if (frame != null) {
            frame.SetOrtho(ortho);
        }
    }

    public void UpdateCameraEasing(float easing) {
        if (frame != null) {
            frame.SetEasing(easing);
        }
    }

    public void UpdateCameraSpline(float spline) {
        if (frame != null) {
            frame.SetSpline(spline);
        }
    }

    public CameraFrame GetCameraFrame() {
        return frame;
    }

    public void SetCameraFrame(CameraFrame cameraFrame) {
        this.frame = cameraFrame;
    }

    public DBNode getShaderNode() {
        return shaderNode;
    }

    public void setShaderNode(DBNode node) {
        if (node == null) {
            shaderNode = PlaneShader.toDBNode();
        } else {
            this.shaderNode = node;
        }
    }

    // Return time in ms since the epoch
    public long getTime() {
        return time;
    }

    public void setTime(long oTime) {
        this.time = oTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Map<Integer, DataFrameBundle> getDataObjects() {
        // Returns the live map, so changes made through it change this key frame.
        return dataObjects;
    }

    public void setDataObjects(Map<Integer, DataFrameBundle> dataObjects) {
        this.dataObjects = dataObjects;
    }

    @Override
    public String toString() {
        return getName();
    }
}
