/*
 * Starts the host and the animator plug-in once and gives the tests access to them. panel() opens
 * the example host and starts Activator inside one event-thread task. It caches the BundleContext
 * and the first AnimatorPanel in static fields that every later call shares. context(), control(),
 * menuItem() and the other lookups call panel() first, so any of them can be the first call.
 * Interaction goes through edt, which runs a step on the event thread and waits for it. The
 * polling helpers sleep in 50 ms steps until a dialog shows or a condition holds, and otherwise
 * fail with an assertion.
 */
package com.belteza.animator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.animator.data.Animation;
import com.belteza.animator.ui.AnimatorPanel;
import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.host.ExampleHost;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;

/** The plug-in as the example host joins it: Felix, the host's window and scene, Activator.start, the startup event. */
final class PluginHost {

    /**
     * Set only after the startup task has finished without an exception.
     */
    private static BundleContext context;
    /**
     * Null until the host has started. A failed start leaves it null, so the next call tries
     * again.
     */
    private static AnimatorPanel panel;

    /**
     * Like Runnable but allowed to throw checked exceptions, which edt carries back to the calling
     * thread.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Started once, on first use (not in a static initialiser, which the event thread would wait for). */
    static synchronized AnimatorPanel panel() throws Exception {
        // Synchronized on the class, so concurrent first calls start the framework only once.
        if (panel == null) {
            BundleContext started = ExampleHost.startFramework();
            ExampleHost host = new ExampleHost();
            // Opening the host window, starting the plug-in and finishing the host run in this
            // order, in a single task on the event thread.
            edt(() -> {
                host.open(started);
                new Activator().start(started);
                host.finish();
            });
            context = started;
            // get(0) throws if the main frame holds no AnimatorPanel after startup.
            panel = findAll(LayoutHelper.getMainFrame(), AnimatorPanel.class).get(0);
        }
        return panel;
    }

    static BundleContext context() throws Exception {
        panel();
        return context;
    }

    static void edt(Step step) throws Exception {
        // A one-element array lets the lambda hand an exception out, since a lambda cannot assign
        // a local variable.
        Exception[] failure = new Exception[1];
        // invokeAndWait blocks until the step has run. It throws when called on the event thread
        // itself, so edt has to be called from the test thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                step.run();
            } catch (Exception e) {
                // Checked and runtime exceptions are both caught here and rethrown below,
                // unwrapped. Errors such as failed assertions reach invokeAndWait instead, which
                // reports them as an InvocationTargetException.
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** One of the panel's own controls. */
    @SuppressWarnings("unchecked")
    static <T> T control(String name) throws Exception {
        // Reads a private field of AnimatorPanel by name. A name that does not exist throws
        // NoSuchFieldException, and a wrong T shows up as a ClassCastException where the caller
        // assigns the result.
        Field field = AnimatorPanel.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(panel());
    }

    static void click(String button) throws Exception {
        AbstractButton control = control(button);
        // Returns only after the click's listeners have run, so a click that opens a modal dialog
        // would block here. Tests queue such clicks with SwingUtilities.invokeLater instead.
        edt(control::doClick);
    }

    /**
     * Searches depth first, each parent before its children, through every nested container. The
     * root itself is never included, and a component that matches is still searched for matches
     * inside it.
     */
    static <T extends Component> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : root.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(findAll((Container) component, type));
            }
        }
        return found;
    }

    static JMenuItem menuItem(String text) throws Exception {
        panel();
        JMenuBar bar = LayoutHelper.getMainFrame().getJMenuBar();
        // Looks only at the direct items of each top-level menu and returns the first whose text
        // equals the given text exactly.
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (Component item : bar.getMenu(i).getMenuComponents()) {
                if (item instanceof JMenuItem && ((JMenuItem) item).getText().equals(text)) {
                    return (JMenuItem) item;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** The host's project list. */
    @SuppressWarnings("unchecked")
    static JList<DataObject> projectList() throws Exception {
        panel();
        for (JList<?> list : findAll(LayoutHelper.getMainFrame(), JList.class)) {
            // Takes the first JList whose first element is a DataObject, so an empty list can
            // never match.
            if (list.getModel().getSize() > 0 && list.getModel().getElementAt(0) instanceof DataObject) {
                return (JList<DataObject>) list;
            }
        }
        throw new AssertionError("no project list");
    }

    /** The first component of that type in a dialog that shows, once one does. */
    static <T extends Component> T waitForDialogWith(Class<T> type) throws Exception {
        // Makes 200 tries 50 ms apart, about ten seconds, checking every showing Dialog for a
        // component of the type.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof Dialog && window.isShowing() && !findAll(window, type).isEmpty()) {
                    return findAll(window, type).get(0);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 400 times 50 ms apart, about twenty seconds, before the assertion below
        // fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
        // An empty event-thread task runs after everything already queued, so UI work posted
        // before the condition became true has finished when waitFor returns.
        edt(() -> { });
    }

    /** File, New; then a new animation, selected, with a key frame added from each of these views. */
    static Animation newAnimation(Vec4... eyes) throws Exception {
        JMenuItem newProject = menuItem("New");
        edt(newProject::doClick);
        click("addAnimationButton");
        JList<?> list = control("animationList");
        // Index 0 is taken to be the animation just added.
        edt(() -> list.setSelectedIndex(0));
        for (Vec4 eye : eyes) {
            // Each eye looks at the origin with Y up before its key frame is added. With no eyes,
            // the animation has no key frames.
            RenderSettings.alignView(eye, Vec4.ZERO, Vec4.UNIT_Y);
            click("addFrameButton");
        }
        return (Animation) list.getSelectedValue();
    }

    /** Selects the host's objects by name and adds them to the animation as rows. */
    static void addObjects(String... names) throws Exception {
        JList<DataObject> list = projectList();
        edt(() -> {
            list.clearSelection();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                // Selects every entry whose name is among the given names; names with no entry are
                // ignored.
                if (List.of(names).contains(list.getModel().getElementAt(i).getName())) {
                    list.addSelectionInterval(i, i);
                }
            }
        });
        click("addObjectButton");
    }
}
