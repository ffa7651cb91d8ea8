// Stand-in for the Belteza viewer's Api: the startup event, the menu properties of a tool service, icons.
package com.belteza.api;

import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.ImageIcon;

public class Api {

    /** Service property: the menu that a tool goes into. */
    public static final String MENU = "menu";
    /** Service property: a separator goes before the tool's menu item. */
    public static final String SEPARATOR = "separator";

    private static final PropertyChangeSupport startup = new PropertyChangeSupport(Api.class);

    public static void addStartupListener(PropertyChangeListener listener) {
        startup.addPropertyChangeListener(listener);
    }

    public static void removeStartupListener(PropertyChangeListener listener) {
        startup.removePropertyChangeListener(listener);
    }

    /** The host fires this once all is loaded. */
    public static void fireStartup() {
        startup.firePropertyChange("startup", false, true);
    }

    public static Dictionary<String, Object> addMenuComponent(String menu, boolean separator) {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put(MENU, menu);
        properties.put(SEPARATOR, separator);
        return properties;
    }

    public static ImageIcon resizeIcon(ImageIcon icon, int size) {
        return new ImageIcon(icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }

    /** The editor, not the read-only viewer. */
    public static boolean isStandAlone() {
        return false;
    }
}
