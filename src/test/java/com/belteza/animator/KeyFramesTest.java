/*
 * Tests adding, removing, reordering and editing key frames, where a frame's duration is the time
 * taken to reach it from the frame before it. Positions A, B and C are shared with the other test
 * classes. The tests run mostly through the table, slider, spinners and buttons, and check the
 * durations list after each step.
 */
package com.belteza.animator;

import static com.belteza.animator.PluginHost.click;
import static com.belteza.animator.PluginHost.context;
import static com.belteza.animator.PluginHost.control;
import static com.belteza.animator.PluginHost.edt;
import static com.belteza.animator.PluginHost.findAll;
import static com.belteza.animator.PluginHost.newAnimation;
import static com.belteza.animator.PluginHost.waitForDialogWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.animator.data.Animation;
import com.belteza.animator.data.KeyFrame;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.time.TimePanel;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

class KeyFramesTest {

    /**
     * Camera positions reused by the other tests, one key frame each.
     */
    static final Vec4 A = new Vec4(0, 5, 20);
    static final Vec4 B = new Vec4(20, 8, 0);
    static final Vec4 C = new Vec4(0, 11, -20);

    /**
     * Durations in key frame order; the first frame's is 0 in every animation these tests build.
     */
    static List<Long> durations(Animation animation) {
        return animation.getKeyFrames().stream().map(KeyFrame::getDuration).toList();
    }

    @Test
    void addAtThePlayheadSplitsItsSegmentAndRemovalKeepsTheFirst() throws Exception {
        Animation animation = newAnimation(A, B, C);
        // Three frames give a total of 10000 ms: 0 for the first, 5000 for each of the others.
        assertEquals(List.of(0L, 5000L, 5000L), durations(animation));

        JTable table = control("animationTable");
        JSlider slider = control("timeSlider");
        edt(() -> {
            table.changeSelection(0, 0, false, false);
            // A slider value of 25 is 25% of 10000, a playhead at 2500 ms, which falls in the
            // second frame's segment from 0 to 5000.
            slider.setValue(25);
        });
        // Moving the playhead selects the key frame whose segment holds it, column 1.
        assertEquals(1, table.getSelectedColumn());
        click("addFrameButton");
        // Adding at 2500 ms splits that frame's 5000 into 2500 before the new frame and 2500 after
        // it.
        assertEquals(List.of(0L, 2500L, 2500L, 5000L), durations(animation));

        edt(() -> {
            table.changeSelection(0, 1, false, false);
            table.changeSelection(0, 2, false, true);
        });
        click("removeFrameButton");
        // Removing the two 2500 ms frames leaves their time in what follows: 5000 + 2500 + 2500 =
        // 10000 for C's frame.
        assertEquals(List.of(0L, 10000L), durations(animation));
        assertEquals(C, animation.getKeyFrames().get(1).GetCameraFrame().GetCameraPosition());

        // With the first key frame selected there is nothing to remove
        edt(() -> table.changeSelection(0, 0, false, false));
        // The button is disabled, and doClick on a disabled button does nothing, which the frame
        // count then confirms.
        assertFalse(((JButton) control("removeFrameButton")).isEnabled());
        click("removeFrameButton");
        assertEquals(2, animation.getKeyFrames().size());
    }

    @Test
    void anInsertedKeyFrameSplitsTheDurationInTensOfMilliseconds() throws Exception {
        Animation animation = newAnimation(A, B, C);
        // A third of 10000 is a playhead at about 3333 ms, inside the second frame's segment.
        animation.SetCurrentPercentage(1 / 3f);
        animation.addKeyFrame(1);
        // The new frame is expected to take 3330 and the next 1660, both whole tens of
        // milliseconds.
        assertEquals(List.of(0L, 3330L, 1660L, 5000L), durations(animation));
        // The inserted frame is named after its new position.
        assertEquals("Key Frame 2", animation.getKeyFrames().get(1).getName());

        Animation single = new Animation(context());
        // Adding and then removing index 0 must still leave one key frame.
        single.addKeyFrame(0);
        single.removeKeyFrame(0);
        assertEquals(1, single.getKeyFrames().size());
    }

