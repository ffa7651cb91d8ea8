/*
 * Tests undo and redo of removing key frames and objects, the project's Save, New and Open
 * commands, and a save-and-load round trip of every key frame property. The edits go through the
 * named controls and menu items, and the results are read back from the animation list and its
 * models.
 */
package com.belteza.animator;

import static com.belteza.animator.KeyFramesTest.A;
import static com.belteza.animator.KeyFramesTest.B;
import static com.belteza.animator.KeyFramesTest.C;
import static com.belteza.animator.KeyFramesTest.durations;
import static com.belteza.animator.PluginHost.addObjects;
import static com.belteza.animator.PluginHost.click;
import static com.belteza.animator.PluginHost.context;
import static com.belteza.animator.PluginHost.control;
import static com.belteza.animator.PluginHost.edt;
import static com.belteza.animator.PluginHost.menuItem;
import static com.belteza.animator.PluginHost.newAnimation;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belteza.animator.data.Animation;
import com.belteza.animator.data.KeyFrame;
import com.belteza.animator.data.camera.CameraFrame;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBAnimation;
import com.belteza.api.data.management.DBNode;

import gov.nasa.worldwind.geom.Vec4;

import java.util.List;

import javax.swing.JList;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class HistoryAndProjectTest {

    /**
     * After undo or redo the animation is read from the list again and selected, not taken from
     * the reference held before.
     */
    private static Animation reselect() throws Exception {
        JList<?> list = control("animationList");
        edt(() -> list.setSelectedIndex(0));
        return (Animation) list.getSelectedValue();
    }

    @Test
    void undoAndRedoKeyFrameAndObjectRemoval() throws Exception {
        Animation animation = newAnimation(A, B, C);
        addObjects("Green box");
        JTable table = control("animationTable");
        edt(() -> {
            // Selects key frame column 1 and then extends the selection to column 2, so the remove
            // button deletes two frames.
            table.changeSelection(0, 1, false, false);
            table.changeSelection(0, 2, false, true);
        });
        click("removeFrameButton");
        assertEquals(1, animation.getKeyFrames().size());

        edt(() -> menuItem("Undo").doClick());
        // Undo brings back both frames together with their durations, 0, 5000 and 5000.
        assertEquals(List.of(0L, 5000L, 5000L), durations(reselect()));
        // The restored third frame again holds camera position C in the original animation object.
        assertEquals(C, animation.getKeyFrames().get(2).GetCameraFrame().GetCameraPosition());
        edt(() -> menuItem("Redo").doClick());
        assertEquals(1, reselect().getKeyFrames().size());

        // Row 1 is the first added object; row 0 belongs to the camera.
        edt(() -> table.changeSelection(1, 0, false, false));
        click("removeObjectButton");
        // One data object remains after the removal, against two before it.
        assertEquals(1, animation.getDataObjects().size());
        edt(() -> menuItem("Undo").doClick());
        // Undo puts the object back at index 1.
        assertEquals("Green box", reselect().getDataObjects().get(1).getName());
    }

    @Test
    void theProjectSavesClearsAndOpensTheAnimations() throws Exception {
        Animation animation = newAnimation(A, B);
        animation.setName("Saved");
        JList<?> list = control("animationList");
        // Save, New and Open project are run in order; New must empty the list so that the
        // reopened animation can only come from the saved project.
        edt(() -> menuItem("Save").doClick());
        edt(() -> menuItem("New").doClick());
        assertEquals(0, list.getModel().getSize());
        edt(() -> menuItem("Open project").doClick());
        assertEquals(1, list.getModel().getSize());
        Animation opened = (Animation) list.getModel().getElementAt(0);
        assertEquals("Saved", opened.getName());
        assertEquals(B, opened.getKeyFrames().get(1).GetCameraFrame().GetCameraPosition());
    }

    /**
     * Sets every key frame property to a value unlike its default, then compares it after a round
     * trip through JSON.
     */
    @Test
    void saveAndLoadKeepEveryProperty() throws Exception {
        Animation animation = newAnimation(A, B);
        addObjects("Red tower");
        DataObject tower = animation.getDataObjects().get(1);
        KeyFrame frame = animation.getKeyFrames().get(1);
        frame.setDuration(4321);
        frame.setTime(123456789L);
        CameraFrame camera = frame.GetCameraFrame();
        camera.SetEasing(2.5f);
        camera.SetSpline(0.75f);
        camera.SetFOV(35f);
        camera.SetOrtho(true);
        camera.SetCameraTarget(new Vec4(1, 2, 3));
        camera.SetCameraUp(new Vec4(0, 0, 1));
        DBNode shader = frame.getShaderNode();
        shader.setProperty("Offset", "7.5");
        // Each key frame keeps a node per data object, looked up by the object's UUID.
        DBNode towerState = frame.getDataObjects().get(tower.getUUID()).node;
        towerState.setProperty("X", "9.0");

        Animation loaded = new Animation(context());
        // Goes through save, JSON text and back to load, so each property must survive the text
        // form as well.
        loaded.load(DBAnimation.fromJSON(DBAnimation.toJSON(animation.save())));
        KeyFrame copy = loaded.getKeyFrames().get(1);
        assertEquals(animation.getName(), loaded.getName());
        assertEquals(animation.getStartTime(), loaded.getStartTime());
        // The loaded frame's name is expected to be "Key Frame 2", built from its position.
        assertEquals("Key Frame 2", copy.getName());
        assertEquals(4321, copy.getDuration());
        assertEquals(123456789L, copy.getTime());
        assertEquals(2.5f, copy.GetCameraFrame().GetEasing());
        assertEquals(0.75f, copy.GetCameraFrame().GetSpline());
        assertEquals(35f, copy.GetCameraFrame().GetFOV());
        assertEquals(true, copy.GetCameraFrame().GetOrtho());
        assertEquals(B, copy.GetCameraFrame().GetCameraPosition());
        assertEquals(new Vec4(1, 2, 3), copy.GetCameraFrame().GetCameraTarget());
        assertEquals(new Vec4(0, 0, 1), copy.GetCameraFrame().GetCameraUp());
        assertEquals("7.5", copy.getShaderNode().getProperty("Offset"));
        // Compared with equals, so the loaded object need not be the same instance as the tower.
        assertEquals(tower, loaded.getDataObjects().get(1));
        assertEquals("9.0", copy.getDataObjects().get(tower.getUUID()).node.getProperty("X"));
    }
}
