/*
 * Snapshots an animation as JSON and restores it in process, returning a new entry that holds the
 * state just replaced, so undo and redo alternate. backupAnimation must run before process.
 */
package com.belteza.animator.data;

import com.belteza.api.data.management.DBAnimation;
import com.belteza.api.history.ObjectHistoryInterface;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;

public class AnimationUndo implements ObjectHistoryInterface {

    private Animation animation;
    private String json;

    public void backupAnimation(Animation animation) {
        this.animation = animation;
        json = DBAnimation.toJSON(animation.save());
    }

    @Override
    public void cleanup() {
    }

    @Override
    public ObjectHistoryInterface process() {
        AnimationUndo redo = new AnimationUndo();
        try {
            LayoutHelper.setProcessing(true, "Performing Undo/Redo Operation");
            try {
                // Snapshots the current state first, so the returned entry can reverse this
                // restore.
                redo.backupAnimation(animation);

                animation.load(DBAnimation.fromJSON(json));
                AnimationManager.updateGUI();

            } catch (Exception e) {
                LogHelper.logError(this.getClass(), e.getStackTrace());
            }
        } finally {
            // Runs in finally, so the processing indicator clears even if the restore throws.
            LayoutHelper.setProcessing(false, "Performing Undo/Redo Operation");
            LayoutHelper.forceRedrawNow();
        }
        return redo;
    }

    @Override
    public Object getRawObject() {
        return animation;
    }
}