    @Test
    void draggingAColumnHeaderReordersTheKeyFrames() throws Exception {
        Animation animation = newAnimation(A, B, C);
        KeyFrame last = animation.getKeyFrames().get(2);
        JTable table = control("animationTable");
        edt(() -> {
            JTableHeader header = table.getTableHeader();
            // Moving the column alone changes only the view; the header's mouse release is what
            // carries the new order into the animation.
            table.getColumnModel().moveColumn(2, 0);
            header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 5, 1, false, MouseEvent.BUTTON1));
        });
        assertSame(last, animation.getKeyFrames().get(0));
        // After the move the frame is renamed after its new position.
        assertEquals("Key Frame 1", last.getName());
        // Durations stay with positions, not with the frames that moved.
        assertEquals(List.of(0L, 5000L, 5000L), durations(animation));
        assertEquals(A, animation.getKeyFrames().get(1).GetCameraFrame().GetCameraPosition());
    }

    @Test
    void theSelectedKeyFrameTakesItsSettingsTheViewsCameraAndATime() throws Exception {
        Animation animation = newAnimation(A, B, C);
        KeyFrame frame = animation.getKeyFrames().get(1);
        JTable table = control("animationTable");
        JSpinner duration = control("durationSpinner");
        JSpinner fov = control("fovSpinner");
        JSpinner tension = control("splineSpinner");
        JSpinner easing = control("easingSpinner");
        JCheckBox ortho = control("orthoCheckBox");
        edt(() -> {
            // With column 1 selected, every value set through the controls goes to that key frame.
            table.changeSelection(0, 1, false, false);
            duration.setValue(1234L);
            fov.setValue(30f);
            tension.setValue(0.8f);
            easing.setValue(2f);
            ortho.doClick();
        });
        for (int column = 0; column < 2; column++) {
            // Calls the header renderer directly with isSelected false; only column 1 should come
            // back bold, because the renderer reads the table's column selection.
            JLabel name = (JLabel) table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, table.getColumnModel().getColumn(column).getHeaderValue(), false, false, -1, column);
            assertEquals("Key Frame " + (column + 1), name.getText());
            assertEquals(column == 1, name.getFont().isBold());
        }
        assertEquals(1234L, frame.getDuration());
        assertEquals(30f, frame.GetCameraFrame().GetFOV());
        assertEquals(0.8f, frame.GetCameraFrame().GetSpline());
        assertEquals(2f, frame.GetCameraFrame().GetEasing());
        assertTrue(frame.GetCameraFrame().GetOrtho());

        // Extending the selection from the last key frame over this one keeps the last one's settings
        KeyFrame last = animation.getKeyFrames().get(2);
        float lastFov = last.GetCameraFrame().GetFOV();
        edt(() -> {
            table.changeSelection(0, 2, false, false);
            table.changeSelection(0, 1, false, true);
        });
        // Changing the selection must not write the spinner values shown for the earlier frame
        // into the last frame.
        assertEquals(5000L, last.getDuration());
        assertEquals(lastFov, last.GetCameraFrame().GetFOV());

        // Points the view from (3, 4, 5) at (1, 1, 1), which the camera button then copies into
        // the selected key frame.
        RenderSettings.alignView(new Vec4(3, 4, 5), new Vec4(1, 1, 1), Vec4.UNIT_Y);
        click("camButton");
        assertEquals(new Vec4(3, 4, 5), frame.GetCameraFrame().GetCameraPosition());
        assertEquals(new Vec4(1, 1, 1), frame.GetCameraFrame().GetCameraTarget());

        // The clock button's dialog sets the time of the selected key frames
        JButton clock = control("setStartButton");
        // Clicked later on the event thread, since the dialog may block the click while the test
        // waits for it.
        SwingUtilities.invokeLater(clock::doClick);
        TimePanel timePanel = waitForDialogWith(TimePanel.class);
        // A time in milliseconds since the epoch.
        long time = 1_600_000_000_000L;
        edt(() -> {
            findAll(timePanel, JSpinner.class).get(0).setValue(new Date(time));
            // Hiding the dialog's window ends it, after which the time set in its first spinner is
            // expected on the frame.
            SwingUtilities.getWindowAncestor(timePanel).setVisible(false);
        });
        assertEquals(time, frame.getTime());
    }
}
