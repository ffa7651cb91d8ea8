// Stand-in for the Belteza viewer's HistoryTracker: the undo and redo stacks behind the host's Edit menu.
package com.belteza.api.history;

import java.util.ArrayDeque;
import java.util.Deque;

public class HistoryTracker {

    private static final Deque<ObjectHistoryInterface> undoStack = new ArrayDeque<>();
    private static final Deque<ObjectHistoryInterface> redoStack = new ArrayDeque<>();

    public static synchronized void addToHistory(ObjectHistoryInterface step) {
        undoStack.push(step);
        for (ObjectHistoryInterface dropped : redoStack) {
            dropped.cleanup();
        }
        redoStack.clear();
    }

    public static synchronized void undo() {
        if (!undoStack.isEmpty()) {
            redoStack.push(undoStack.pop().process());
        }
    }

    public static synchronized void redo() {
        if (!redoStack.isEmpty()) {
            undoStack.push(redoStack.pop().process());
        }
    }
}
