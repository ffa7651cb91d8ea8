// Stand-in for the Belteza viewer's ObjectHistoryInterface: one step of the host's undo history.
package com.belteza.api.history;

public interface ObjectHistoryInterface {

    void cleanup();

    /** Performs the step and returns the step that reverses it. */
    ObjectHistoryInterface process();

    Object getRawObject();
}
