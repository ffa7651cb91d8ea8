/*
 * Drives playback of animations built through PluginHost and checks where the playhead, the shared
 * RenderSettings camera, the SystemClock and the plane shader end up. Each test makes its own
 * animation from the A, B and C views and moves the playhead with the panel's buttons or with
 * AnimationEngine.setPosition. It then reads the static render state back. Expected camera
 * positions come from positionAt, which interpolates on its own instead of reading what the engine
 * applied.
 */
package com.belteza.animator;

import static com.belteza.animator.KeyFramesTest.A;
import static com.belteza.animator.KeyFramesTest.B;
import static com.belteza.animator.KeyFramesTest.C;
import static com.belteza.animator.PluginHost.click;
import static com.belteza.animator.PluginHost.context;
import static com.belteza.animator.PluginHost.control;
import static com.belteza.animator.PluginHost.edt;
import static com.belteza.animator.PluginHost.newAnimation;
import static com.belteza.animator.PluginHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.animator.data.Animation;
import com.belteza.animator.data.AnimationEngine;
import com.belteza.animator.data.camera.CameraFrame;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.PlaneShader;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.time.SystemClock;

import gov.nasa.worldwind.geom.Vec4;

import javax.swing.JTable;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

class PlaybackTest {

    /**
     * Fills a fresh CameraFrame by interpolating the animation at a percentage on the 0 to 100
     * scale these tests use, without touching the playhead, and returns its eye position.
     */
    private static Vec4 positionAt(Animation animation, float percentage) throws Exception {
        CameraFrame frame = new CameraFrame(context());
        animation.GetCameraFrameInterpolated(context(), percentage, frame);
        return frame.GetCameraPosition();
    }

    private static DBNode shader(double offset) {
        DBNode node = PlaneShader.toDBNode();
        // The offset is stored as its decimal string, so 10.0 becomes "10.0".
        node.setProperty("Offset", "" + offset);
        return node;
    }

    @Test
    void playMovesTheViewAlongThePathToTheEndAndLoops() throws Exception {
        Animation animation = newAnimation(A, B, C);
        // Durations of 300 ms on the second and third key frames keep the run short, so the wait
        // below ends well inside its limit.
        animation.getKeyFrames().get(1).setDuration(300);
        animation.getKeyFrames().get(2).setDuration(300);
        JToggleButton play = control("playButton");
        click("startButton");
        assertEquals(A, RenderSettings.camera.eye);
        click("playButton");
        // At the end, playback clears RenderSettings.animating and deselects the play toggle,
        // leaving the eye on the last view.
        waitFor(() -> !RenderSettings.animating);
        assertEquals(false, play.isSelected());
        assertEquals(C, RenderSettings.camera.eye);

        click("loopButton");
        click("playButton");
        // One second outlasts the two 300 ms segments, so still animating here means looping
        // started the run again.
        Thread.sleep(1000);
        assertTrue(RenderSettings.animating);
        // Stops playback, turns looping back off and waits until animation ends, so the shared
        // static state is idle for the next test.
        click("playButton");
        click("loopButton");
        waitFor(() -> !RenderSettings.animating);
    }

    @Test
    void theControlsMoveThePlayheadAndFollowTrackLooksAlongThePath() throws Exception {
        Animation animation = newAnimation(A, B, C);
        AnimationEngine engine = control("animationEngine");
        JTable table = control("animationTable");
        click("startButton");
        assertEquals(0, engine.getPosition());
        click("endButton");
        // 10000 is the full length of this three-frame animation. Forward with column 0 selected
        // and backward with column 2 selected are both expected to land on 5000, half of that.
        assertEquals(10000, engine.getPosition());
        edt(() -> table.changeSelection(0, 0, false, false));
        click("forwardButton");
        assertEquals(5000, engine.getPosition());
        edt(() -> table.changeSelection(0, 2, false, false));
        click("backwardButton");
        assertEquals(5000, engine.getPosition());

        click("followButton");
        // 2500 of 10000 is 25 percent. With follow on, the view's center is expected at the path
        // position for 30 percent, a little ahead of the playhead. Follow is clicked again before
        // the check.
        engine.setPosition(2500, true);
        click("followButton");
        assertEquals(0, positionAt(animation, 30).distanceTo3(RenderSettings.camera.center), 1e-6);
    }

