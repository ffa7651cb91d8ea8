/*
 * Checks what starting the plug-in leaves in the host. The panel must be docked in the first
 * tabbed pane of the main frame under the title "Animator", with an icon. The plug-in must also
 * register one ToolInterface service under the overlays menu and one DBProjectObject service that
 * is an AnimationManager, and add one KeyFrameRenderer among the render layers. PluginHost.panel()
 * starts everything on first use.
 */
package com.belteza.animator;

import static com.belteza.animator.PluginHost.findAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.animator.data.AnimationManager;
import com.belteza.animator.ui.AnimatorPanel;
import com.belteza.animator.ui.KeyFrameRenderer;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.data.management.DBProjectObject;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.helpers.LayoutHelper;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

class StartTest {

    @Test
    void theStartedPlugInIsDockedAndRegistersItsServices() throws Exception {
        AnimatorPanel panel = PluginHost.panel();
        BundleContext context = PluginHost.context();
        JTabbedPane dock = findAll(LayoutHelper.getMainFrame(), JTabbedPane.class).get(0);
        // indexOfComponent gives -1 if the panel is not in this pane, and getTitleAt then throws.
        int tab = dock.indexOfComponent(panel);
        assertEquals("Animator", dock.getTitleAt(tab));
        assertNotNull(dock.getIconAt(tab));

        // The LDAP filter keeps only the ToolInterface services whose menu property equals the
        // overlays menu.
        ServiceReference<?>[] tools = context.getServiceReferences(ToolInterface.class.getName(), "(menu=" + LayoutHelper.MENU_OVERLAYS + ")");
        assertEquals(1, tools.length);
        assertEquals("Animator", ((ToolInterface) context.getService(tools[0])).getToolName());

        // A null filter returns every DBProjectObject service, and exactly one must be registered.
        ServiceReference<?>[] projectObjects = context.getServiceReferences(DBProjectObject.class.getName(), null);
        assertEquals(1, projectObjects.length);
        assertTrue(context.getService(projectObjects[0]) instanceof AnimationManager);

        // Exactly one KeyFrameRenderer must be among the layers, so a second one fails the check.
        assertEquals(1, RenderSettings.getRenderLayers().stream().filter(layer -> layer instanceof KeyFrameRenderer).count());
    }
}
