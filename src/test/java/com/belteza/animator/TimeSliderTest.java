/*
 * Tests the time slider's CameraSlider UI against a three-frame animation. It first maps the UI's
 * hit test, isOnTick, to screen coordinates. It finds a row inside the tick band and, for each
 * slider value from 0 to 100, the middle pixel column where the hit test returns that value. Those
 * coordinates are then used to paint the slider into an image, to set its value, and to send mouse
 * press, drag and release events. After each step the test checks the tick pixels, the time label,
 * the shared camera or the key frame durations.
 */
package com.belteza.animator;

import static com.belteza.animator.KeyFramesTest.A;
import static com.belteza.animator.KeyFramesTest.B;
import static com.belteza.animator.KeyFramesTest.C;
import static com.belteza.animator.KeyFramesTest.durations;
import static com.belteza.animator.PluginHost.control;
import static com.belteza.animator.PluginHost.context;
import static com.belteza.animator.PluginHost.edt;
import static com.belteza.animator.PluginHost.newAnimation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.belteza.animator.data.Animation;
import com.belteza.animator.data.camera.CameraFrame;
import com.belteza.animator.data.camera.CameraSlider;
import com.belteza.api.rendering.RenderSettings;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

class TimeSliderTest {

    @Test
    void keyFramesAreTicksAndDraggingOneRetimesItsNeighbours() throws Exception {
        Animation animation = newAnimation(A, B, C);
        JSlider slider = control("timeSlider");
        CameraSlider ui = (CameraSlider) slider.getUI();
        // Scans down the middle column for the first row where isOnTick returns something other
        // than -1.
        int band = IntStream.range(0, slider.getHeight()).filter(y -> ui.isOnTick(slider.getWidth() / 2, y) != -1).findFirst().getAsInt();
        int[] x = new int[101];
        for (int value = 0; value <= 100; value++) {
            int wanted = value;
            // Collects the pixel columns in that row that the hit test maps to this value. An
            // empty span would make span[0] throw.
            int[] span = IntStream.range(0, slider.getWidth()).filter(px -> ui.isOnTick(px, band) == wanted).toArray();
            x[value] = (span[0] + span[span.length - 1]) / 2;
        }
        // The row just above the band is off every tick.
        assertEquals(-1, ui.isOnTick(x[50], band - 1));

        // Ticks where the key frames fall, none between them
        BufferedImage image = new BufferedImage(slider.getWidth(), slider.getHeight(), BufferedImage.TYPE_INT_RGB);
        edt(() -> slider.paint(image.getGraphics()));
        // Sampled just below the band, the middle key frame's column differs from the columns
        // between key frames, which look alike.
        assertNotEquals(image.getRGB(x[25], band + 1), image.getRGB(x[50], band + 1));
        assertEquals(image.getRGB(x[25], band + 1), image.getRGB(x[75], band + 1));

        // Scrubbing moves the playhead and the view along the path
        edt(() -> slider.setValue(25));
        // Value 25 stands for 2500 of the 10000 ms, and the label shows it against the total.
        assertEquals("00:02:50 / 00:10:00", ((JLabel) control("timeLabel")).getText());
        CameraFrame expected = new CameraFrame(context());
        animation.GetCameraFrameInterpolated(context(), 25, expected);
        // The live eye must equal an independent interpolation at 25 percent.
        assertEquals(0, expected.GetCameraPosition().distanceTo3(RenderSettings.camera.eye), 1e-9);

        // Dragging the middle tick retimes the frames on both sides, and never past a neighbour
        edt(() -> {
            // Presses on the middle tick at value 50 and drags it to 70.
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x[50], band, 1, false, MouseEvent.BUTTON1));
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, x[70], band, 1, false, MouseEvent.BUTTON1));
        });
        // The middle key frame now sits at 7000 ms, so the segment before it grows to 7000 and the
        // one after shrinks to 3000; the total stays 10000.
        assertEquals(List.of(0L, 7000L, 3000L), durations(animation));
        edt(() -> {
            // Dragging onto the last key frame's position at 100 must leave the durations at 7000
            // and 3000.
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, x[100], band, 1, false, MouseEvent.BUTTON1));
            slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0, 0, x[100], band, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(List.of(0L, 7000L, 3000L), durations(animation));
        // Dragging a tick leaves the playhead where scrubbing put it.
        assertEquals(25, slider.getValue());
    }
}
