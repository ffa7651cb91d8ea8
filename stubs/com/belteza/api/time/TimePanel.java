// Stand-in for the Belteza viewer's TimePanel: a date and time editor that tells its listeners when the user changes it.
package com.belteza.api.time;

import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class TimePanel extends JPanel {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private final TimeZone timeZone;
    private final JSpinner spinner = new JSpinner(new SpinnerDateModel());
    private boolean settingTime = false;

    public TimePanel(String timeZoneId) {
        super(new BorderLayout());
        timeZone = TimeZone.getTimeZone(timeZoneId);
        JSpinner.DateEditor editor = new JSpinner.DateEditor(spinner, "yyyy-MM-dd HH:mm:ss");
        editor.getFormat().setTimeZone(timeZone);
        spinner.setEditor(editor);
        spinner.addChangeListener(e -> {
            if (!settingTime) {
                pcs.firePropertyChange("time", null, getCalendar().getTimeInMillis());
            }
        });
        add(spinner);
    }

    public void addTimeChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime((Date) spinner.getValue());
        return calendar;
    }

    /** Shows a time without telling the listeners. */
    public void setTime(long millis) {
        settingTime = true;
        spinner.setValue(new Date(millis));
        settingTime = false;
    }
}
