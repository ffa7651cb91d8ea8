/*
 * Holds the project's animations in a static list shared by all instances, and registers itself as
 * a DBProjectObject service so that reset, save and load can be called on it. save replaces the
 * project's stored animations with each animation's saved form, and load rebuilds Animation
 * objects from them. addAnimation(Animation), updateGUI, reset and load fire "animations" to the
 * listeners given to constructors.
 */
package com.belteza.animator.data;

import com.belteza.api.data.management.DBAnimation;
import com.belteza.api.data.management.DBManager;
import com.belteza.api.data.management.DBProject;
import com.belteza.api.data.management.DBProjectObject;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;

public class AnimationManager implements DBProjectObject {

    private static final List<Animation> animations = new ArrayList<>();
    private final BundleContext context;
    /**
     * Static, so every constructed manager adds its listener to one shared set. A null old value
     * makes each "animations" event fire.
     */
    private static final PropertyChangeSupport pcs = new PropertyChangeSupport(animations);

    public AnimationManager(BundleContext cont, PropertyChangeListener pcl) {
        context = cont;
        context.registerService(DBProjectObject.class.getName(), this, null);
        pcs.addPropertyChangeListener(pcl);
    }

    public List<Animation> getAnimations() {
        return animations;
    }

    /**
     * The instance add and remove change the list without firing an event; call updateGUI to
     * refresh listeners.
     */
    public void addAnimation() {
        animations.add(new Animation(context));
    }

    public void removeAnimation(Animation animation) {
        animations.remove(animation);
    }

    public static void addAnimation(Animation animation) {
        animations.add(animation);
        pcs.firePropertyChange("animations", null, animations);
    }

    public static void updateGUI() {
        pcs.firePropertyChange("animations", null, animations);
    }

    @Override
    public void reset() {
        animations.clear();
        pcs.firePropertyChange("animations", null, animations);
    }

    @Override
    public void save() {
        DBProject project = DBManager.getCurrentProject();
        project.getAnimations().clear(); //reset

        for (Animation animation : animations) {
            project.getAnimations().add(animation.save());
        }
    }

    @Override
    public void load() {
        DBProject project = DBManager.getCurrentProject();
        animations.clear(); //reset

        for (DBAnimation animation : project.getAnimations()) {
            Animation anim = new Animation(context);
            anim.load(animation);
            animations.add(anim);
        }
        pcs.firePropertyChange("animations", null, animations);
    }
}
