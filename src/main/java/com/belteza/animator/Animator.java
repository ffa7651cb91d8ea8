/*
 * Builds the animator panel when the bundle starts and docks it into the application layout once
 * the startup event arrives, under a translated title and a grey icon. Listeners given to
 * addPropertyChangeListener are held by a PropertyChangeSupport owned by this instance.
 */
package com.belteza.animator;

import com.belteza.animator.ui.AnimatorPanel;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.ui.helpers.LayoutHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

public class Animator {
	private final ImageIcon icon = new ImageIcon(Animator.class.getClassLoader().getResource("icons/animateGrey.png"));
	private static final String name = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "animator");
	private final AnimatorPanel panel;
	
	//property change firing
	private final PropertyChangeSupport pcs      = new PropertyChangeSupport(this);
	public Animator(BundleContext context){
		panel = new AnimatorPanel(context);
		Api.addStartupListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Unregistering first means the panel is docked at most once, even if startup is
				// signalled again.
				Api.removeStartupListener(this);
				LayoutHelper.addDockable(.2, .65, .60, .35, panel, name, icon, false);
			}
		});
	}
	public void addPropertyChangeListener(PropertyChangeListener pcl){
		pcs.addPropertyChangeListener(pcl);
	}
}
