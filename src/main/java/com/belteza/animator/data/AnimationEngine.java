/*
 * Drives playback of the shared Animation. setPosition maps a millisecond position onto a key
 * frame and a fraction within it, and setFrame applies that fraction to the system time, the data
 * objects, the shader state and the camera. play either starts a background thread that steps the
 * position in real time, or first shows a modal video-settings dialog and then steps frame by
 * frame while each rendered frame is grabbed into a video. The abortThread flag, shared between
 * callers and the playback thread, ends the loop, and finishPlay then restores labels, completes
 * any video and fires "play_end". The animation field is static, so every engine works on one
 * current animation.
 */
package com.belteza.animator.data;

import com.belteza.animator.data.camera.CameraFrame;
import com.belteza.api.Api;
import com.belteza.api.data.DataObject;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.rendering.PlaneShader;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaFXRenderer;
import com.belteza.api.time.SystemClock;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.api.ui.view.ViewTracker;
import com.belteza.api.video.VideoMaker;
import com.belteza.api.video.VideoPanel;
import com.belteza.api.video.VideoSettings;
import com.belteza.windowmode.OrthoTool;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.osgi.framework.BundleContext;

public class AnimationEngine {

    /**
     * Static, so setAnimation on any engine changes the animation that every engine and the
     * playback thread read.
     */
    private static Animation animation;

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * Playback position in milliseconds from the animation start; setPosition clamps it to at most
     * the animation duration.
     */
    private long currentPosition = 0;

    private Thread viewThread;
    private OrthoTool orthoTool;
    /**
     * Volatile because pause sets it on the calling thread while the playback thread polls it
     * between steps.
     */
    private volatile boolean abortThread = false;
    /**
     * Set by the playback thread when a pass ends with video enabled; finishPlay finalizes the
     * video only when this and VideoSettings.enabled are both true.
     */
    private boolean generateVideo = false;
    private boolean isLoop = false;

    final VideoPanel videoPanel = new VideoPanel();

    private final VideoMaker videoLayer;

    private BeltezaFileChooser fileChooser;

    /**
     * Key frame whose shader node is refreshed on a UI_CHANGE event; setFrame assigns it.
     */
    private KeyFrame currentFrame = null;

    private static BundleContext context;
    /**
     * Reused buffer that GetCameraFrameInterpolated fills; it stays null until the startup
     * listener runs.
     */
    private CameraFrame interpolatedFrame;