    @Test
    void thePlayheadPicksTheFrameAndPercentageForTheClockAndTheShader() throws Exception {
        Animation animation = newAnimation(A, B, C);
        AnimationEngine engine = control("animationEngine");
        for (int i = 0; i < 3; i++) {
            // Clock times 1000, 2000 and 3000 and shader offsets 0, 10 and 20 give known values to
            // interpolate between.
            animation.getKeyFrames().get(i).setTime(1000 * (i + 1));
            animation.getKeyFrames().get(i).setShaderNode(shader(10 * i));
        }
        // Stops the clock from reading the current time, so setting the playhead drives it.
        SystemClock.useCurrentTime(false);
        // 2500 is halfway between the key frames at 0 and 5000, so the clock sits halfway from
        // 1000 to 2000, at 1500, and the offset halfway from 0 to 10, at 5.
        engine.setPosition(2500, true);
        assertEquals(1500, SystemClock.getTime());
        assertEquals(5.0, Double.parseDouble(PlaneShader.toDBNode().getProperty("Offset")), 1e-9);
        engine.setPosition(5000, true);
        assertEquals(2000, SystemClock.getTime());
        engine.setPosition(7500, true);
        assertEquals(2500, SystemClock.getTime());
        assertEquals(15.0, Double.parseDouble(PlaneShader.toDBNode().getProperty("Offset")), 1e-9);

        // Past the end it stops at the end
        engine.setPosition(20000, true);
        assertEquals(10000, engine.getPosition());
        // GetCurrentPercentage reports the end as 1, a fraction, unlike the 0 to 100 percentages
        // passed to GetCameraFrameInterpolated.
        assertEquals(1f, animation.GetCurrentPercentage());
        assertEquals(3000, SystemClock.getTime());
        assertEquals(C, RenderSettings.camera.eye);
        // Puts the live clock back for other tests.
        SystemClock.useCurrentTime(true);
    }

    @Test
    void theCameraIsTheFramesAtAKeyFrameAndOnTheSplineBetween() throws Exception {
        Animation animation = newAnimation(A, B, C);
        // At 0, 50 and 100 percent the interpolation returns the key frames' own eye positions
        // exactly.
        assertEquals(A, positionAt(animation, 0));
        assertEquals(B, positionAt(animation, 50));
        assertEquals(C, positionAt(animation, 100));

        // Tension 0 runs straight, 0.5 is the Catmull-Rom curve through A (twice, at the start), B and C
        animation.getKeyFrames().get(1).GetCameraFrame().SetSpline(0f);
        // With tension 0 on the middle frame, 25 percent lies at the plain midpoint of A and B.
        assertEquals(0, A.add3(B).divide3(2).distanceTo3(positionAt(animation, 25)), 1e-6);
        animation.getKeyFrames().get(1).GetCameraFrame().SetSpline(0.5f);
        // Catmull-Rom with control points A, A, B, C at t = 0.5 works out to (8A + 9B - C) / 16,
        // which weights A by 0.5, B by 0.5625 and C by -0.0625.
        Vec4 catmullRom = A.multiply3(8).add3(B.multiply3(9)).subtract3(C).divide3(16);
        assertEquals(0, catmullRom.distanceTo3(positionAt(animation, 25)), 1e-6);

        // A single key frame is the camera all along
        Animation single = newAnimation(B);
        // Moving the live view to C shows that a single key frame's position does not come from
        // the current view.
        RenderSettings.alignView(C, Vec4.ZERO, Vec4.UNIT_Y);
        assertEquals(B, positionAt(single, 40));
    }
}
