/*
 * Imports camera path scripts and checks the key frames that result. Each test writes a file into
 * its own temporary folder, then clicks the import or export button as a queued click. choose
 * answers the modal file chooser, and text scripts also pick their units in the dialog that
 * follows. importScript notes the animation list's size beforehand and returns the entry at that
 * index, so the new animation is expected at the end of the list. The tests cover conversion from
 * feet, a malformed line logged to System.err, and an exported animation read back with its field
 * of view, projection, durations and data objects.
 */
package com.belteza.animator;

import static com.belteza.animator.KeyFramesTest.A;
import static com.belteza.animator.KeyFramesTest.B;
import static com.belteza.animator.KeyFramesTest.durations;
import static com.belteza.animator.PluginHost.addObjects;
import static com.belteza.animator.PluginHost.control;
import static com.belteza.animator.PluginHost.edt;
import static com.belteza.animator.PluginHost.findAll;
import static com.belteza.animator.PluginHost.newAnimation;
import static com.belteza.animator.PluginHost.waitFor;
import static com.belteza.animator.PluginHost.waitForDialogWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.animator.data.Animation;
import com.belteza.animator.data.KeyFrame;
import com.belteza.animator.data.camera.CameraFrame;
import com.belteza.animator.ui.AnimatorPanel;

