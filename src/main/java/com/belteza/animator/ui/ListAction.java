/*
 * Binds one Action to a list so it runs on Enter, through the list's key bindings, and on a left
 * double-click, through this mouse listener. Both routes hand the action an event whose source is
 * the list.
 */
package com.belteza.animator.ui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ListAction extends MouseAdapter {

    private final JList list;
    private final Action action;

    /* Runs the action on Enter and on a double-click in the list */
    public ListAction(JList list, Action action) {
        this.list = list;
        this.action = action;
        // The default input map only answers while the list has focus; the binding name links this
        // key to the action put in the action map next.
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "listAction");
        list.getActionMap().put("listAction", action);
        list.addMouseListener(this);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Exactly two clicks with the left button; a triple click has a count of 3 and does not
        // run the action.
        if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
            // The list is passed as source because actions such as EditListAction cast it back to
            // a JList.
            action.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, "listAction"));
        }
    }
}
