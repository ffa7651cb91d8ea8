// Stand-in for the Belteza viewer's Ortho tool: while active the view projects orthographically.
package com.belteza.windowmode;

import com.belteza.api.data.ToolInterface;
import com.belteza.api.rendering.Camera;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class OrthoTool implements ToolInterface {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    @Override
    public void setActive(boolean active) {
        boolean old = Camera.orthographic;
        Camera.orthographic = active;
        pcs.firePropertyChange("active", old, active);
        LayoutHelper.forceRedraw();
    }

    @Override
    public boolean isToggle() {
        return true;
    }

    @Override
    public Icon getIcon() {
        return null;
    }

    @Override
    public String getToolName() {
        return "Ortho";
    }

    @Override
    public String getEnglishToolName() {
        return "Ortho";
    }

    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    public boolean getActive() {
        return Camera.orthographic;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public String getLicense() {
        return "";
    }

    @Override
    public List<ToolInterface> getSubTools() {
        return new ArrayList<>();
    }
}
