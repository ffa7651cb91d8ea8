/*
 * Drives the animation list through its controls: duplicating, renaming in place with Enter or a
 * double-click, dropping an edit with Escape, and removing several animations at once. Keys are
 * simulated by running the action bound to a keystroke directly, with the component as source,
 * instead of posting key events.
 */
package com.belteza.animator;

import static com.belteza.animator.PluginHost.addObjects;
import static com.belteza.animator.PluginHost.click;
import static com.belteza.animator.PluginHost.control;
import static com.belteza.animator.PluginHost.edt;
import static com.belteza.animator.PluginHost.findAll;
import static com.belteza.animator.PluginHost.newAnimation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.animator.data.Animation;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

class AnimationsTest {

    /**
     * Looks up the binding name for the key in the list's focused input map, then runs that
     * action; a missing binding would throw a NullPointerException.
     */
    private static void press(JList<?> list, String key) {
        list.getActionMap().get(list.getInputMap().get(KeyStroke.getKeyStroke(key))).actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, key));
    }

    @Test
    void addDuplicateRenameInPlaceAndRemoveSeveral() throws Exception {
        // newAnimation takes camera positions, one key frame each, so this animation has two key
        // frames.
        Animation animation = newAnimation(new Vec4(0, 5, 20), new Vec4(20, 5, 0));
        addObjects("Red tower");
        click("duplicateAnimationButton");
        JList<?> list = control("animationList");
        assertEquals(2, list.getModel().getSize());
        Animation copy = (Animation) list.getModel().getElementAt(1);
        // The copy's name is the original's with "_copy" appended.
        assertEquals(animation.getName() + "_copy", copy.getName());
        assertEquals(2, copy.getKeyFrames().size());
        assertEquals(animation.getKeyFrames().get(1).GetCameraFrame().GetCameraPosition(), copy.getKeyFrames().get(1).GetCameraFrame().GetCameraPosition());
        // Same instance, not an equal one: the copy shares the data objects instead of cloning
        // them.
        assertSame(animation.getDataObjects().get(1), copy.getDataObjects().get(1));

        // Enter edits the name in place, Enter keeps it
        edt(() -> {
            list.setSelectedIndex(1);
            press(list, "ENTER");
            // The one text field is the editor that EditListAction placed inside the list.
            JTextField field = findAll(list, JTextField.class).get(0);
            field.setText("Flyover");
            // Fires the field's action listeners just as Enter would, which writes the name and
            // closes the editor.
            field.postActionEvent();
        });
        assertEquals("Flyover", copy.getName());
        // Renaming must keep the edited animation selected.
        assertSame(copy, list.getSelectedValue());
        assertTrue(findAll(list, JTextField.class).isEmpty());

        // A double-click edits it too, Escape drops the edit
        edt(() -> {
            // A left-button click with a click count of 2 meets ListAction's test; the selection
            // is still on the copy, so the copy is edited.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 20, 2, false, MouseEvent.BUTTON1));
            JTextField field = findAll(list, JTextField.class).get(0);
            field.setText("Dropped");
            press(field, "ESCAPE");
        });
        assertEquals("Flyover", copy.getName());
        assertTrue(findAll(list, JTextField.class).isEmpty());

        // Selects both rows so one press of the remove button has to remove them all.
        edt(() -> list.setSelectionInterval(0, 1));
        click("removeAnimationButton");
        assertEquals(0, list.getModel().getSize());
    }

    /**
     * Same lookup as for the list, but against the text field's own bindings, where Escape maps to
     * the cancel action.
     */
    private static void press(JTextField field, String key) {
        field.getActionMap().get(field.getInputMap().get(KeyStroke.getKeyStroke(key))).actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, key));
    }
}
