// Stand-in for the Belteza viewer's DataObject: the base of every scene object, its saved state and its property sheet.
package com.belteza.api.data;

import com.belteza.api.BeltezaUtils;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.ui.helpers.LayoutHelper;

import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.osgi.framework.BundleContext;

public class DataObject {

    private static final AtomicInteger nextUUID = new AtomicInteger(1);
    private static List<DataObject> selectedObjects = new ArrayList<>();

    protected final BundleContext context;
    protected Quaternion rotation = Quaternion.IDENTITY;

    private final int uuid = nextUUID.getAndIncrement();
    private String name = "Object";
    private boolean enabled = true;
    private Vec4 location = Vec4.ZERO;

    private JPanel editor;
    private final JSpinner[] locationSpinners = new JSpinner[3];
    private final JCheckBox enabledBox = new JCheckBox("Enabled");

    public DataObject(BundleContext context, ImageIcon icon, boolean positionEditable, boolean timeEditable, boolean movable, boolean rotatable) {
        this.context = context;
    }

    public int getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Vec4 getLocationAsVec4() {
        return location;
    }

    public void setLocationAsVec4(Vec4 location) {
        this.location = location;
    }

    public void setArcballQuaternion(Quaternion quaternion) {
        rotation = quaternion;
    }

    public DBNode toDBNode() {
        DBNode node = new DBNode();
        node.setUuid(getUUID());
        node.setProperty("Enabled", "" + isEnabled());
        node.setProperty("X", "" + getLocationAsVec4().x);
        node.setProperty("Y", "" + getLocationAsVec4().y);
        node.setProperty("Z", "" + getLocationAsVec4().z);
        return node;
    }

    public void fromDBNode(DBNode node) {
        setEnabled(Boolean.parseBoolean(node.getProperty("Enabled")));
        setLocationAsVec4(location(node));
    }

    /** Moves between two saved states: the location slides, the rest switches when the later state is reached. */
    public void animate(DBNode from, DBNode to, double percentage) {
        fromDBNode(percentage < 1.0 ? from : to);
        setLocationAsVec4(BeltezaUtils.lerp(location(from), location(to), percentage));
    }

    private static Vec4 location(DBNode node) {
        return new Vec4(Double.parseDouble(node.getProperty("X")), Double.parseDouble(node.getProperty("Y")), Double.parseDouble(node.getProperty("Z")));
    }

    /** The host's current selection. */
    public List<DataObject> getSelectedObjects() {
        return selectedObjects;
    }

    public static void setSelectedObjects(List<DataObject> objects) {
        selectedObjects = objects;
    }

    /** The stand-in keeps no history of object changes. */
    public void enableHistoryTracking(boolean track) {
    }

    /** The stand-in has no peers to tell of a selection. */
    public void setNotifySelectedPeers(boolean notify) {
    }

    /** The stand-in's scene is flat: there is no earth to correct for. */
    public void setCorrectForEarth(boolean correct) {
    }

    /** The property sheet: location and enabled state. */
    public JComponent getEditor() {
        if (editor == null) {
            editor = new JPanel(new GridLayout(4, 2));
            String[] axes = {"X", "Y", "Z"};
            for (int i = 0; i < 3; i++) {
                locationSpinners[i] = new JSpinner(new SpinnerNumberModel(0.0, -1000.0, 1000.0, 0.5));
                locationSpinners[i].addChangeListener(e -> {
                    setLocationAsVec4(new Vec4((double) locationSpinners[0].getValue(), (double) locationSpinners[1].getValue(), (double) locationSpinners[2].getValue()));
                    LayoutHelper.forceRedraw();
                });
                editor.add(new JLabel(axes[i]));
                editor.add(locationSpinners[i]);
            }
            enabledBox.addActionListener(e -> {
                setEnabled(enabledBox.isSelected());
                LayoutHelper.forceRedraw();
            });
            editor.add(enabledBox);
        }
        updatePropertySheet();
        return editor;
    }

    public void updatePropertySheet() {
        if (editor != null) {
            double[] values = {getLocationAsVec4().x, getLocationAsVec4().y, getLocationAsVec4().z};
            for (int i = 0; i < 3; i++) {
                if ((double) locationSpinners[i].getValue() != values[i]) {
                    locationSpinners[i].setValue(values[i]);
                }
            }
            enabledBox.setSelected(isEnabled());
        }
    }

    @Override
    public String toString() {
        return getName();
    }
}
