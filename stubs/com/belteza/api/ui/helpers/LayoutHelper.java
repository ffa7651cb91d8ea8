// Stand-in for the Belteza viewer's LayoutHelper: the main window, its dock and status line, and redraws of the view.
package com.belteza.api.ui.helpers;

import com.belteza.api.rendering.RenderSettings;
import com.jogamp.opengl.GLAutoDrawable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class LayoutHelper {

    public static final String MENU_OVERLAYS = "Overlays";

    private static final int WIDTH = 1600;
    private static final int HEIGHT = 1000;

    private static JFrame mainFrame;
    private static JTabbedPane dock;
    private static JLabel status;

    /** The window; the host puts its view and project list in the centre. */
    public static synchronized JFrame getMainFrame() {
        if (mainFrame == null) {
            mainFrame = new JFrame("Belteza");
            mainFrame.setSize(WIDTH, HEIGHT);
            dock = new JTabbedPane();
            dock.setVisible(false);
            status = new JLabel(" ");
            JPanel bottom = new JPanel(new BorderLayout());
            bottom.add(dock, BorderLayout.CENTER);
            bottom.add(status, BorderLayout.SOUTH);
            mainFrame.add(bottom, BorderLayout.SOUTH);
        }
        return mainFrame;
    }

    /** Shows the component in the dock under the main view, as tall as its share of the window. */
    public static void addDockable(double x, double y, double width, double height, Component component, String name, ImageIcon icon, boolean floating) {
        getMainFrame();
        dock.addTab(name, icon, component);
        dock.setPreferredSize(new Dimension(WIDTH, (int) (HEIGHT * height)));
        dock.setVisible(true);
        mainFrame.revalidate();
    }

    public static void forceRedraw() {
        Component view = RenderSettings.getRenderingComponent();
        if (view != null) {
            view.repaint();
        }
    }

    public static void forceRedrawNow() {
        if (RenderSettings.getRenderingComponent() instanceof GLAutoDrawable) {
            ((GLAutoDrawable) RenderSettings.getRenderingComponent()).display();
        }
    }

    public static void setProcessing(boolean processing, String message) {
        getMainFrame();
        status.setText(processing ? message : " ");
        mainFrame.setCursor(Cursor.getPredefinedCursor(processing ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }
}
