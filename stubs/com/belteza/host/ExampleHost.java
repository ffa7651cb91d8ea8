// Example host: stands in for the Belteza viewer itself. It opens the main window with the 3D view and a project list
// of a few scene objects, starts Felix, installs and starts the plug-in's bundle, fires the startup event and builds
// the menus: File (New, Save, Open project), Edit (Undo, Redo) and one for each menu that a tool service names.
package com.belteza.host;

import com.belteza.api.Api;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.ProjectManagerInterface;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.data.management.DBProjectObject;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.local.LocalViewer;
import com.belteza.api.time.SystemClock;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.windowmode.OrthoTool;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.gl2.GLUT;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class ExampleHost implements ProjectManagerInterface {

    /** What the host hands on to its plug-ins. */
    private static final String HOST_PACKAGES = "com.belteza.api,com.belteza.api.data,com.belteza.api.data.management,"
            + "com.belteza.api.gl,com.belteza.api.history,com.belteza.api.rendering,com.belteza.api.rendering.arcball,"
            + "com.belteza.api.rendering.local,com.belteza.api.screenshot,com.belteza.api.time,com.belteza.api.ui,"
            + "com.belteza.api.ui.helpers,com.belteza.api.ui.view,com.belteza.api.video,com.belteza.api.xstreamengine,"
            + "com.belteza.windowmode,gov.nasa.worldwind.geom,com.jogamp.opengl,com.jogamp.opengl.glu,"
            + "com.jogamp.opengl.glu.gl2,org.json";

    private final DefaultListModel<DataObject> objects = new DefaultListModel<>();
    private final JList<DataObject> projectList = new JList<>(objects);
    private final JPanel properties = new JPanel(new BorderLayout());
    private BundleContext context;

    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost();
        SwingUtilities.invokeAndWait(() -> {
            try {
                BundleContext context = startFramework();
                host.open(context);
                context.installBundle(new File(args[0]).toURI().toString()).start();
                host.finish();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Felix, handing the host's packages on to the bundles. */
    public static BundleContext startFramework() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework felix = new FrameworkFactory().newFramework(config);
        felix.start();
        return felix.getBundleContext();
    }

    /** The window with the view and the project list, the scene objects and the host's services. */
    public void open(BundleContext context) {
        this.context = context;
        JFrame frame = LayoutHelper.getMainFrame();
        LocalViewer viewer = new LocalViewer();
        RenderSettings.addRenderLayer(new SceneLayer());
        String[] names = {"Red tower", "Green box", "Blue box"};
        for (int i = 0; i < names.length; i++) {
            DataObject object = new DataObject(context, null, true, true, true, true);
            object.setName(names[i]);
            object.setLocationAsVec4(new Vec4(-8 + 8 * i, 1, -4 + 4 * i));
            objects.addElement(object);
            context.registerService(DataObject.class, object, null);
        }
        projectList.addListSelectionListener(e -> {
            DataObject.setSelectedObjects(projectList.getSelectedValuesList());
            properties.removeAll();
            if (projectList.getSelectedValue() != null) {
                properties.add(projectList.getSelectedValue().getEditor());
            }
            properties.revalidate();
            properties.repaint();
            LayoutHelper.forceRedraw();
        });
        JPanel side = new JPanel(new BorderLayout());
        side.add(new JScrollPane(projectList), BorderLayout.CENTER);
        side.add(properties, BorderLayout.SOUTH);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, side, viewer);
        split.setDividerLocation(220);
        frame.add(split, BorderLayout.CENTER);
        context.registerService(ProjectManagerInterface.class, this, null);
        context.registerService(ToolInterface.class, new OrthoTool(), Api.addMenuComponent("View", false));
    }

    /** Once the plug-ins are started: the startup event, the menus, the window shown. */
    public void finish() throws Exception {
        JFrame frame = LayoutHelper.getMainFrame();
        Api.fireStartup();
        frame.setJMenuBar(menus());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
        new Timer(200, e -> frame.setTitle("Belteza - scene time " + new Date(SystemClock.getTime()))).start();
    }

    @Override
    public void selectObject(int uuid) {
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < objects.size(); i++) {
                if (objects.get(i).getUUID() == uuid) {
                    projectList.setSelectedIndex(i);
                }
            }
        });
    }

    private JMenuBar menus() throws Exception {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        file.add(projectItem("New", DBProjectObject::reset));
        file.add(projectItem("Save", DBProjectObject::save));
        file.add(projectItem("Open project", DBProjectObject::load));
        bar.add(file);
        JMenu edit = new JMenu("Edit");
        JMenuItem undo = new JMenuItem("Undo");
        undo.addActionListener(e -> HistoryTracker.undo());
        edit.add(undo);
        JMenuItem redo = new JMenuItem("Redo");
        redo.addActionListener(e -> HistoryTracker.redo());
        edit.add(redo);
        bar.add(edit);
        Map<String, JMenu> toolMenus = new LinkedHashMap<>();
        for (ServiceReference<ToolInterface> reference : context.getServiceReferences(ToolInterface.class, null)) {
            if (reference.getProperty(Api.MENU) == null) {
                continue;
            }
            ToolInterface tool = context.getService(reference);
            JMenu menu = toolMenus.computeIfAbsent((String) reference.getProperty(Api.MENU), JMenu::new);
            if (Boolean.TRUE.equals(reference.getProperty(Api.SEPARATOR))) {
                menu.addSeparator();
            }
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(tool.getToolName(), tool.getIcon(), tool.getActive());
            item.addActionListener(e -> {
                tool.setActive(item.isSelected());
                LayoutHelper.forceRedraw();
            });
            tool.addPropertyChangeListener(e -> item.setSelected(tool.getActive()));
            menu.add(item);
        }
        toolMenus.values().forEach(bar::add);
        return bar;
    }

    private JMenuItem projectItem(String name, Consumer<DBProjectObject> action) {
        JMenuItem item = new JMenuItem(name);
        item.addActionListener(e -> {
            try {
                for (ServiceReference<DBProjectObject> reference : context.getServiceReferences(DBProjectObject.class, null)) {
                    action.accept(context.getService(reference));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        return item;
    }

    /** A floor grid and the project's objects as boxes, the selected ones yellow, the disabled ones not at all. */
    private class SceneLayer extends BeltezaRenderLayer {

        private final GLUT glut = new GLUT();

        SceneLayer() {
            super(0, true, true);
        }

        @Override
        public void render(GL2 gl, Vec4 eye, boolean picking) {
            if (picking) {
                return;
            }
            gl.glColor3f(0.45f, 0.45f, 0.5f);
            gl.glBegin(GL2.GL_LINES);
            for (int i = -20; i <= 20; i += 2) {
                gl.glVertex3d(i - eye.x, -eye.y, -20 - eye.z);
                gl.glVertex3d(i - eye.x, -eye.y, 20 - eye.z);
                gl.glVertex3d(-20 - eye.x, -eye.y, i - eye.z);
                gl.glVertex3d(20 - eye.x, -eye.y, i - eye.z);
            }
            gl.glEnd();
            for (int i = 0; i < objects.size(); i++) {
                DataObject object = objects.get(i);
                if (object.isEnabled()) {
                    Vec4 offset = object.getLocationAsVec4().subtract3(eye);
                    gl.glPushMatrix();
                    gl.glTranslated(offset.x, offset.y, offset.z);
                    gl.glColor3f(1, projectList.isSelectedIndex(i) ? 1 : 0.5f, 0.1f);
                    glut.glutSolidCube(2);
                    gl.glColor3f(0, 0, 0);
                    glut.glutWireCube(2.02f);
                    gl.glPopMatrix();
                    GLUtil.renderText(gl, object.getName(), LocationHelper.project(object.getLocationAsVec4()), Color.BLACK, Color.WHITE, Float.MAX_VALUE, true);
                }
            }
        }
    }
}