import gov.nasa.worldwind.geom.Vec4;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptTest {

    /**
     * JUnit gives each test a fresh temporary folder here.
     */
    @TempDir
    File folder;

    private static void choose(String button, File file) throws Exception {
        JButton control = control(button);
        // Queued because the button opens a modal chooser that would block the test thread.
        SwingUtilities.invokeLater(control::doClick);
        JFileChooser chooser = waitForDialogWith(JFileChooser.class);
        edt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** Imports the file, in these units if the dialog asks for them; returns the new animation. */
    private static Animation importScript(File file, String units) throws Exception {
        JList<?> list = control("animationList");
        int before = list.getModel().getSize();
        choose("importScriptButton", file);
        if (units != null) {
            // The units dialog is the first showing dialog with a combo box. Its OK button is
            // looked up in that dialog's window and pressed on the event thread.
            JComboBox<?> options = waitForDialogWith(JComboBox.class);
            edt(() -> {
                options.setSelectedItem(units);
                findAll(SwingUtilities.getWindowAncestor(options), JButton.class).stream().filter(b -> b.getText().equals("OK")).findFirst().get().doClick();
            });
        }
        // The new animation is the element at the old size, at the end of the list.
        waitFor(() -> list.getModel().getSize() > before);
        return (Animation) list.getModel().getElementAt(before);
    }

    private static void assertAt(Vec4 expected, Vec4 actual) {
        // Two positions match when they lie within 1e-9 of each other.
        assertEquals(0, expected.distanceTo3(actual), 1e-9);
    }

    @Test
    void eachKeyFrameOfATextScriptArrivesInMetres() throws Exception {
        // Creates a new project with an empty animation before the import.
        newAnimation();
        File script = new File(folder, "path.txt");
        Files.write(script.toPath(), List.of("Camera Path 2",
                "0 0 10 30 0 90 0 0 50 0", "1 0 10 30 0 90 0 0 50 0",
                "2 30 10 30 0 0 0 0 1 0 0 60", "3 30 10 30 0 0 0 0 1 0 0 60",
                "4 30 20 -30 0 0 0 0 1 0 0 70", "5 30 20 -30 0 0 0 0 1 0 0 70"));
        // Six numbered lines give three key frames, and the header "Camera Path 2" yields the name
        // "Camera Path", as asserted below.
        Animation animation = importScript(script, "FEET");
        assertEquals("Camera Path", animation.getName());
        assertEquals(3, animation.getKeyFrames().size());
        // Feet convert at 0.3048 m each, so 10 feet become 3.048 m.
        double foot = 0.3048;
        CameraFrame first = animation.getKeyFrames().get(0).GetCameraFrame();
        assertAt(new Vec4(0, 10 * foot, 30 * foot), first.GetCameraPosition());
        // The first frame's target lies one unit from its position, while the second frame's
        // target is the origin.
        assertEquals(1, first.GetCameraTarget().distanceTo3(first.GetCameraPosition()), 1e-9);
        assertEquals(50f, first.GetFOV());
        CameraFrame second = animation.getKeyFrames().get(1).GetCameraFrame();
        assertAt(new Vec4(30 * foot, 10 * foot, 30 * foot), second.GetCameraPosition());
        assertAt(Vec4.ZERO, second.GetCameraTarget());
        assertEquals(60f, second.GetFOV());
        CameraFrame third = animation.getKeyFrames().get(2).GetCameraFrame();
        assertAt(new Vec4(30 * foot, 20 * foot, -30 * foot), third.GetCameraPosition());
        assertEquals(70f, third.GetFOV());
        // The first key frame has duration 0 and the two after it 5000 each.
        assertEquals(List.of(0L, 5000L, 5000L), durations(animation));
    }

    @Test
    void aMalformedLineIsLoggedAndKeepsTheKeyFramesBeforeIt() throws Exception {
        newAnimation();
        File script = new File(folder, "broken.txt");
        // The third coordinate line has "x" where a number belongs.
        Files.write(script.toPath(), List.of("Broken Path 1", "0 1 2 3 0 0 0 0 1 0 0 40", "1 4 5 6 0 0 0 0 1 0 0 45", "2 7 x 9 0 0 0 0 1 0 0 50"));
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // System.err is swapped for a buffer to capture the logged error. The finally block
        // restores it even if an assertion fails.
        System.setErr(new PrintStream(log, true));
        try {
            // With units M the coordinates are taken as they are, and the two lines before the bad
            // one still become key frames.
            Animation animation = importScript(script, "M");
            assertAt(new Vec4(1, 2, 3), animation.getKeyFrames().get(0).GetCameraFrame().GetCameraPosition());
            assertAt(new Vec4(4, 5, 6), animation.getKeyFrames().get(1).GetCameraFrame().GetCameraPosition());
            assertEquals(45f, animation.getKeyFrames().get(1).GetCameraFrame().GetFOV());
        } finally {
            System.setErr(err);
        }
        // The log must name AnimatorPanel as the place where the error occurred.
        assertTrue(log.toString().contains("Error in " + AnimatorPanel.class.getName()));
    }

    @Test
    void anExportedAnimationImportsBackTheSame() throws Exception {
        Animation animation = newAnimation(A, B);
        addObjects("Blue box");
        KeyFrame frame = animation.getKeyFrames().get(1);
        // The second key frame gets a field of view of 33, orthographic projection and a duration
        // of 1234, so the round trip can be checked for each.
        frame.GetCameraFrame().SetFOV(33f);
        frame.GetCameraFrame().SetOrtho(true);
        frame.setDuration(1234);
        // The file is chosen without an extension; the export writes flight.a4a.
        choose("exportScriptButton", new File(folder, "flight"));
        waitFor(() -> new File(folder, "flight.a4a").isFile());

        // A .a4a import asks for no units, so null skips the units dialog.
        Animation imported = importScript(new File(folder, "flight.a4a"), null);
        // The imported animation is named after the file, extension included.
        assertEquals("flight.a4a", imported.getName());
        assertEquals(durations(animation), durations(imported));
        CameraFrame camera = imported.getKeyFrames().get(1).GetCameraFrame();
        assertEquals(B, camera.GetCameraPosition());
        assertEquals(frame.GetCameraFrame().GetCameraTarget(), camera.GetCameraTarget());
        assertEquals(33f, camera.GetFOV());
        assertTrue(camera.GetOrtho());
        // The second data object, which follows addObjects("Blue box"), must match after import,
        // and the second key frame must carry two data objects.
        assertEquals(animation.getDataObjects().get(1), imported.getDataObjects().get(1));
        assertEquals(2, imported.getKeyFrames().get(1).getDataObjects().size());
    }
}
