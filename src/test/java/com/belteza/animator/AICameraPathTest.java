/*
 * Tests a hidden AI button whose dialog asks a bridge for camera key frames and turns the reply
 * into a new animation. The first run has no credits and must show an error, leaving the list
 * empty. The second sets one credit and a canned reply of two frames, then checks that the dialog
 * closes, an animation with those frames is added and the credit is spent. The bridge is reset at
 * the end so later tests start without credits or a reply.
 */
package com.belteza.animator;

import static com.belteza.animator.PluginHost.control;
import static com.belteza.animator.PluginHost.edt;
import static com.belteza.animator.PluginHost.findAll;
import static com.belteza.animator.PluginHost.menuItem;
import static com.belteza.animator.PluginHost.waitFor;
import static com.belteza.animator.PluginHost.waitForDialogWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.belteza.animator.data.Animation;
import com.belteza.animator.ui.AICreatorPanel;
import com.belteza.api.xstreamengine.XStreamEngineBridge;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class AICameraPathTest {

    /** Opens the hidden button's dialog and presses Generate. */
    private static AICreatorPanel generate() throws Exception {
        // The button is reached by component name; it need not be visible for doClick to work.
        JButton ai = control("aiButton");
        // Clicked later on the event thread so the test thread stays free to wait for the dialog,
        // which may block the click while it is open.
        SwingUtilities.invokeLater(ai::doClick);
        AICreatorPanel dialog = waitForDialogWith(AICreatorPanel.class);
        // get() throws if the dialog has no button labelled Generate, failing the test early.
        JButton generate = findAll(dialog, JButton.class).stream().filter(b -> b.getText().equals("Generate")).findFirst().get();
        SwingUtilities.invokeLater(generate::doClick);
        return dialog;
    }

    @Test
    void theHiddenDialogNeedsCreditsAndMakesTheRepliedFramesAnAnimation() throws Exception {
        edt(menuItem("New")::doClick);
        JList<?> list = control("animationList");
        assertFalse(((JButton) control("aiButton")).isVisible());

        AICreatorPanel dialog = generate();
        JOptionPane message = waitForDialogWith(JOptionPane.class);
        assertEquals("Insufficient Credits.", message.getMessage());
        edt(() -> {
            // Setting the value answers the message box, and hiding the dialog's window closes the
            // creator, so the second run starts fresh.
            message.setValue(JOptionPane.OK_OPTION);
            SwingUtilities.getWindowAncestor(dialog).setVisible(false);
        });
        assertEquals(0, list.getModel().getSize());

        // The reply lists two frames; the second has location 4, 5, 6 and a field of view of 50,
        // which the asserts below look for.
        XStreamEngineBridge.INSTANCE.setCreditsAndReply(1, "{'totalFrames': 2, 'frames': ["
                + "{'locX': 1, 'locY': 2, 'locZ': 3, 'tarX': 0, 'tarY': 0, 'tarZ': 0, 'upX': 0, 'upY': 1, 'upZ': 0, 'fov': 40},"
                + "{'locX': 4, 'locY': 5, 'locZ': 6, 'tarX': 0, 'tarY': 0, 'tarZ': 0, 'upX': 0, 'upY': 1, 'upZ': 0, 'fov': 50}]}");
        try {
            Window window = SwingUtilities.getWindowAncestor(generate());
            // The animation is added asynchronously, so the test polls until the list holds
            // exactly one.
            waitFor(() -> list.getModel().getSize() == 1);
            assertFalse(window.isShowing());
            Animation generated = (Animation) list.getModel().getElementAt(0);
            assertEquals(2, generated.getKeyFrames().size());
            assertEquals(new Vec4(4, 5, 6), generated.getKeyFrames().get(1).GetCameraFrame().GetCameraPosition());
            assertEquals(50f, generated.getKeyFrames().get(1).GetCameraFrame().GetFOV());
            assertEquals(0, XStreamEngineBridge.INSTANCE.getCredits());
        } finally {
            // Runs even when an assert fails, clearing credits and the reply for the tests that
            // follow.
            XStreamEngineBridge.INSTANCE.setCreditsAndReply(0, null);
        }
    }
}
