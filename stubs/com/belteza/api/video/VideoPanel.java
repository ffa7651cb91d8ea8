// Stand-in for the Belteza viewer's VideoPanel: the recording settings form, with OK and Cancel.
package com.belteza.api.video;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class VideoPanel extends JPanel {

    private final JSpinner fps = new JSpinner(new SpinnerNumberModel(VideoSettings.fps, 1, 120, 1));
    private final JSpinner duration = new JSpinner(new SpinnerNumberModel(VideoSettings.duration, 0.0, 3600.0, 1.0));
    private final JSpinner speed = new JSpinner(new SpinnerNumberModel(VideoSettings.speed, 0.0, 10000.0, 1.0));
    private final JComboBox<String> format = new JComboBox<>(new String[] {"MP4 video", "Image sequence"});
    private final JSpinner fov = new JSpinner(new SpinnerNumberModel(VideoSettings.fov, 0.0, 179.0, 1.0));
    private final JSpinner heading = new JSpinner(new SpinnerNumberModel(VideoSettings.heading, -180.0, 180.0, 1.0));
    private final JSpinner pitch = new JSpinner(new SpinnerNumberModel(VideoSettings.pitch, -90.0, 90.0, 1.0));
    private final JButton okButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");

    public VideoPanel() {
        super(new BorderLayout(5, 5));
        JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
        form.add(new JLabel("Frames per second"));
        form.add(fps);
        form.add(new JLabel("Duration (s, 0 = as animated)"));
        form.add(duration);
        form.add(new JLabel("Speed (m/s, 0 = as animated)"));
        form.add(speed);
        form.add(new JLabel("Format"));
        form.add(format);
        form.add(new JLabel("Field of view (0 = as animated)"));
        form.add(fov);
        form.add(new JLabel("Heading"));
        form.add(heading);
        form.add(new JLabel("Pitch"));
        form.add(pitch);
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);
        add(form, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /** Each call replaces the listeners of the previous one. */
    public void setup(ActionListener ok, ActionListener cancel) {
        for (ActionListener old : okButton.getActionListeners()) {
            okButton.removeActionListener(old);
        }
        for (ActionListener old : cancelButton.getActionListeners()) {
            cancelButton.removeActionListener(old);
        }
        okButton.addActionListener(ok);
        cancelButton.addActionListener(cancel);
    }

    /** Copies the form into VideoSettings. */
    public void getVideoSettings() {
        VideoSettings.fps = (Integer) fps.getValue();
        VideoSettings.duration = (Double) duration.getValue();
        VideoSettings.speed = (Double) speed.getValue();
        VideoSettings.format = format.getSelectedIndex();
        VideoSettings.fov = (Double) fov.getValue();
        VideoSettings.heading = (Double) heading.getValue();
        VideoSettings.pitch = (Double) pitch.getValue();
    }
}