    public AnimationEngine(BundleContext context) {
        videoLayer = new VideoMaker(context);
        AnimationEngine.context = context;
        // When the shader UI changes, the current key frame's shader node is recaptured from
        // PlaneShader, since setShaderNode(null) snapshots the live shader state.
        PlaneShader.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().compareTo("UI_CHANGE") == 0) {
                    if (currentFrame != null) {
                        currentFrame.setShaderNode(null);
                    }
                }
            }
        });
        // The listener removes itself, so the interpolated camera frame is created once, on the
        // first startup event.
        Api.addStartupListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Api.removeStartupListener(this);
                interpolatedFrame = new CameraFrame(context);
            }
        });
    }

    public Animation getCurrentAnimation() {
        return animation;
    }

    /**
     * Converts a span of animation time into a count of video frames. The default is real-time
     * length times fps: 2500 ms at 30 fps gives ceil(2.5 * 30) = 75. A nonzero
     * VideoSettings.duration overrides this; otherwise a nonzero speed uses the animation distance
     * over the span divided by speed as the video length in seconds.
     */
    private int calculateFramesRequired(long startTime, long endTime) {
        long time = (endTime - startTime); //milliseconds
        int frames = (int) Math.ceil((time / 1000.0) * VideoSettings.fps);
        if (VideoSettings.duration != 0) {
            double totalDuration = AnimationEngine.animation.GetAnimationDuration();
            // The span's share of the whole animation: a 4000 ms span of a 10000 ms animation,
            // with duration 20 and 25 fps, gives 20 * 25 * 0.4 = 200 frames.
            double percentage = time / totalDuration;

            frames = (int) Math.ceil(VideoSettings.duration * VideoSettings.fps * percentage);
        } else if (VideoSettings.speed != 0) {
            //will actually traverse a distance determined by doing a calculation
            double duration = (AnimationEngine.animation.GetAnimationDistance(startTime, endTime) / VideoSettings.speed);
            frames = (int) Math.ceil(duration * VideoSettings.fps);
        }
        return frames;
    }

    /**
     * Resets the position to the start but neither moves the camera nor fires "position"; call
     * setPosition for that.
     */
    public void setAnimation(Animation a) {
        animation = a;
        currentPosition = 0;
    }

    public Animation getAnimation() {
        return animation;
    }

    public void addAnimationListener(PropertyChangeListener pcl) {
        pcs.addPropertyChangeListener(pcl);
    }

    public void removeAnimationListener(PropertyChangeListener pcl) {
        pcs.removePropertyChangeListener(pcl);
    }

    public float getCurrentPercentage() {
        return animation.GetCurrentPercentage();
    }

    public void setLoop(boolean loop) {
        isLoop = loop;
    }

    /**
     * Both paths return before playback ends. Recording only starts playback once the dialog is
     * confirmed. Listeners learn that playback has ended through the "play_end" event.
     */
    public void play(boolean record, final boolean updateCameraPosition) {
        if (record) {
            setupRecorder(updateCameraPosition);
        } else {
            playKeyFrames(updateCameraPosition);
        }
    }

    /**
     * Only requests a stop; the playback thread sees the flag between steps, and finishPlay clears
     * it again.
     */
    public void pause() {
        abortThread = true;
    }

    /**
     * Synchronized because the playback thread and other callers both move the position. It does
     * nothing when the animation has zero duration, and it clamps positions past the end. It then
     * walks the key frames, summing their durations, to find the one whose span contains the
     * position and the offset within it.
     */
    public synchronized void setPosition(long position, final boolean changeCameraPosition) {
        long maxPosition = animation.GetAnimationDuration();
        if (maxPosition == 0) {
            return;
        }

        if (position > maxPosition) {
            position = maxPosition;
        }

        currentPosition = position;
        if (maxPosition == 0) {
            animation.SetCurrentPercentage(1.0f);
        } else {
            animation.SetCurrentPercentage((float) position / (float) maxPosition);
        }

        long pos = 0;
        KeyFrame f = null;
        // Example: durations 5000 and 3000 with position 6500. For the first frame 0 + 5000 >=
        // 6500 fails and pos becomes 5000; for the second, 5000 + 3000 >= 6500 holds, so f is the
        // second frame and the fraction is (6500 - 5000) / 3000 = 0.5.
        for (KeyFrame frame : animation.getKeyFrames()) {
            f = frame;

            if (pos + frame.getDuration() >= currentPosition) {
                break;
            }

            pos += frame.getDuration();
        }

        // Do not divide by 0
        if (f.getDuration() == 0) {
            // A zero-length key frame is treated as fully reached.
            setFrame(f, 1.0, changeCameraPosition);
        } else {
            setFrame(f, (position - pos) / (double) f.getDuration(), changeCameraPosition);
        }
        // PropertyChangeSupport drops events whose old and new values are equal; an old value of
        // -1 keeps this event from being dropped.
        pcs.firePropertyChange("position", -1, currentPosition);
    }

    public long getPosition() {
        return currentPosition;
    }

    /**
     * With a null extension it asks for a directory; otherwise it asks for a file to save and
     * appends the extension when the chosen name lacks it, so "clip" becomes "clip.mp4". It
     * returns null on cancel or error.
     */
    private File getOutputFile(String extension) {
        File outputFile = null;
        if (extension == null) {
            fileChooser = new BeltezaFileChooser(".*", getClass());
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fileChooser.setAcceptAllFileFilterUsed(false);
            if (fileChooser.showOpenDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
                try {
                    outputFile = fileChooser.getSelectedFile();
                } catch (Exception e) {
                    LogHelper.logError(getClass(), e.getStackTrace());
                }
            }
        } else {
            fileChooser = new BeltezaFileChooser(extension, getClass());
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setAcceptAllFileFilterUsed(true);
            if (fileChooser.showSaveDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
                try {
                    outputFile = fileChooser.getSelectedFile();
                    if (extension != null && !outputFile.getAbsolutePath().toLowerCase().endsWith(extension)) {
                        outputFile = new File(outputFile.getAbsolutePath() + extension);
                    }

                } catch (Exception e) {
                    LogHelper.logError(getClass(), e.getStackTrace());
                }
            }
        }

        // The chooser is held only while its dialog is open.
        fileChooser = null;
        return outputFile;
    }

    /**
     * Builds a modal dialog around videoPanel; setVisible blocks until the dialog is disposed. OK
     * asks for a destination and starts playback with VideoSettings.enabled set. Cancel and
     * closing the window both run finishPlay, so "play_end" still fires.
     */
    private void setupRecorder(final boolean updateCameraPosition) {
        final JDialog dialog = new JDialog((JFrame) LayoutHelper.getMainFrame());

        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                videoPanel.getVideoSettings();

                dialog.dispose();

                File outputFile;
                // Format 1 writes to a chosen directory; any other format writes to a single .mp4
                // file.
                if (VideoSettings.format != 1) {
                    outputFile = getOutputFile(".mp4");
                } else {
                    outputFile = getOutputFile(null);
                }

                // A cancelled chooser ends the session as if playback had finished, without
                // starting the thread.
                if (outputFile == null) {
                    finishPlay(updateCameraPosition);
                    return;
                }

                videoLayer.init(outputFile);

                // Must be set before playKeyFrames, because the thread chooses frame-stepped
                // recording only when this flag is true.
                VideoSettings.enabled = true;
                GLUtil.refreshTextRenderer();
                playKeyFrames(updateCameraPosition);
            }
        };

        ActionListener cancel = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                finishPlay(updateCameraPosition);
                dialog.dispose();
            }
        };

        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                finishPlay(updateCameraPosition);
            }
        });

        videoPanel.setup(listener, cancel);

        dialog.getContentPane().add(videoPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(LayoutHelper.getMainFrame());
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        dialog.setModal(true);
        dialog.setVisible(true);
    }

    /**
     * Saves and turns off the real-time clock, marks rendering as animating, then runs passes from
     * currentPosition to the end on a new thread. Recording steps a fixed number of frames and
     * grabs each one; otherwise the position follows the wall-clock time elapsed. The finally
     * block restores the clock state and the flags even after an error.
     */
    private void playKeyFrames(final boolean updateCameraPosition) {
        abortThread = false;
        final boolean clockState = SystemClock.isUseCurrentTime();
        SystemClock.useCurrentTime(false);
        RenderSettings.animating = true;
        viewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    generateVideo = false;
                    while (!abortThread) {
                        RenderSettings.showLabels = false;

                        try {
                            for (DataObject obj : AnimationEngine.animation.getDataObjects()) {
                                obj.enableHistoryTracking(false);
                            }

                            long endTime = AnimationEngine.animation.GetAnimationDuration();
                            long startTime = currentPosition;

                            double animationDistance = AnimationEngine.animation.GetAnimationDistance(startTime, endTime);

                            if (VideoSettings.enabled) {
                                int frameNo = 0;
                                int framesRequired = calculateFramesRequired(startTime, endTime);
                                // Equal time step per frame: 10000 ms over 250 frames gives 40 ms.
                                double step = (endTime - startTime) / (double) framesRequired;
                                double metresPerFrame = 0.0;
                                // With a speed set, frames are instead spaced by camera travel:
                                // the total distance divided by the frame count.
                                if (VideoSettings.speed != 0) {
                                    metresPerFrame = animationDistance / framesRequired;
                                }
                                double runningPos = startTime;
                                videoLayer.resetFrameCount();
                                for (int i = 0; i < framesRequired; i++) {
                                    if (!abortThread) {
                                        if (metresPerFrame != 0.0) {
                                            Vec4 currentPosition = RenderSettings.camera.eye;
                                            float distance = 0.0f;
                                            double diff = 0.0;
                                            // Advances 1 ms at a time, summing how far the camera
                                            // eye moves, until metresPerFrame is covered or the
                                            // eye stops moving (diff 0), so a stationary stretch
                                            // ends the inner loop. The local currentPosition
                                            // shadows the field and holds the previous eye
                                            // position.
                                            do {
                                                if (!(distance < metresPerFrame)) {
                                                    break;
                                                }
                                                runningPos += 1.0;
                                                setPosition((long) runningPos, updateCameraPosition);
                                                diff = RenderSettings.camera.eye.distanceTo3(currentPosition);
                                                distance += diff;
                                                currentPosition = RenderSettings.camera.eye;
                                            } while (diff != 0);
                                        } else {
                                            setPosition((long) runningPos, updateCameraPosition);
                                            runningPos += step;
                                        }
                                        videoLayer.grabImage(frameNo);
                                        BeltezaFXRenderer.incrementTimeFrame();
                                        frameNo++;
                                    }
                                }
                            } else {
                                long start = System.currentTimeMillis();
                                // Busy loop in which one second of real time moves the animation
                                // 1000 ms.
                                while (AnimationEngine.this.currentPosition < endTime && !abortThread) {
                                    setPosition((System.currentTimeMillis() - start) + startTime, updateCameraPosition);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Only non-recording playback loops back to 0; a recording pass ends the
                        // loop and marks the video for finishPlay.
                        if (isLoop && !VideoSettings.enabled) {
                            AnimationEngine.this.currentPosition = 0;
                        } else {
                            abortThread = true;
                            generateVideo = VideoSettings.enabled;
                        }
                    }
                } finally {
                    finishPlay(updateCameraPosition);
                    SystemClock.useCurrentTime(clockState);
                    RenderSettings.animating = false;
                }
            }
        });
        viewThread.start();
    }

    /**
     * Runs on whichever thread ends the session: the playback thread, or the dialog's thread when
     * recording is cancelled.
     */
    private void finishPlay(final boolean updateCameraPosition) {
        RenderSettings.showLabels = true;
        if (VideoSettings.enabled && generateVideo) {
            videoLayer.finishVideo();

            VideoSettings.enabled = false;
            GLUtil.refreshTextRenderer();
        }
        abortThread = false;
        pcs.firePropertyChange("play_end", false, true);
    }

    /**
     * Blends from the key frame before frame in the list (frame itself when it is first). The
     * system clock goes between their times: times 1000 and 3000 at 0.25 give 1500. Each data
     * object present in both frames is interpolated, and when asked, the camera is set from the
     * interpolated camera frame.
     */
    private void setFrame(KeyFrame frame, double percentage, final boolean changeCameraPosition) {
        KeyFrame previousFrame = frame;

        // Stops at the first match, so previousFrame holds the entry just before it.
        for (int i = 0; i < animation.getKeyFrames().size(); i++) {
            if (animation.getKeyFrames().get(i).equals(frame)) {
                break;
            }//found
            previousFrame = animation.getKeyFrames().get(i);
        }

        currentFrame = previousFrame;
        // At the end of a segment the target frame becomes current and the shader UI is refreshed.
        if (percentage == 1.0) {
            currentFrame = frame;
            PlaneShader.updateUI();
        }

        long elapsedTime = frame.getTime() - previousFrame.getTime();
        long timeSegment = (long) (elapsedTime * percentage);

        SystemClock.setTime(previousFrame.getTime() + timeSegment);
        for (int i = 1; i < animation.getDataObjects().size(); i++) {
            try {
                DataObject masterObject = animation.getDataObjects().get(i);
                int uuid = masterObject.getUUID();
                DataFrameBundle bundle = frame.getDataObjects().get(uuid);
                DataFrameBundle previousBundle = previousFrame.getDataObjects().get(uuid);
                // Objects missing from either frame, or bound to different data objects, are left
                // unchanged.
                if (bundle == null || previousBundle == null || !(bundle.dataObject.equals(previousBundle.dataObject))) {
                    continue;
                }
                bundle.dataObject.enableHistoryTracking(false);
                bundle.dataObject.setNotifySelectedPeers(false);
                // Interpolates from the earlier frame's node to this frame's node by the same
                // fraction used for the clock.
                bundle.dataObject.animate(previousBundle.node, bundle.node, percentage);
                bundle.dataObject.enableHistoryTracking(true);
                bundle.dataObject.setNotifySelectedPeers(true);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Missing object reference 2");
            }
        }
        if (changeCameraPosition) {
            // The camera is interpolated by the overall animation percentage (0 to 100), not by
            // the key-frame fraction.
            animation.GetCameraFrameInterpolated(context, (animation.GetCurrentPercentage() * 100), interpolatedFrame);
            if (interpolatedFrame != null) {

                Vec4 position = interpolatedFrame.GetCameraPosition();
                Vec4 target = interpolatedFrame.GetCameraTarget();
                Vec4 up = interpolatedFrame.GetCameraUp();
                // While recording, fixed offsets apply: heading rotates the forward vector about
                // up by the negated angle, and pitch rotates forward about the right axis (forward
                // cross up), tilting up with it.
                if (VideoSettings.enabled) {
                    Vec4 forward = target.subtract3(position);
                    if (VideoSettings.fov != 0.0) {
                        ViewTracker.setFOV(VideoSettings.fov);
                    }
                    if (VideoSettings.heading != 0.0) {
                        Quaternion q = Quaternion.fromAxisAngle(Angle.fromDegrees(-VideoSettings.heading), up.x, up.y, up.z);
                        forward = forward.transformBy3(q);
                        target = position.add3(forward);
                    }
                    if (VideoSettings.pitch != 0.0) {
                        Vec4 right = forward.cross3(up);
                        Quaternion q = Quaternion.fromAxisAngle(Angle.fromDegrees(VideoSettings.pitch), right.x, right.y, right.z);
                        target = forward.transformBy3(q).add3(position);
                        up = up.normalize3().transformBy3(q);
                    }
                }

                PlaneShader.animate(previousFrame.getShaderNode(), frame.getShaderNode(), percentage);

                RenderSettings.alignView(position, target, up);
                this.setOrthoMode(interpolatedFrame.GetOrtho());
                // A nonzero recording fov set above takes precedence; otherwise the interpolated
                // key-frame fov is used.
                if (!VideoSettings.enabled || VideoSettings.fov == 0.0) {
                    ViewTracker.setFOV(interpolatedFrame.GetFieldOfView());
                }
            }
        }

        LayoutHelper.forceRedraw();
    }

    public void setOrthoTool(OrthoTool tool) {
        this.orthoTool = tool;
    }

    private void setOrthoMode(boolean ortho) {
        // setOrthoTool must have been called before any setFrame that changes the camera.
        orthoTool.setActive(ortho);
    }
}
