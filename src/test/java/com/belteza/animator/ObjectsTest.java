/*
 * Tests the object rows under the camera row: their names in the row header, switching an object
 * off for one key frame, storing a moved object's state in a frame, playback between frames,
 * selection in the host's project list, and removing rows. Rows follow the animation's data
 * objects, where index 0 is the camera.
 */
package com.belteza.animator;

import static com.belteza.animator.KeyFramesTest.A;
import static com.belteza.animator.KeyFramesTest.B;
import static com.belteza.animator.KeyFramesTest.C;
import static com.belteza.animator.PluginHost.addObjects;
import static com.belteza.animator.PluginHost.click;
import static com.belteza.animator.PluginHost.control;
import static com.belteza.animator.PluginHost.edt;
import static com.belteza.animator.PluginHost.newAnimation;
import static com.belteza.animator.PluginHost.projectList;
import static com.belteza.animator.PluginHost.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.animator.data.Animation;
import com.belteza.animator.data.AnimationEngine;
import com.belteza.animator.data.DataFrameBundle;
import com.belteza.api.data.DataObject;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class ObjectsTest {

    @Test
    void objectRowsTakeTheirSavedStateFrameByFrame() throws Exception {
        Animation animation = newAnimation(A, B, C);
        addObjects("Red tower", "Green box");
        JTable table = control("animationTable");
        // The row header is the RowHeader table placed as the scroll pane's row header view.
        JTable rowHeader = (JTable) ((JScrollPane) control("animationScrollPane")).getRowHeader().getView();
        // One row for the camera plus one for each of the two objects.
        assertEquals(3, table.getRowCount());
        assertEquals("Camera", rowHeader.getValueAt(0, 0));
        assertEquals("Red tower", rowHeader.getValueAt(1, 0));
        assertEquals("Green box", rowHeader.getValueAt(2, 0));
        DataObject tower = animation.getDataObjects().get(1);
        DataObject box = animation.getDataObjects().get(2);

        // The context menu switches the box off in the second key frame: a grey cell
        edt(() -> table.changeSelection(2, 1, false, false));
        // The context menu item switches the selected cell, the box in key frame 1, off.
        edt(((JMenuItem) control("toggleMenuItem"))::doClick);
        assertEquals("false", ((DataFrameBundle) table.getValueAt(2, 1)).node.getProperty("Enabled"));
        // Cells for a switched-off object are painted darker grey and enabled ones green, as read
        // from the prepared renderer.
        assertEquals(Color.GRAY.darker(), table.prepareRenderer(table.getCellRenderer(2, 1), 2, 1).getBackground());
        assertEquals(Color.GREEN, table.prepareRenderer(table.getCellRenderer(2, 2), 2, 2).getBackground());

        // In the third key frame the tower stands elsewhere: moved there, kept when the table is clicked
        edt(() -> table.changeSelection(1, 2, false, false));
        tower.setLocationAsVec4(new Vec4(10, 1, 0));
        edt(() -> {
            Rectangle cell = table.getCellRect(1, 2, true);
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
                // A press followed by a release on the selected cell stores the tower's current
                // location in key frame 2.
                table.dispatchEvent(new MouseEvent(table, id, 0, 0, (int) cell.getCenterX(), (int) cell.getCenterY(), 1, false, MouseEvent.BUTTON1));
            }
        });

        AnimationEngine engine = control("animationEngine");
        // 7500 ms lies halfway between the second key frame at 5000 and the third at 10000.
        engine.setPosition(7500, true);
        assertEquals(new Vec4(1, 1, -2), tower.getLocationAsVec4());
        // The box is still off between the frame where it was switched off and the next one.
        assertFalse(box.isEnabled());
        engine.setPosition(10000, true);
        // At 10000 ms, the third frame, the tower is where it was stored and the box is on again.
        assertEquals(new Vec4(10, 1, 0), tower.getLocationAsVec4());
        assertTrue(box.isEnabled());

        // The playhead's row is selected in the host's project list
        JList<DataObject> tree = projectList();
        edt(() -> {
            tree.clearSelection();
            table.changeSelection(1, 0, false, false);
        });
        // Moving the playhead forward with object row 1 selected should select the tower in the
        // host's project list; this happens asynchronously, so the test polls.
        click("forwardButton");
        waitFor(() -> tree.getSelectedValue() == tower);

        // Rows go, the camera's never
        edt(() -> table.changeSelection(0, 0, false, false));
        // The camera row cannot be removed, so with it selected the button is disabled.
        assertFalse(((JButton) control("removeObjectButton")).isEnabled());
        edt(() -> {
            table.changeSelection(1, 0, false, false);
            // Rows 1 and 2 are selected together, so one click must remove both objects.
            table.changeSelection(2, 0, false, true);
        });
        click("removeObjectButton");
        assertEquals(1, table.getRowCount());
        assertEquals(1, animation.getDataObjects().size());
        // Removal also drops each object's state from the key frames, leaving only the camera's.
        assertEquals(1, animation.getKeyFrames().get(2).getDataObjects().size());
    }
}
