// Stand-in for the Belteza viewer's ToolInterface: a tool that the host puts into the menu its service names.
package com.belteza.api.data;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Icon;

public interface ToolInterface {

    void setActive(boolean active);

    boolean isToggle();

    Icon getIcon();

    String getToolName();

    String getEnglishToolName();

    boolean isExclusive();

    boolean getActive();

    void addPropertyChangeListener(PropertyChangeListener listener);

    String getLicense();

    List<ToolInterface> getSubTools();
}
