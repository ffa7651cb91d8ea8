/*
 * Drives recording from the record toggle through its warning, the video settings dialog and the
 * output file chooser. It then checks the frames written and the settings left behind. Each of
 * these clicks opens a modal dialog, so the clicks are queued with invokeLater and the dialogs are
 * found by polling with waitForDialogWith, then answered on the event thread. A second test calls
 * the engine's private frame-count calculation directly through reflection. VideoSettings and
 * ScreenshotSettings are static, so each test resets the values it changed.
 */
package com.belteza.animator;

import static com.belteza.animator.KeyFramesTest.A;
import static com.belteza.animator.KeyFramesTest.B;
import static com.belteza.animator.PluginHost.click;
import static com.belteza.animator.PluginHost.control;
import static com.belteza.animator.PluginHost.edt;
import static com.belteza.animator.PluginHost.findAll;
import static com.belteza.animator.PluginHost.newAnimation;
import static com.belteza.animator.PluginHost.waitFor;
import static com.belteza.animator.PluginHost.waitForDialogWith;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belteza.animator.data.AnimationEngine;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.screenshot.ScreenshotSettings;
import com.belteza.api.ui.view.ViewTracker;
import com.belteza.api.video.VideoPanel;
import com.belteza.api.video.VideoSettings;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordTest {

    @Test
    void recordWarnsAsksAndGrabsOneFramePerVideoFrame(@TempDir File folder) throws Exception {
        newAnimation(A, B);
        JToggleButton record = control("recordButton");

        // With "all points" forced it warns first; Cancel records nothing
        ScreenshotSettings.setForceDraw(true);
        // Queued rather than clicked through PluginHost.click, because the warning is modal and
        // would block the test thread.
        SwingUtilities.invokeLater(record::doClick);
        JOptionPane warning = waitForDialogWith(JOptionPane.class);
        // Setting the option pane's value answers the warning as Cancel.
        edt(() -> warning.setValue(JOptionPane.CANCEL_OPTION));
        waitFor(() -> !record.isSelected());
        ScreenshotSettings.setForceDraw(false);

        // Cancelling the output file chooser records nothing either, and gives the controls back
        JToggleButton play = control("playButton");
        SwingUtilities.invokeLater(record::doClick);
        // waitForDialogWith runs now, on the test thread, to find the settings dialog's OK button;
        // only the click itself is queued.
        SwingUtilities.invokeLater(okButton(waitForDialogWith(VideoPanel.class))::doClick);
        JFileChooser cancelled = waitForDialogWith(JFileChooser.class);
        edt(cancelled::cancelSelection);
        // After the chooser is cancelled, the record toggle must be off and the play button
        // enabled again.
        waitFor(() -> !record.isSelected() && play.isEnabled());

        click("startButton");
        SwingUtilities.invokeLater(record::doClick);
        VideoPanel settings = waitForDialogWith(VideoPanel.class);
        edt(() -> {
            List<JSpinner> spinners = findAll(settings, JSpinner.class);
            // The 35 set on the fourth spinner is what ViewTracker.getFOV must return after
            // recording. With these values, eight frame files are expected in the folder.
            spinners.get(0).setValue(4);
            spinners.get(1).setValue(2.0);
            spinners.get(3).setValue(35.0);
            findAll(settings, JComboBox.class).get(0).setSelectedIndex(1);
        });
        SwingUtilities.invokeLater(okButton(settings)::doClick);
        JFileChooser chooser = waitForDialogWith(JFileChooser.class);
        edt(() -> {
            // The temporary folder itself is chosen as the output.
            chooser.setSelectedFile(folder);
            chooser.approveSelection();
        });
        waitFor(() -> !record.isSelected() && !RenderSettings.animating);
        // Eight files, one per video frame the settings ask for.
        assertEquals(8, folder.list().length);
        assertEquals(false, VideoSettings.enabled);
        assertEquals(35.0, ViewTracker.getFOV());
        // Resets the static video settings this test changed.
        VideoSettings.duration = 0;
        VideoSettings.fov = 0;
        VideoSettings.format = 0;
    }

    private static JButton okButton(VideoPanel settings) {
        // get() throws NoSuchElementException if the panel has no button labelled OK.
        return findAll(settings, JButton.class).stream().filter(b -> b.getText().equals("OK")).findFirst().get();
    }

    @Test
    void framesRequiredFollowFpsAndDurationOrSpeed() throws Exception {
        newAnimation(A, B);
        AnimationEngine engine = control("animationEngine");
        // The private method is reached through reflection. Its two arguments are a start and an
        // end playhead position in milliseconds.
        Method framesRequired = AnimationEngine.class.getDeclaredMethod("calculateFramesRequired", long.class, long.class);
        framesRequired.setAccessible(true);
        VideoSettings.fps = 10;
        // At 10 fps the span from 0 to 5000 ms lasts five seconds, giving 50 frames; 2500 to 5000
        // is half of it, giving 25.
        assertEquals(50, framesRequired.invoke(engine, 0L, 5000L));
        assertEquals(25, framesRequired.invoke(engine, 2500L, 5000L));
        VideoSettings.duration = 3;
        // Duration 3 at 10 fps gives 30 frames for the whole span from 0 to 5000, and half that,
        // 15, for 2500 to 5000.
        assertEquals(30, framesRequired.invoke(engine, 0L, 5000L));
        assertEquals(15, framesRequired.invoke(engine, 2500L, 5000L));
        VideoSettings.duration = 0;
        // The distance from A to B, covered at half that distance per second, takes two seconds:
        // 20 frames at 10 fps, within one frame either way.
        VideoSettings.speed = A.distanceTo3(B) / 2;
        assertEquals(20, (int) framesRequired.invoke(engine, 0L, 5000L), 1);
        // Clears the speed and puts fps back to 25 for later tests.
        VideoSettings.speed = 0;
        VideoSettings.fps = 25;
    }
}
