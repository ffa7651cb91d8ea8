/*
 * Renames an animation in place by laying one shared text field over the selected row of the list
 * that fired the action. Enter writes the field's text into the animation caught when editing
 * began. Escape or a focus loss closes the field without writing. Both paths end in stopEditing,
 * which takes the field off the list and gives the list focus again.
 */
package com.belteza.animator.ui;

import com.belteza.animator.data.Animation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class EditListAction extends AbstractAction {

    /**
     * Created once and reused for every edit, so only one edit can be open at a time.
     */
    private final JTextField editField = new JTextField();
    /**
     * Set by each actionPerformed; stopEditing relies on it still pointing at the list that holds
     * the field.
     */
    private JList list;
    private Animation animation;

    public EditListAction() {
        // Enter keeps the new name
        editField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Writes into the animation caught when editing started, not the one selected now,
                // so a selection change during the edit cannot redirect the rename.
                animation.setName(editField.getText());
                stopEditing();
            }
        });

        // Escape, or leaving the field, drops the edit
        editField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        editField.getActionMap().put("cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopEditing();
            }
        });
        editField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                stopEditing();
            }
        });
    }

    /* Edits the selected animation's name in a text field over its cell */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The event source must be a JList, otherwise the cast throws; ListAction fires its events
        // with the list as source.
        list = (JList) e.getSource();
        int row = list.getSelectedIndex();
        // With no row selected (index -1) nothing is opened.
        if (row != -1) {
            animation = (Animation) list.getModel().getElementAt(row);
            editField.setText(animation.getName());
            editField.selectAll();
            // Puts the field exactly over the row's cell; the list has no layout for it, so these
            // bounds are its only placement.
            editField.setBounds(list.getCellBounds(row, row));
            list.add(editField);
            // The list must lay out again before the newly added child shows and can take focus.
            list.revalidate();
            editField.requestFocusInWindow();
        }
    }

    private void stopEditing() {
        // Only acts while the field is still on a parent, so a second call does nothing, such as a
        // focus loss coming after Enter or Escape has already closed it.
        if (editField.getParent() != null) {
            list.remove(editField);
            list.repaint();
            list.requestFocusInWindow();
        }
    }
}
