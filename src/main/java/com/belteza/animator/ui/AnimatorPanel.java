/*
 * Swing panel for building, editing and playing keyframe animations. It shows a list of
 * animations, a table whose columns are keyframes and whose rows are the animated data objects,
 * per-keyframe camera settings, and a 0 to 100 time slider with transport buttons. Animations come
 * from AnimationManager, whose change callback rebuilds the list; choosing one hands it to
 * AnimationEngine and KeyFrameRenderer and rebuilds the table from its keyframes. The engine
 * reports playback back through propertyChange, which moves the slider, the time label and the
 * table selection. The ignoreEvents flag stops those programmatic updates from being written back
 * into the engine or keyframes, and backupDataObjects saves the shown keyframe's object states
 * before the playhead moves. Animations can be exported to and imported from .a4a JSON files, or
 * imported from plain-text camera paths.
 */
package com.belteza.animator.ui;

import com.belteza.animator.Activator;
import com.belteza.animator.data.Animation;
import com.belteza.animator.data.AnimationEngine;
import com.belteza.animator.data.AnimationManager;
import com.belteza.animator.data.AnimationUndo;
import com.belteza.animator.data.DataFrameBundle;
import com.belteza.animator.data.KeyFrame;
import com.belteza.animator.data.camera.CameraFrame;
import com.belteza.animator.data.camera.CameraSlider;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.ProjectManagerInterface;
import com.belteza.api.data.ToolInterface;
import com.belteza.api.data.management.DBAnimation;
import com.belteza.api.history.HistoryTracker;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.screenshot.ScreenshotSettings;
import com.belteza.api.time.TimePanel;
import com.belteza.api.ui.BeltezaFileChooser;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.windowmode.OrthoTool;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The constructor registers this panel as the engine's animation listener, so propertyChange
 * receives its playback updates. The panel also creates the PathTool toggle and the keyframe
 * render layer.
 */
public class AnimatorPanel extends JPanel implements PropertyChangeListener {

    /**
     * Variables
     */
    private final AnimationManager manager;
    /**
     * Holds the same animations as manager.getAnimations(), in the same order.
     * refreshAnimationList clears and refills it on every manager change instead of patching it.
     */
    private final DefaultListModel<Animation> animationListModel = new DefaultListModel<>();
    /**
     * Column identifiers are the KeyFrame objects themselves. Each row is an array of
     * DataFrameBundle for one data object, with one entry per keyframe. refreshTable empties and
     * rebuilds the model whenever frames, objects or the chosen animation change.
     */
    private final DataTableModel tableModel = new DataTableModel();
    /**
     * Installed as the default renderer for Object cells, so it draws every cell of the keyframe
     * table.
     */
    private final DataCellRenderer cellRenderer = new DataCellRenderer();
    private final BundleContext context;
    /**
     * The only entry of the table's popup menu. Its listener flips the enabled state of the data
     * object in every selected cell.
     */
    private final JMenuItem toggleMenuItem = new JMenuItem(Language.getTranslatedText("Animator", "toggle"));
    private final JPopupMenu menu = new JPopupMenu();
    /**
     * Created with the system default time zone. Times chosen in it are written to the keyframes
     * in the selected table columns.
     */
    private final TimePanel timeEditPanel = new TimePanel(TimeZone.getDefault().getID());
    /**
     * Modal dialog that holds timeEditPanel; setStartButton shows it.
     */
    private final JDialog timeFrame;
    private final AnimationEngine animationEngine;
    private final KeyFrameRenderer frameRenderer;
    /**
     * Offers .a4a files. Saving forces that extension. Opening accepts any file and chooses JSON
     * or text-script parsing by the file's extension.
     */
    private final BeltezaFileChooser scriptChooser = new BeltezaFileChooser(".a4a", AnimatorPanel.class);
    /**
     * Keyframe whose end tick is being dragged on the time slider. It is set on a mouse press over
     * a tick and cleared on release, and drag handling runs only while it is non-null.
     */
    private KeyFrame draggedFrame = null;
    /**
     * The keyframe after draggedFrame. It gives up exactly the time the dragged frame gains, so
     * the total duration and the tick scale stay unchanged during a drag.
     */
    private KeyFrame afterFrame = null;
    /**
     * Slider tick (0 to 100) under the mouse when the drag began. Drag offsets are measured from
     * this tick.
     */
    private int beginTickPress = 0;
    /**
     * Durations of the dragged frame and of afterFrame at press time. Each drag event recomputes
     * from these starting values instead of adding to earlier drag results.
     */
    private double beginTickDuration = 0.0d;
    private double beginAfterTickDuration = 0.0d;

    /**
     * The renderer, tool and engine are created first because later steps use them. initComponents
     * must run before any widget field is touched, since it creates every widget. After that come
     * the icons, table setup, stand-alone visibility, the listeners, an initial refreshTable and
     * the translated texts.
     */
    public AnimatorPanel(BundleContext context) {
        this.context = context;

        // Add our renderer
        frameRenderer = new KeyFrameRenderer(context);
        // Adds the keyframe renderer as a render layer. PathTool.setActive switches whether it
        // draws.
        RenderSettings.addRenderLayer(frameRenderer);

        // Add our tool
        context.registerService(ToolInterface.class, new PathTool(), Api.addMenuComponent(LayoutHelper.MENU_OVERLAYS, false));

        // Engine
        animationEngine = new AnimationEngine(context);

        initComponents();
        // initComponents leaves this button disabled. Import needs no selected animation, unlike
        // export, which the list selection listener enables.
        importScriptButton.setEnabled(true);

        Action edit = new EditListAction();
        new ListAction(animationList, edit);

        // The OrthoTool lookup waits until the application reports startup, when the registered
        // ToolInterface services are enumerated. The listener removes itself first so the lookup
        // runs once.
        Api.addStartupListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Api.removeStartupListener(this);
                try {
                    ServiceReference[] references = context.getAllServiceReferences(ToolInterface.class.getName(), null);
                    for (ServiceReference reference : references) {
                        Object service = context.getService(reference);
                        // A matching service is handed to the engine. Every reference is released
                        // with ungetService after it is inspected, whether or not it matched.
                        if (service instanceof OrthoTool) {
                            animationEngine.setOrthoTool((OrthoTool)service);
                        }
                        context.ungetService(reference);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        // Register panel as animation listener
        animationEngine.addAnimationListener(this);

        /**
         * Our time change and sync panel
         */
        timeFrame = new JDialog((JFrame)getParent(), true);
        // getParent() is still null while the constructor runs, so the dialog gets no owner frame.
        // Because the dialog is modal, setVisible(true) in the setStartButton handler blocks until
        // it is closed.
        timeFrame.setLayout(new BorderLayout());
        timeFrame.add(timeEditPanel);
        timeFrame.pack();
        timeFrame.setAlwaysOnTop(true);
        // Closing disposes the dialog. A later setVisible(true) shows it again with the same
        // timeEditPanel and its last time.
        timeFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        timeFrame.setIconImage((new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/clock.png"))).getImage());
        timeFrame.setModalExclusionType(Dialog.ModalExclusionType.NO_EXCLUDE);

        menu.add(toggleMenuItem);

        // Create our animation manager
        animationList.setModel(animationListModel);
        // Every change the manager reports rebuilds the list model, and then the table, through
        // refreshAnimationList.
        manager = new AnimationManager(context, new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                refreshAnimationList();
            }

        });

        // Set our icons
        aiButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/ai.png")), 16));
        // All toolbar icons are loaded through the bundle class loader and scaled to 16 pixels.
        // Both its own listener and propertyChange later swap playButton's icon between play and
        // pause.
        followButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/route.png")), 16));
        setStartButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/clock.png")), 16));
        startButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/start.png")), 16));
        backwardButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/backward.png")), 16));
        playButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/play.png")), 16));
        loopButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/loop.png")), 16));
        forwardButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/forward.png")), 16));
        endButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/end.png")), 16));
        recordButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/record.png")), 16));
        camButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/animcam.png")), 16));
        cameraButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/camMove.png")), 16));

        addAnimationButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/add.png")), 16));
        removeAnimationButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/remove.png")), 16));
        duplicateAnimationButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/duplicate.png")), 16));

        importScriptButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/animimport.png")), 16));
        exportScriptButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/animexport.png")), 16));

        addFrameButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/add.png")), 16));
        removeFrameButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/remove.png")), 16));
        addObjectButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/add.png")), 16));
        removeObjectButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/remove.png")), 16));

        // Configure table
        animationTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // DefaultTableModel reports Object as every column class, so registering for Object.class
        // sends all cells through DataCellRenderer.
        animationTable.setDefaultRenderer(Object.class, cellRenderer);
        // Cell selection with multiple intervals lets row and column selections combine into a
        // rectangular, possibly sparse cell set. The toggle menu item walks this set, and the
        // spinner handlers read its columns.
        animationTable.setCellSelectionEnabled(true);
        animationTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Replaces the empty model set in initComponents. From here on, only refreshTable drives
        // the columns and rows.
        animationTable.setModel(tableModel);
        // Custom column header. Its mouse-release listener in setupListeners writes the dragged
        // column order back into the animation.
        animationTable.setTableHeader(new ColumnHeader(animationTable));
        animationTable.getTableHeader().setDefaultRenderer(new ColumnHeaderRenderer());

        // A separate row-header table sits beside the main table, and its header fills the
        // upper-left corner so the column headers line up.
        JTable rowTable = new RowHeader(animationTable);
        animationScrollPane.setRowHeaderView(rowTable);
        animationScrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, rowTable.getTableHeader());

        // Editing buttons are hidden in stand-alone mode
        addAnimationButton.setVisible(!Api.isStandAlone());
        addFrameButton.setVisible(!Api.isStandAlone());
        addObjectButton.setVisible(!Api.isStandAlone());
        removeAnimationButton.setVisible(!Api.isStandAlone());
        removeFrameButton.setVisible(!Api.isStandAlone());
        removeObjectButton.setVisible(!Api.isStandAlone());
        recordButton.setVisible(!Api.isStandAlone());

        // setupListeners needs the engine, the manager and the configured table. refreshTable then
        // builds the table from whatever animation the engine currently holds.
        setupListeners();
        refreshTable();
        setupLanguage();
        timeSlider.setCursor(new Cursor(Cursor.HAND_CURSOR));
        aiButton.setVisible(false);
    }

    /**
     * Tooltips and labels come from the Animator translation section. The camera panel title is
     * plain text, and the control panel title replaces the untranslated one set in initComponents.
     */
    private void setupLanguage() {
        addAnimationButton.setToolTipText(Language.getTranslatedText("Animator", "add_animation"));
        removeAnimationButton.setToolTipText(Language.getTranslatedText("Animator", "remove_animation"));
        duplicateAnimationButton.setToolTipText(Language.getTranslatedText("Animator", "duplicate_animation"));
        importScriptButton.setToolTipText(Language.getTranslatedText("Animator", "script_animation"));
        exportScriptButton.setToolTipText(Language.getTranslatedText("Animator", "script_export"));
        addFrameButton.setToolTipText(Language.getTranslatedText("Animator", "add_frame"));
        removeFrameButton.setToolTipText(Language.getTranslatedText("Animator", "remove_frame"));
        addObjectButton.setToolTipText(Language.getTranslatedText("Animator", "add_object"));
        removeObjectButton.setToolTipText(Language.getTranslatedText("Animator", "remove_object"));
        splineLabel.setText(Language.getTranslatedText("Animator", "tension"));
        fovLabel.setText(Language.getTranslatedText("Animator", "fov"));
        orthoCheckBox.setText(Language.getTranslatedText("Animator", "ortho"));
        framePanel.setBorder(new TitledBorder("Camera"));
        controlPanel.setBorder(new TitledBorder(Language.getTranslatedText("Animator", "controls")));
    }

    /* Reset our data table */
    private void refreshTable() {
        // Repaints the slider, then clears both rows and columns so the model is rebuilt from
        // scratch for the engine's current animation. With no animation the table is left empty.
        timeSlider.repaint();

        // Clear our old table
        tableModel.setRowCount(0);
        tableModel.setColumnCount(0);

        Animation animation = animationEngine.getAnimation();
        if(animation != null) {
            List<KeyFrame> frames = animation.getKeyFrames();

            // Set our columns
            for (KeyFrame frame : frames) {
                // Each KeyFrame becomes one column, in keyframe order, with the KeyFrame object as
                // its identifier.
                tableModel.addColumn(frame);
            }

            // Set our rows
            for (int i=0; i<animation.getDataObjects().size(); i++) {
                try {
                    // Rows follow the animation's data-object order. Each cell is looked up by the
                    // object's UUID in that keyframe's map, and it is null when the keyframe has
                    // no entry for that UUID.
                    DataObject masterObject = animation.getDataObjects().get(i);
                    int uuid = masterObject.getUUID();

                    // Build our row
                    DataFrameBundle[] objects = new DataFrameBundle[animation.getKeyFrames().size()];
                    for (int t=0; t<frames.size(); t++) {
                        objects[t] = frames.get(t).getDataObjects().get(uuid);
                    }
                    tableModel.addRow(objects);
                }
                catch(Exception e) {
                    // An object whose row cannot be built is removed from the animation, and i
                    // steps back so the object that shifts into slot i is not skipped. Example:
                    // with objects A, B, C and B failing at i = 1, the list becomes A, C, i
                    // returns to 0, and the next pass handles C at i = 1.
                    animation.getDataObjects().remove(i);
                    i--;
                    System.out.println("Missing Object Reference..");
                }
            }
        }

        // Notifies listeners after the rebuild, including when the table was only cleared.
        tableModel.fireTableDataChanged();
    }

    /**
     * Column selected at the previous selection change. backupDataObjects saves that keyframe's
     * object states before the selection or playhead moves; -1 means there is nothing to save.
     */
    private int previousTableColumn = -1; // Used for data object backup tracking
    private JButton addAnimationButton;
    private JButton addFrameButton;
    private JButton addObjectButton;
    private JButton aiButton;
    private JList animationList;
    private JPanel animationPanel;
    private JScrollPane animationScrollPane;
    private JTable animationTable;
    private JButton backwardButton;
    private JPanel buttonMainPanel;
    private JPanel buttonSubPanel;
    private JButton camButton;
    private JToggleButton cameraButton;
    private JPanel controlPanel;
    private JPanel detailPanel;
    private JButton duplicateAnimationButton;
    private JSpinner durationSpinner;
    private JLabel easingLabel;
    private JSpinner easingSpinner;
    private JButton endButton;
    private JButton exportScriptButton;
    private JToggleButton followButton;
    private JButton forwardButton;
    private JLabel fovLabel;
    private JSpinner fovSpinner;
    private JPanel frameButtonPanel;
    private JPanel framePanel;
    private JButton importScriptButton;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JScrollPane jScrollPane2;
    private JPanel listButtonPanel;
    private JToggleButton loopButton;
    private JPanel objectButtonPanel;
    private JCheckBox orthoCheckBox;
    private JToggleButton playButton;
    private JToggleButton recordButton;
    private JButton removeAnimationButton;
    private JButton removeFrameButton;
    private JButton removeObjectButton;
    private JButton setStartButton;
    private JLabel splineLabel;
    private JSpinner splineSpinner;
    private JSplitPane splitPane;
    private JButton startButton;
    private JLabel timeLabel;
    private JPanel timePanel;
    private JSlider timeSlider;

    /**
     * Runs after each settled row or column selection change. Outside playback it enables the
     * per-frame controls, loads the selected keyframe's settings and moves the playhead to that
     * keyframe's end. During playback it only records the selected column.
     */
    private void tableSelectionChanged() {
        Animation animation = animationEngine.getAnimation();
        if(animation != null) {
            if (!RenderSettings.animating) {
                int row = animationTable.getSelectedRow();
                int column = animationTable.getSelectedColumn();
                removeFrameButton.setEnabled(column != -1);
                removeObjectButton.setEnabled(row > 0);
                durationSpinner.setEnabled(column != 0);
                removeObjectButton.setEnabled(row > 0);
                removeFrameButton.setEnabled(column > 0);
                splineSpinner.setEnabled(column != -1);
                easingSpinner.setEnabled(column != -1);
                camButton.setEnabled(column != -1);
                orthoCheckBox.setEnabled(column != -1);
                fovSpinner.setEnabled(column != -1);
                if (column != -1 && row != -1) {
                    KeyFrame kf = animation.getKeyFrames().get(column);
                    // Show the frame's settings without the spinners copying them onto the other selected frames
                    boolean wasIgnoringEvents = ignoreEvents;
                    ignoreEvents = true;
                    durationSpinner.setValue(kf.getDuration());
                    fovSpinner.setValue(kf.GetCameraFrame().GetFOV());
                    splineSpinner.setValue(kf.GetCameraFrame().GetSpline());
                    easingSpinner.setValue(kf.GetCameraFrame().GetEasing());
                    ignoreEvents = wasIgnoringEvents;
                    // setSelected raises no ActionEvent, so this line needs no guard; the checkbox
                    // handler only reacts to clicks.
                    orthoCheckBox.setSelected(kf.GetCameraFrame().GetOrtho());
                    // The position is the sum of durations up to and including the selected frame.
                    // Example: with durations 1000, 2000 and 500, selecting column 1 gives 3000.
                    long position = 0;
                    for (KeyFrame frame : animation.getKeyFrames()) {
                        position += frame.getDuration();
                        if (frame == kf) {
                            break;
                        }
                    }

                    // Request the editor of each data object in the selected column
                    Map<Integer, DataFrameBundle> columnObjects = animationEngine.getAnimation().getKeyFrames().get(column).getDataObjects();
                    for (DataFrameBundle dfb : columnObjects.values()) {
                        dfb.dataObject.getEditor();
                    }

                    // ignoreEvents is true when propertyChange made this selection in reply to an
                    // engine report, so the engine is not repositioned by its own update.
                    if (!ignoreEvents) {
                        // Forces position to the current keyframe
                        animationEngine.setPosition(position, cameraButton.isSelected());
                    }
                }
            }

            // Recorded even during playback, so the next backup targets the column shown now.
            previousTableColumn = animationTable.getSelectedColumn();
            LayoutHelper.forceRedraw();
        }
    }

    /**
     * Copies the live state of every data object into the DataFrameBundle nodes of the previously
     * selected keyframe, so edits made while that keyframe was shown are kept in it. Nothing is
     * saved during playback, with no previous column, or while the FOV spinner is disabled.
     * tableSelectionChanged and propertyChange tie that spinner to a selected keyframe or to one
     * under the playhead. Callers run this before slider and table presses, navigation, play and
     * record.
     */
    private void backupDataObjects() {
        // Backup our old dataframe bundle save states
        Animation animation = animationEngine.getAnimation();
        if(animation != null && previousTableColumn != -1 && !RenderSettings.animating && fovSpinner.isEnabled()) {

            // Backup current frame
            KeyFrame kf = animation.getKeyFrames().get(previousTableColumn);

            if(kf != null) {
                for (DataFrameBundle dfb : kf.getDataObjects().values()) {
                    dfb.node = dfb.dataObject.toDBNode();
                }
            }
        }
    }

    /**
     * Asks the project manager service to select the object with this UUID, then releases the
     * service reference. propertyChange uses it to follow the object in the selected table row.
     */
    private void selectObjectInTree(int uuid) {
        ServiceReference sr = context.getServiceReference(ProjectManagerInterface.class.getName());
        ((ProjectManagerInterface)context.getService(sr)).selectObject(uuid);
        context.ungetService(sr);
    }

    /**
     * Enables or disables the transport controls and the table together. When disabling for a
     * running playback or recording, the button that started it stays enabled so it can be clicked
     * to stop. Recording also clears the loop toggle, while normal playback keeps loop enabled so
     * it can be switched during play.
     */
    private void enableButtons(boolean state) {
        animationTable.setEnabled(state);
        backwardButton.setEnabled(state);
        startButton.setEnabled(state);
        forwardButton.setEnabled(state);
        endButton.setEnabled(state);
        camButton.setEnabled(state);
        recordButton.setEnabled(state);
        playButton.setEnabled(state);
        loopButton.setEnabled(state);
        if(!state) {
            if(recordButton.isSelected()) {
                recordButton.setEnabled(true);
                loopButton.setSelected(false);
            }
            else if(playButton.isSelected()) {
                playButton.setEnabled(true);
                loopButton.setEnabled(true);
            }
        }
    }

    /**
     * Wires every widget to the engine and the current animation. The slider handlers convert
     * between mouse positions, tick indices (0 to 100) and keyframe durations through
     * CameraSlider.isOnTick, which returns -1 off a tick. The table and spinner handlers act on
     * every selected column of the animation chosen in the list.
     */
    private void setupListeners() {
        CameraSlider camUI = new CameraSlider(timeSlider, animationEngine);
        final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
        final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

        // Shows the path generator as a modal dialog, so getCameraFrames is read only after the
        // dialog closes. A non-empty result creates an animation and adds one keyframe per camera
        // frame to the animation at the end of the manager's list. Each keyframe then gets a copy
        // of its camera frame and a duration of 1000.
        aiButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JDialog myDialog = new JDialog();
                myDialog.setSize(640, 480);
                myDialog.setAlwaysOnTop(true);
                myDialog.setModal(true);
                myDialog.setLocationRelativeTo(aiButton);
                myDialog.setTitle("AI Camera Path Generator");
                AICreatorPanel panel = new AICreatorPanel(myDialog);
                myDialog.add(panel);
                myDialog.setVisible(true);

                List<CameraFrame> frames = panel.getCameraFrames(context);
                if(!frames.isEmpty()) {
                    manager.addAnimation();
                    refreshAnimationList();
                    for (int i=0; i<frames.size(); i++) {
                        manager.getAnimations().getLast().addKeyFrame(0);
                    }

                    for (int i=0; i<frames.size(); i++) {
                        manager.getAnimations().getLast().getKeyFrames().get(i).SetCameraFrame(frames.get(i).GetCopy());
                        manager.getAnimations().getLast().getKeyFrames().get(i).setDuration(1000);
                    }
                }
            }
        });

        // The custom slider UI is installed before the mouse listeners that rely on its tick hit
        // test.
        timeSlider.setUI(camUI);
        timeSlider.setSnapToTicks(true);

        timeSlider.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // Saves the state of the current keyframe before the press can start a scrub or a
                // drag.
                backupDataObjects();

                draggedFrame = null;
                // A keyframe's tick is the rounded percentage of the total duration at its end.
                // Example: durations 1000, 1000 and 2000 (total 4000) give ticks 25, 50 and 100.
                // Pressing tick 50 makes the second frame draggedFrame and the third afterFrame,
                // and the press is marked consumed.
                int tickResult = camUI.isOnTick(e.getX(), e.getY());
                if (tickResult > -1) {
                    Animation animation = animationEngine.getAnimation();
                    double totalDuration = animation.GetAnimationDuration();
                    double currentDuration = 0.0d;
                    for (KeyFrame cf : animation.getKeyFrames()) {
                        currentDuration += cf.getDuration();
                        if(Math.round((currentDuration / totalDuration) * 100) == tickResult) {
                            draggedFrame = cf;
                            afterFrame = animation.getNextKeyFrame(cf);
                            beginTickPress = tickResult;
                            beginTickDuration = cf.getDuration();
                            beginAfterTickDuration = afterFrame.getDuration();
                            e.consume();
                            break;
                        }
                    }
                }
            }

            // Ends any drag; durations already changed by mouseDragged are kept.
            public void mouseReleased(MouseEvent e) {
                draggedFrame = null;
            }
        });

        timeSlider.addMouseMotionListener(new MouseMotionListener() {

            @Override
            public void mouseDragged(MouseEvent e) {
                // Keyframe drag
                if (draggedFrame != null && !ignoreEvents) {
                    int tickResult = camUI.isOnTick(e.getX(), e.getY());
                    Animation animation = null;
                    double totalDuration = 0d;
                    if (tickResult != -1) {
                        animation = animationEngine.getAnimation();
                        totalDuration = animation.GetAnimationDuration();
                        // tickStep is the time one tick stands for, and the change is measured
                        // from the press tick. Example: with a total of 4000, tickStep is 40.
                        // Dragging from 50 to 60 gives timeDiff 400, so the dragged frame goes
                        // from 1000 to 1400 and the next frame from 2000 to 1600, and the total
                        // stays 4000. The dragged frame does not go below one tick's length.
                        double tickStep = totalDuration / 100d;
                        int step = tickResult - beginTickPress;
                        long timeDiff = (long)Math.ceil(tickStep * step);
                        long newDuration = (long)Math.max(tickStep, beginTickDuration + timeDiff);
                        long newAfterDuration = (long)beginAfterTickDuration - timeDiff;

                        // Check for ticks to keep between
                        int dragIndex = 0;
                        for (int i = 0; i < animation.getKeyFrames().size(); i++) {
                            if (animation.getKeyFrames().get(i) == draggedFrame) {
                                dragIndex = i;
                                break;
                            }
                        }

                        // minTick and maxTick are the current ticks of the previous and next
                        // keyframes. For the first keyframe, minTick stays 0. In the example
                        // above, minTick is 25 and maxTick is 100, so tick 60 is accepted.
                        int beforeIndex = dragIndex - 1;
                        int afterIndex = dragIndex + 1;
                        double currentDuration = 0.0d;
                        int minTick = 0;
                        int maxTick = 0;
                        for (int i = 0; i < animation.getKeyFrames().size(); i++) {
                            KeyFrame kf = animation.getKeyFrames().get(i);
                            currentDuration += kf.getDuration();
                            if (i == beforeIndex) {
                                minTick = (int)Math.round(currentDuration / totalDuration * 100d);
                            } else if (i == afterIndex) {
                                maxTick = (int)Math.round(currentDuration / totalDuration * 100d);
                                break;
                            }
                        }

                        // Prevent user from going past another frame
                        if (tickResult > minTick && tickResult < maxTick) {
                            draggedFrame.setDuration(newDuration);
                            afterFrame.setDuration(newAfterDuration);
                            timeSlider.repaint();
                            e.consume();
                        }
                    }
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                // Shows a hand cursor over any keyframe tick, using the same rounding as
                // mousePressed, or anywhere in the top 25 pixels of the slider.
                int tickResult = camUI.isOnTick(e.getX(), e.getY());
                Animation animation = animationEngine.getAnimation();
                if(animation != null) {
                    boolean isOnTick = false;
                    double totalDuration = animation.GetAnimationDuration();
                    double currentDuration = 0.0d;
                    for (KeyFrame cf : animation.getKeyFrames()) {
                        currentDuration += cf.getDuration();
                        if (Math.round((currentDuration / totalDuration) * 100) == tickResult) {
                            isOnTick = true;
                            break;
                        }
                    }
                    timeSlider.setCursor(isOnTick|| e.getY() < 25 ? handCursor : defaultCursor);
                }
            }
        });

        // Used for manual scrubbing
        timeSlider.addChangeListener(new ChangeListener() {
            // Manual scrubbing maps the slider percentage onto the animation. Example: with a
            // total of 4000 and a value of 25, the position is 1000. It is skipped while
            // ignoreEvents is set, because propertyChange moves the slider to follow the engine,
            // and that move must not be sent back as a seek.
            public void stateChanged(ChangeEvent e) {
                if (!ignoreEvents) {
                    Animation animation = animationEngine.getAnimation();
                    long position = (long) (animation.GetAnimationDuration() * (timeSlider.getValue() / 100f));
                    animationEngine.setPosition(position, cameraButton.isSelected());
                    LayoutHelper.forceRedraw();
                }
            }
        });

        // After a header drag, the column view order is read back through each column's model
        // index, and the animation's keyframes are rebuilt in that order. Example: moving the last
        // of three columns to the middle gives model indices 0, 2, 1. refreshTable then rebuilds
        // the columns in the new order. A plain click leaves the order unchanged.
        animationTable.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                if(!RenderSettings.animating) {
                    Animation animation = (Animation) animationList.getSelectedValue();
                    if(animation != null) {
                        List<KeyFrame> frames = animation.getKeyFrames();
                        List<KeyFrame> newFrames = new ArrayList<>();

                        for (int i = 0; i < animationTable.getTableHeader().getColumnModel().getColumnCount(); i++) {
                            newFrames.add(frames.get(animationTable.getTableHeader().getColumnModel().getColumn(i).getModelIndex()));
                        }

                        animation.setKeyFrames(newFrames);
                        refreshTable();
                    }
                }
            }
        });

        // Calls UpdateCameraPosition on the keyframe in the selected column, then redraws.
        camButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Animation animation = (Animation) animationList.getSelectedValue();
                if(animation != null && animationTable.getSelectedColumn() != -1) {
                    animation.getKeyFrames().get(animationTable.getSelectedColumn()).UpdateCameraPosition();
                    LayoutHelper.forceRedraw();
                }
            }
        });


        // The time chosen in the dialog is written to every keyframe in the selected columns.
        timeEditPanel.addTimeChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                int[] columns = animationTable.getSelectedColumns();
                for(int column : columns) {
                    Animation animation = (Animation) animationList.getSelectedValue();
                    if(animation != null) {
                        KeyFrame kf = animation.getKeyFrames().get(column);
                        if(kf != null) {
                            kf.setTime(timeEditPanel.getCalendar().getTimeInMillis());
                        }
                    }
                }
            }
        });

        // Sync
        setStartButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Animation animation = (Animation) animationList.getSelectedValue();
                if(animation != null) {
                    timeFrame.setLocationRelativeTo(setStartButton);
                    timeFrame.setVisible(true);
                }
            }
        });

        /* UI EVENTS */
        durationSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Values set in code by tableSelectionChanged or propertyChange must not be copied
                // onto the selected keyframes, so the handler returns while ignoreEvents is set.
                // The tension, easing and FOV handlers use the same guard.
                if (ignoreEvents) {
                    return;
                }
                int[] columns = animationTable.getSelectedColumns();
                for(int column : columns) {
                    Animation animation = (Animation) animationList.getSelectedValue();
                    KeyFrame kf = animation.getKeyFrames().get(column);

                    if(kf != null) {
                        // The model holds Long values (minimum 10, step 100), and each one is
                        // applied to every selected column's keyframe. The slider is then
                        // repainted so it redraws with the new durations.
                        kf.setDuration((Long) durationSpinner.getValue());
                    }
                }
                timeSlider.repaint();
            }
        });

        splineSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (ignoreEvents) {
                    return;
                }
                int[] columns = animationTable.getSelectedColumns();
                for(int column : columns) {
                    Animation animation = (Animation) animationList.getSelectedValue();
                    KeyFrame kf = animation.getKeyFrames().get(column);

                    if(kf != null) {
                        // The tension, easing and FOV spinner models hold Float values, which are
                        // unboxed here.
                        kf.GetCameraFrame().SetSpline((float)splineSpinner.getValue());
                    }
                }
            }
        });

        easingSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (ignoreEvents) {
                    return;
                }
                int[] columns = animationTable.getSelectedColumns();
                for(int column : columns) {
                    Animation animation = (Animation) animationList.getSelectedValue();
                    KeyFrame kf = animation.getKeyFrames().get(column);

                    if(kf != null) {
                        kf.GetCameraFrame().SetEasing((float)easingSpinner.getValue());
                    }
                }
            }
        });

        fovSpinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (ignoreEvents) {
                    return;
                }
                int[] columns = animationTable.getSelectedColumns();
                for(int column : columns) {
                    Animation animation = (Animation) animationList.getSelectedValue();
                    KeyFrame kf = animation.getKeyFrames().get(column);

                    if(kf != null) {
                        kf.GetCameraFrame().SetFOV((float)fovSpinner.getValue());
                    }
                }
            }
        });

        orthoCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Applies the checkbox state to the camera frame of every selected column's
                // keyframe.
                int[] columns = animationTable.getSelectedColumns();
                for(int column : columns) {
                    Animation animation = (Animation) animationList.getSelectedValue();
                    KeyFrame kf = animation.getKeyFrames().get(column);

                    if(kf != null) {
                        kf.GetCameraFrame().SetOrtho(orthoCheckBox.isSelected());
                    }
                }
            }
        });

        ListSelectionListener lsl = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Adjusting events are dropped, so a mouse drag across cells causes one update
                // after it settles.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                tableSelectionChanged();
            }
        };

        // The listener is added to both the row and the column selection models, since with cell
        // selection either one can change on its own.
        animationTable.getSelectionModel().addListSelectionListener(lsl);
        animationTable.getColumnModel().getSelectionModel().addListSelectionListener(lsl);

        animationTable.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // Saves the current keyframe before the click changes the selection. The popup
                // trigger is tested on both press and release because platforms differ on which of
                // the two carries it.
                backupDataObjects();
                if (!RenderSettings.animating && e.isPopupTrigger()) {
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger() && !RenderSettings.animating) {
                    menu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        toggleMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The loops cover the bounding rectangle of the row and column selections and
                    // act only on cells that are actually selected. The first selected cell sets
                    // the new value, the opposite of its own enabled state, and all other cells
                    // follow. Example: with one enabled and one disabled cell, both end up
                    // disabled.
                    int rowIndexStart = animationTable.getSelectionModel().getMinSelectionIndex();
                    int rowIndexEnd = animationTable.getSelectionModel().getMaxSelectionIndex();
                    int colIndexStart = animationTable.getColumnModel().getSelectionModel().getMinSelectionIndex();
                    int colIndexEnd = animationTable.getColumnModel().getSelectionModel().getMaxSelectionIndex();
                    boolean first = true;
                    boolean value = false;

                    // Change state properly (first must toggle accordingly, all others follow)
                    for (int i = rowIndexStart; i <= rowIndexEnd; i++) {
                        for (int j = colIndexStart; j <= colIndexEnd; j++) {
                            if (animationTable.isCellSelected(i, j)) {
                                DataFrameBundle dfb = (DataFrameBundle)animationTable.getValueAt(i, j);
                                if (first) {
                                    first = false;
                                    value = !dfb.dataObject.isEnabled();
                                }

                                // Restore the cached state before toggling
                                dfb.dataObject.fromDBNode(dfb.node);
                                // Each cell loads its keyframe's saved state into the object,
                                // changes only the enabled flag and saves the result back, so the
                                // other settings stored in that keyframe stay as they were.
                                dfb.dataObject.setEnabled(value);
                                dfb.node = dfb.dataObject.toDBNode(); // Backup new settings
                                dfb.dataObject.updatePropertySheet();
                            }
                        }
                    }

                    // Reload using new settings
                    int selectedColumn = animationTable.getSelectedColumn();
                    // Toggling other columns loaded their states into the objects, so the selected
                    // column's saved states are reloaded to make the live objects match the
                    // keyframe that is shown.
                    for (int i = rowIndexStart; i <= rowIndexEnd; i++) {
                        if (animationTable.isCellSelected(i, selectedColumn)) {
                            DataFrameBundle dfb = (DataFrameBundle) animationTable.getValueAt(i, selectedColumn);
                            dfb.dataObject.fromDBNode(dfb.node);
                        }
                    }

                }
                finally {
                    // Runs even if a cell lookup throws, so the table and the view still refresh.
                    tableModel.fireTableDataChanged();
                    LayoutHelper.forceRedraw();
                }
            }

        });

        animationList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Hands the chosen animation, or null when the selection is cleared, to the engine
                // and the renderer. The controls are then enabled or disabled by whether an
                // animation is selected.
                animationEngine.setAnimation((Animation) animationList.getSelectedValue());
                frameRenderer.setAnimation(animationEngine.getAnimation());
                removeAnimationButton.setEnabled(animationList.getSelectedIndex() != -1);
                duplicateAnimationButton.setEnabled(animationList.getSelectedIndex() != -1);
                exportScriptButton.setEnabled(animationList.getSelectedIndex() != -1);
                addFrameButton.setEnabled(animationList.getSelectedIndex() != -1);
                addObjectButton.setEnabled(animationList.getSelectedIndex() != -1);
                timeSlider.setEnabled(animationList.getSelectedIndex() != -1);

                if(animationList.getSelectedIndex() == -1) {
                    removeObjectButton.setEnabled(false);
                    removeFrameButton.setEnabled(false);
                }
                setStartButton.setEnabled(animationList.getSelectedIndex() != -1);
                startButton.setEnabled(animationList.getSelectedIndex() != -1);
                playButton.setEnabled(animationList.getSelectedIndex() != -1);
                loopButton.setEnabled(animationList.getSelectedIndex() != -1);
                recordButton.setEnabled(animationList.getSelectedIndex() != -1);
                backwardButton.setEnabled(animationList.getSelectedIndex() != -1);
                forwardButton.setEnabled(animationList.getSelectedIndex() != -1);
                startButton.setEnabled(animationList.getSelectedIndex() != -1);
                endButton.setEnabled(animationList.getSelectedIndex() != -1);
                durationSpinner.setEnabled(animationList.getSelectedIndex() != -1);
                camButton.setEnabled(animationList.getSelectedIndex() != -1);
                fovSpinner.setEnabled(animationList.getSelectedIndex() != -1);
                orthoCheckBox.setEnabled(animationList.getSelectedIndex() != -1);

                if (animationList.getSelectedIndex() != -1) {
                    // The time dialog starts at the animation's start time.
                    timeEditPanel.setTime(animationEngine.getAnimation().getStartTime());
                }
                // Rebuilds the table for the newly chosen animation.
                refreshTable();
            }
        });

        followButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Sets a global render flag, not a per-animation setting.
                RenderSettings.followTrack = followButton.isSelected();
            }
        });

        loopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                animationEngine.setLoop(loopButton.isSelected());
            }
        });

        playButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Starting playback saves the current keyframe, locks the other controls and plays
                // without recording. The first argument of play separates play from record, and
                // the second passes the camera toggle.
                if (playButton.isSelected()) {
                    backupDataObjects();
                    enableButtons(false);
                    animationEngine.play(false, cameraButton.isSelected());
                    playButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/pause.png")), 16));
                } else {
                    animationEngine.pause();
                    enableButtons(true);
                    playButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/play.png")), 16));
                }
            }
        });

        recordButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(recordButton.isSelected()) {
                    backupDataObjects();
                    // When forced drawing of all points is on, the user must confirm. Cancelling
                    // untoggles the button and returns before any playback starts.
                    if (ScreenshotSettings.getForceDraw() && JOptionPane.showConfirmDialog(LayoutHelper.getMainFrame(), "Warning!\n\nALL POINTS enabled in screenshot settings.\nThis could severely impact rendering time.", "Continue?", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                        recordButton.setSelected(false);
                        return;
                    }

                    enableButtons(false);
                    // Same engine call as playback, but with true as the first argument.
                    animationEngine.play(true, cameraButton.isSelected());
                }
                else {
                    enableButtons(true);
                    animationEngine.pause();
                }
            }
        });

        addAnimationButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                manager.addAnimation();
                refreshAnimationList();
            }
        });

        removeAnimationButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Every selected animation is removed, then the list is rebuilt once.
                for(Object animation : animationList.getSelectedValuesList()) {
                    manager.removeAnimation((Animation)animation);
                }
                refreshAnimationList();
            }
        });

        duplicateAnimationButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                duplicateCurrentAnimation();
            }
        });

        importScriptButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                importAnimationScript();
            }
        });

        exportScriptButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exportAnimationScript();
            }
        });

        addFrameButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Animation animation = animationEngine.getAnimation();

                if(animation != null) {
                    int currentRow = animationTable.getSelectedRow(); // row
                    int currentColumn = animationTable.getSelectedColumn(); // column
                    // With no selection, the last row and the last column are used.
                    if(currentRow == -1) {
                        currentRow = animationTable.getRowCount()-1;
                    }
                    if(currentColumn == -1) {
                        currentColumn = animationTable.getColumnCount()-1;
                    }

                    // Example: with three keyframes and nothing selected, currentColumn becomes 2.
                    // After the insert, the selection goes to column 3 when the playhead is at the
                    // end, and to column 2 otherwise.
                    animation.addKeyFrame(currentColumn);
                    refreshTable();

                    // Select the first row
                    animationTable.setRowSelectionInterval(0, 0);

                    // When playhead is over the last keyframe, it is inserted after, else, it is inserted before
                    if (animation.GetCurrentPercentage() == 1.0f) {
                        animationTable.changeSelection(currentRow, (currentColumn + 1), false, false);
                        scrollToNewRow(animationTable, currentRow, (currentColumn + 1));
                    } else {
                        animationTable.changeSelection(currentRow, currentColumn, false, false);
                        scrollToNewRow(animationTable, currentRow, currentColumn);
                    }
                }
            }
        });

        removeFrameButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                if(animationTable.getSelectedColumns().length != 0) {
                    int count = 0;
                    int currentRow = animationTable.getSelectedRow();
                    int currentColumn = animationTable.getSelectedColumn();
                    Animation animation = animationEngine.getAnimation();

                    if (animation != null) {
                        // An undo snapshot is recorded before any frame is removed.
                        backupAnimation(animation);

                        // Column 0, the first keyframe, is never removed. Selected columns come in
                        // ascending order and each removal shifts later frames left, so count
                        // offsets the index. Example: selecting columns 1 and 3 removes index 1,
                        // then index 2.
                        for (int i : animationTable.getSelectedColumns()) {
                            if (i != 0) {
                                animation.removeKeyFrame(i - count);
                                count++;
                            }
                        }

                        refreshTable();

                        // Select the first row
                        animationTable.setRowSelectionInterval(0, 0);

                        // Select the column before the removed one
                        animationTable.changeSelection(currentRow, currentColumn - 1, false, false);
                    }
                }
            }
        });

        addObjectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    Animation animation = animationEngine.getAnimation();

                    if (animation != null) {
                        // The first DataObject service with a non-empty selection supplies the
                        // objects; all of them are added and the search stops. Every service
                        // reference is released, whether or not it matched.
                        ServiceReference[] objects = context.getAllServiceReferences(DataObject.class.getName(), null);
                        if (objects != null) {
                            for (ServiceReference reference : objects) {
                                DataObject object = (DataObject) context.getService(reference);
                                if(object.getSelectedObjects() != null && !object.getSelectedObjects().isEmpty()) {
                                    for (DataObject obj : object.getSelectedObjects()) {
                                        animation.addDataObject(obj);
                                    }
                                    context.ungetService(reference);
                                    break;
                                }
                                context.ungetService(reference);
                            }
                        }
                    }
                    refreshTable();
                }
                catch(Exception err) {
                    LogHelper.logError(getClass(), err.getStackTrace());
                    err.printStackTrace();
                }
            }
        });

        removeObjectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                Animation animation = animationEngine.getAnimation();
                if(animation != null) {
                    // Undo snapshot taken before removing rows.
                    backupAnimation(animation);
                    int count=0;
                    for(int i : animationTable.getSelectedRows()) {
                        // Row 0 is never removed, and count offsets later row indices as in
                        // removeFrameButton. Each removed object is also dropped, by its UUID,
                        // from every keyframe's map.
                        if(i != 0) {

                            // Remove from animation
                            int uuid = animation.getDataObjects().get(i-count).getUUID();
                            animation.getDataObjects().remove(i-count);

                            // Remove from keyframes (keyed by object UUID)
                            for (int t=0; t<animation.getKeyFrames().size(); t++) {
                                animation.getKeyFrames().get(t).getDataObjects().remove(uuid);
                            }

                            count++;
                        }
                    }
                }

                refreshTable();
                // Stays disabled until tableSelectionChanged enables it again for a new row
                // selection.
                removeObjectButton.setEnabled(false);
            }
        });

        forwardButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                backupDataObjects();
                // Moves the playhead to the end of the next keyframe. Example: with durations
                // 1000, 2000 and 500 and column 0 selected, the new position is 3000. Nothing
                // happens on the last column or with no selection.
                int column = animationTable.getSelectedColumn();
                if(column != -1 && column != animationTable.getColumnCount() - 1) {
                    column++;
                    Animation animation = animationEngine.getAnimation();
                    long position = 0;
                    for (int i=0; i<=column; i++) {
                        position += animation.getKeyFrames().get(i).getDuration();
                    }
                    animationEngine.setPosition(position, cameraButton.isSelected());
                }
            }
        });

        backwardButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                backupDataObjects();
                // Moves the playhead to the end of the previous keyframe. Example: with column 2
                // selected and the same durations, the position becomes 3000. The first column or
                // no selection does nothing.
                int column = animationTable.getSelectedColumn();
                if(column != -1 && column != 0) {
                    column--;
                    Animation animation = animationEngine.getAnimation();
                    long position = 0;
                    for (int i=0; i<=column; i++) {
                        position += animation.getKeyFrames().get(i).getDuration();
                    }
                    animationEngine.setPosition(position, cameraButton.isSelected());
                }
            }
        });

        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                backupDataObjects();
                // Playback is paused before seeking to the start.
                animationEngine.pause();
                animationEngine.setPosition(0, cameraButton.isSelected());
            }
        });

        endButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                backupDataObjects();
                animationEngine.pause();
                Animation animation = animationEngine.getAnimation();
                if (animation != null) {
                    // Seeks to the total duration, which is the end of the last keyframe.
                    animationEngine.setPosition(animation.GetAnimationDuration(), cameraButton.isSelected());
                }
            }
        });
    }

    /**
     * Deferred with invokeLater so it runs after the selection change and table rebuild have been
     * processed. It scrolls to the table's current selected cell, requesting a viewport-sized
     * rectangle anchored at that cell so the cell moves toward the top-left.
     */
    private void scrollToNewRow(final JTable table, int row, int col) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JViewport viewport = animationScrollPane.getViewport();
                Rectangle cellRectangle = table.getCellRect(table.getSelectedRow(), table.getSelectedColumn(), true);
                Rectangle visibleRectangle = viewport.getVisibleRect();
                table.scrollRectToVisible(new Rectangle(cellRectangle.x, cellRectangle.y, (int)visibleRectangle.getWidth(), (int)visibleRectangle.getHeight()));
            }
        });
    }

    /**
     * Records the animation's current state in the undo history before a destructive edit; a null
     * animation is ignored.
     */
    private void backupAnimation(Animation animation) {
        if(animation != null) {
            AnimationUndo au = new AnimationUndo();
            au.backupAnimation(animation);
            HistoryTracker.addToHistory(au);
        }
    }

    /**
     * Rebuilds the list model in the manager's order, then the table; revalidate lets the panel
     * lay out again.
     */
    private void refreshAnimationList() {
        animationListModel.clear();
        List<Animation> animations = manager.getAnimations();

        int index = 0;
        for(Animation animation : animations) {
            animationListModel.add(index, animation);
            index++;
        }
        refreshTable();
        revalidate();
    }

    /**
     * Writes the engine's current animation as JSON built from animation.save(). A file name
     * without the .a4a ending gets it appended. Write errors are logged and printed, and the
     * writer is flushed and closed in every case.
     */
    private void exportAnimationScript() {
        if(scriptChooser.showSaveDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
            if(scriptChooser.getSelectedFile() != null) {
                File scriptFile = scriptChooser.getSelectedFile();
                if(!scriptFile.getAbsolutePath().toLowerCase().endsWith(".a4a")) {
                    scriptFile = new File(scriptFile.getAbsolutePath() + ".a4a");
                }

                Animation animation = animationEngine.getAnimation();
                try {
                    BufferedWriter bw = new BufferedWriter(new FileWriter(scriptFile));
                    try {
                        bw.write(DBAnimation.toJSON(animation.save()));
                    }
                    finally {
                        bw.flush();
                        bw.close();
                    }
                }
                catch(Exception e) {
                    LogHelper.logError(AnimatorPanel.class, e.getStackTrace());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads an animation from the chosen file and adds it to the manager. An .a4a file is loaded
     * as JSON and named after the file. Any other file is parsed as a text camera path in the
     * units the user picks. Cancelling the unit prompt, or a failed JSON load, adds nothing.
     */
    private void importAnimationScript() {
        if(scriptChooser.showOpenDialog(LayoutHelper.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
            if(scriptChooser.getSelectedFile() != null) {
                File scriptFile = scriptChooser.getSelectedFile();

                Animation animation = new Animation(context);
                if(scriptFile.getAbsolutePath().toLowerCase().endsWith(".a4a")) {
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(scriptFile));
                        StringBuilder sb = new StringBuilder();
                        try {
                            String res = null;
                            while ((res = br.readLine()) != null)
                                sb.append(res);
                        }
                        finally {
                            br.close();
                        }

                        animation.load(DBAnimation.fromJSON(sb.toString()));
                        animation.setName(scriptFile.getName());
                    }
                    catch(Exception e) {
                        LogHelper.logError(AnimatorPanel.class, e.getStackTrace());
                        e.printStackTrace();
                        return;
                    }
                }
                else {
                    // Each factor converts one script unit to metres, and the positions are
                    // multiplied by it. The prompt preselects M.
                    double units = 1.0d;
                    String options[] = {"KM", "M", "CM", "MM", "MILES", "YARDS", "FEET", "SURVEY FEET", "INCHES"};
                    String result = (String) JOptionPane.showInputDialog(LayoutHelper.getMainFrame(), Language.getTranslatedText("Animator", "units") + ":",
                            Language.getTranslatedText("Animator", "script_units"), JOptionPane.QUESTION_MESSAGE,
                            Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/animimport.png")), 32),
                            options, options[1]);

                    if (result != null) {
                        switch (result) {
                            case "KM":
                                units = 1000.0d;
                                break;
                            case "M":
                                units = 1.0d;
                                break;
                            case "CM":
                                units = 0.01d;
                                break;
                            case "MM":
                                units = 0.001d;
                                break;
                            case "MILES":
                                units = 1609.34d;
                                break;
                            case "YARDS":
                                units = 0.9144d;
                                break;
                            case "FEET":
                                units = 0.3048d;
                                break;
                            case "SURVEY FEET":
                                units = 0.3048006096012192d;
                                break;
                            case "INCHES":
                                units = 0.0254d;
                                break;
                        }

                        try {
                            BufferedReader fr = new BufferedReader(new FileReader(scriptFile));
                            try {
                                // The header line supplies the name from its first two tokens and
                                // the frame rate from the third.
                                String line = fr.readLine();
                                StringTokenizer st = new StringTokenizer(line);
                                animation.setName(st.nextToken() + " " + st.nextToken());

                                int fps = new Integer(st.nextToken());

                                int frameCounter = 0;
                                int keyFrameNo = 0;
                                while ((line = fr.readLine()) != null) {
                                    if (frameCounter == 0) {
                                        st = new StringTokenizer(line);
                                        st.nextToken(); // skip first token

                                        // Imported keyframes get tension 0 and positions scaled by
                                        // units.
                                        animation.addKeyFrame(Math.max(keyFrameNo - 1, 0));
                                        KeyFrame kf = animation.getKeyFrames().get(keyFrameNo);
                                        kf.GetCameraFrame().SetSpline(0.0f);
                                        kf.GetCameraFrame().SetCameraPosition(new Vec4(new Double(st.nextToken()) * units, new Double(st.nextToken()) * units, new Double(st.nextToken()) * units));

                                        // Rotation values
                                        if (st.countTokens() == 6) {
                                            // Exactly six remaining tokens mean three rotation
                                            // angles in degrees, then one skipped token and the
                                            // FOV. The camera's up vector is +Y rotated, and its
                                            // target is one unit along rotated -Z from the
                                            // position; the angles are not scaled by units.
                                            Quaternion rotation = Quaternion.fromRotationXYZ(
                                                    Angle.fromDegrees(new Double(st.nextToken())), // X Angle
                                                    Angle.fromDegrees(new Double(st.nextToken())), // Y Angle
                                                    Angle.fromDegrees(new Double(st.nextToken()))); // Z Angle

                                            // Rotate the up vector
                                            Vec4 up = Vec4.UNIT_Y;
                                            up = up.transformBy3(rotation);

                                            // The target is relative to the position in the animation script
                                            Vec4 target = Vec4.UNIT_NEGATIVE_Z;
                                            target = target.transformBy3(rotation);
                                            target = target.add3(kf.GetCameraFrame().GetCameraPosition());

                                            kf.GetCameraFrame().SetCameraTarget(target);
                                            kf.GetCameraFrame().SetCameraUp(up);
                                        }
                                        // Explicit target and up vectors
                                        else {
                                            // Otherwise target and up are read as explicit
                                            // vectors, each scaled by units, followed by the
                                            // skipped token and the FOV.
                                            kf.GetCameraFrame().SetCameraTarget(new Vec4(new Double(st.nextToken()) * units, new Double(st.nextToken()) * units, new Double(st.nextToken()) * units));
                                            kf.GetCameraFrame().SetCameraUp(new Vec4(new Double(st.nextToken()) * units, new Double(st.nextToken()) * units, new Double(st.nextToken()) * units));
                                        }

                                        st.nextToken(); // Skip unused token
                                        // The FOV is the token after the skipped one, stored as a
                                        // float.
                                        kf.GetCameraFrame().SetFOV(new Double(st.nextToken()).floatValue());
                                        keyFrameNo++;
                                    }

                                    frameCounter++;
                                    // frameCounter runs from 0 to fps-1, so a keyframe is taken
                                    // each time it wraps to 0.
                                    if (frameCounter == fps) {
                                        frameCounter = 0;
                                    }
                                }
                            } finally {
                                fr.close();
                            }
                        } catch (Exception e) {
                            LogHelper.logError(AnimatorPanel.class, e.getStackTrace());
                            e.printStackTrace();
                            // A failed text import still adds the animation when some keyframes
                            // were read before the error; with none, it is dropped.
                            if (animation.getKeyFrames().isEmpty()) {
                                return;
                            }
                        }
                    }
                    else {
                        return;
                    }
                }

                // Both formats reach this point once parsing succeeds.
                AnimationManager.addAnimation(animation);
                refreshAnimationList();
            }
        }
    }

    /**
     * Copies the engine's current animation by saving it and loading the result into a new
     * Animation. The copy is named with a _copy suffix and added to the manager.
     */
    private void duplicateCurrentAnimation() {
        Animation masterAnimation = animationEngine.getAnimation();
        if(masterAnimation != null) {
            DBAnimation dbAnimation = masterAnimation.save();

            // Create a copy animation
            Animation copy = new Animation(context);
            copy.load(dbAnimation);
            copy.setName(masterAnimation.getName() + "_copy");
            AnimationManager.addAnimation(copy);
            refreshAnimationList();
        }
    }

    /**
     * Builds the widget tree. The transport controls sit along the bottom. A split pane holds the
     * animation list and its buttons on the left. On the right is the keyframe table, with frame
     * buttons above it, object buttons beside it, and the camera settings and time slider below.
     * Most controls start disabled until an animation is selected.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        controlPanel = new JPanel();
        timePanel = new JPanel();
        buttonMainPanel = new JPanel();
        buttonSubPanel = new JPanel();
        cameraButton = new JToggleButton();
        followButton = new JToggleButton();
        startButton = new JButton();
        backwardButton = new JButton();
        playButton = new JToggleButton();
        loopButton = new JToggleButton();
        forwardButton = new JButton();
        endButton = new JButton();
        recordButton = new JToggleButton();
        splitPane = new JSplitPane();
        animationPanel = new JPanel();
        jScrollPane2 = new JScrollPane();
        animationList = new JList<>();
        listButtonPanel = new JPanel();
        jPanel2 = new JPanel();
        aiButton = new JButton();
        addAnimationButton = new JButton();
        removeAnimationButton = new JButton();
        duplicateAnimationButton = new JButton();
        importScriptButton = new JButton();
        exportScriptButton = new JButton();
        detailPanel = new JPanel();
        animationScrollPane = new JScrollPane();
        animationTable = new JTable();
        frameButtonPanel = new JPanel();
        jPanel5 = new JPanel();
        jPanel3 = new JPanel();
        addFrameButton = new JButton();
        removeFrameButton = new JButton();
        jLabel1 = new JLabel();
        setStartButton = new JButton();
        durationSpinner = new JSpinner();
        objectButtonPanel = new JPanel();
        jPanel4 = new JPanel();
        addObjectButton = new JButton();
        removeObjectButton = new JButton();
        framePanel = new JPanel();
        jPanel7 = new JPanel();
        jPanel1 = new JPanel();
        camButton = new JButton();
        fovLabel = new JLabel();
        fovSpinner = new JSpinner();
        splineLabel = new JLabel();
        splineSpinner = new JSpinner();
        easingLabel = new JLabel();
        easingSpinner = new JSpinner();
        orthoCheckBox = new JCheckBox();
        jPanel6 = new JPanel();
        timeSlider = new JSlider();
        timeLabel = new JLabel();

        setLayout(new BorderLayout());

        controlPanel.setBorder(BorderFactory.createTitledBorder("Controls"));
        controlPanel.setLayout(new BorderLayout());

        timePanel.setLayout(new BorderLayout(5, 5));
        controlPanel.add(timePanel, BorderLayout.WEST);

        buttonMainPanel.setLayout(new BorderLayout());

        buttonSubPanel.setLayout(new GridLayout(1, 8));

        // The camera toggle starts selected; its state is passed to every setPosition and play
        // call.
        cameraButton.setSelected(true);
        buttonSubPanel.add(cameraButton);

        buttonSubPanel.add(followButton);

        startButton.setEnabled(false);
        buttonSubPanel.add(startButton);

        backwardButton.setEnabled(false);
        buttonSubPanel.add(backwardButton);

        playButton.setEnabled(false);
        playButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                playButtonActionPerformed(evt);
            }
        });
        buttonSubPanel.add(playButton);

        loopButton.setEnabled(false);
        loopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loopButtonActionPerformed(evt);
            }
        });
        buttonSubPanel.add(loopButton);

        forwardButton.setEnabled(false);
        buttonSubPanel.add(forwardButton);

        endButton.setEnabled(false);
        buttonSubPanel.add(endButton);

        recordButton.setEnabled(false);
        buttonSubPanel.add(recordButton);

        buttonMainPanel.add(buttonSubPanel, BorderLayout.CENTER);

        controlPanel.add(buttonMainPanel, BorderLayout.CENTER);

        add(controlPanel, BorderLayout.SOUTH);

        // The left pane starts 175 pixels wide.
        splitPane.setDividerLocation(175);

        animationPanel.setLayout(new BorderLayout());

        jScrollPane2.setViewportView(animationList);

        animationPanel.add(jScrollPane2, BorderLayout.CENTER);

        listButtonPanel.setLayout(new BorderLayout());

        jPanel2.setLayout(new GridLayout(1, 6));

        jPanel2.add(aiButton);

        jPanel2.add(addAnimationButton);

        removeAnimationButton.setEnabled(false);
        jPanel2.add(removeAnimationButton);

        duplicateAnimationButton.setEnabled(false);
        jPanel2.add(duplicateAnimationButton);

        importScriptButton.setEnabled(false);
        jPanel2.add(importScriptButton);

        exportScriptButton.setEnabled(false);
        jPanel2.add(exportScriptButton);

        listButtonPanel.add(jPanel2, BorderLayout.WEST);

        animationPanel.add(listButtonPanel, BorderLayout.NORTH);

        splitPane.setLeftComponent(animationPanel);

        detailPanel.setLayout(new BorderLayout());

        animationTable.setModel(new DefaultTableModel(
                new Object [][] {

                },
                new String [] {

                }
        ));
        animationScrollPane.setViewportView(animationTable);

        detailPanel.add(animationScrollPane, BorderLayout.CENTER);

        frameButtonPanel.setLayout(new BorderLayout());

        jPanel5.setLayout(new BorderLayout());

        jPanel3.setLayout(new GridLayout(1, 9));

        addFrameButton.setEnabled(false);
        jPanel3.add(addFrameButton);

        removeFrameButton.setEnabled(false);
        jPanel3.add(removeFrameButton);

        jLabel1.setText("  ");
        jPanel3.add(jLabel1);

        setStartButton.setEnabled(false);
        setStartButton.setMaximumSize(null);
        setStartButton.setMinimumSize(null);
        setStartButton.setPreferredSize(null);
        jPanel3.add(setStartButton);

        // Durations are held as Long, with minimum 10, no maximum and step 100. propertyChange
        // formats durations as milliseconds.
        durationSpinner.setModel(new SpinnerNumberModel(Long.valueOf(10000L), Long.valueOf(10L), null, Long.valueOf(100L)));
        durationSpinner.setMaximumSize(null);
        durationSpinner.setMinimumSize(new Dimension(200, 200));
        durationSpinner.setPreferredSize(new Dimension(100, 20));
        jPanel3.add(durationSpinner);

        jPanel5.add(jPanel3, BorderLayout.WEST);

        frameButtonPanel.add(jPanel5, BorderLayout.WEST);

        detailPanel.add(frameButtonPanel, BorderLayout.NORTH);

        objectButtonPanel.setLayout(new BorderLayout());

        jPanel4.setLayout(new GridLayout(2, 1));

        addObjectButton.setEnabled(false);
        jPanel4.add(addObjectButton);

        removeObjectButton.setEnabled(false);
        jPanel4.add(removeObjectButton);

        objectButtonPanel.add(jPanel4, BorderLayout.NORTH);

        detailPanel.add(objectButtonPanel, BorderLayout.EAST);

        framePanel.setLayout(new BorderLayout(5, 5));

        jPanel7.setLayout(new BorderLayout());
        framePanel.add(jPanel7, BorderLayout.WEST);

        camButton.setEnabled(false);
        camButton.setMaximumSize(null);
        camButton.setMinimumSize(null);
        camButton.setPreferredSize(null);
        jPanel1.add(camButton);

        fovLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        fovLabel.setText("Field Of View");
        fovLabel.setMaximumSize(null);
        fovLabel.setMinimumSize(null);
        fovLabel.setPreferredSize(null);
        jPanel1.add(fovLabel);

        // FOV ranges from 1 to 180 in steps of 1, with a default of 60.
        fovSpinner.setModel(new SpinnerNumberModel(Float.valueOf(60.0f), Float.valueOf(1.0f), Float.valueOf(180.0f), Float.valueOf(1.0f)));
        fovSpinner.setEnabled(false);
        fovSpinner.setMaximumSize(null);
        fovSpinner.setMinimumSize(null);
        fovSpinner.setPreferredSize(null);
        jPanel1.add(fovSpinner);

        splineLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        splineLabel.setText("Tension");
        jPanel1.add(splineLabel);

        // Tension ranges from 0 to 1 in steps of 0.1, with a default of 0.5.
        splineSpinner.setModel(new SpinnerNumberModel(Float.valueOf(0.5f), Float.valueOf(0.0f), Float.valueOf(1.0f), Float.valueOf(0.1f)));
        splineSpinner.setEnabled(false);
        splineSpinner.setMaximumSize(null);
        jPanel1.add(splineSpinner);

        easingLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        easingLabel.setText("Easing");
        jPanel1.add(easingLabel);

        // Easing ranges from 0 to 10 in steps of 1, with a default of 1.
        easingSpinner.setModel(new SpinnerNumberModel(Float.valueOf(1.0f), Float.valueOf(0.0f), Float.valueOf(10.0f), Float.valueOf(1.0f)));
        easingSpinner.setEnabled(false);
        easingSpinner.setMaximumSize(null);
        jPanel1.add(easingSpinner);

        orthoCheckBox.setText("Ortho");
        orthoCheckBox.setEnabled(false);
        orthoCheckBox.setHorizontalAlignment(SwingConstants.CENTER);
        orthoCheckBox.setMaximumSize(null);
        orthoCheckBox.setMinimumSize(null);
        orthoCheckBox.setPreferredSize(null);
        jPanel1.add(orthoCheckBox);

        framePanel.add(jPanel1, BorderLayout.SOUTH);

        jPanel6.setLayout(new BorderLayout(5, 5));

        // The slider keeps JSlider's default range of 0 to 100. With spacing 1, each tick is one
        // percent of the animation, and snapping limits scrubbing to whole percents.
        timeSlider.setMajorTickSpacing(1);
        timeSlider.setPaintTicks(true);
        timeSlider.setSnapToTicks(true);
        timeSlider.setValue(0);
        timeSlider.setEnabled(false);
        jPanel6.add(timeSlider, BorderLayout.CENTER);

        timeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // propertyChange replaces this with the current and total times in
        // minutes:seconds:hundredths.
        timeLabel.setText("00:00:00");
        timeLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        jPanel6.add(timeLabel, BorderLayout.NORTH);

        framePanel.add(jPanel6, BorderLayout.CENTER);

        detailPanel.add(framePanel, BorderLayout.SOUTH);

        splitPane.setRightComponent(detailPanel);

        add(splitPane, BorderLayout.CENTER);
    }//GEN-END:initComponents

    private void playButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_playButtonActionPerformed
    }//GEN-LAST:event_playButtonActionPerformed

    private void loopButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_loopButtonActionPerformed
    }//GEN-LAST:event_loopButtonActionPerformed

    /**
     * Set for the whole of propertyChange so the slider, spinner and selection listeners it
     * triggers do not write back into the engine or the keyframes. The spinner fill in
     * tableSelectionChanged also sets it briefly.
     */
    private boolean ignoreEvents=false;

    /**
     * Engine callback for every playback update. It moves the slider to the current percentage,
     * enables the per-frame controls when that percentage lands on a keyframe tick, and updates
     * the time label. It then either ends playback on play_end or makes the table selection follow
     * the playhead.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        ignoreEvents = true;

        // Move the time slider as the animation runs
        timeSlider.setValue((int)Math.round(animationEngine.getCurrentPercentage() * 100.0d));

        Animation animation = animationEngine.getAnimation();
        if(animation != null) {

            // Enable frame controls when the playhead is on a keyframe
            int timePos = timeSlider.getValue();
            double totalDuration = animation.GetAnimationDuration();
            double currentDuration = 0.0d;
            // The keyframe check is skipped for a zero total duration, where the percentage
            // division has no meaning.
            if (totalDuration > 0) {
                KeyFrame foundFrame = null;
                for (KeyFrame kf : animation.getKeyFrames()) {
                    currentDuration += kf.getDuration();
                    int percentage = (int) Math.round((currentDuration / totalDuration) * 100);
                    if (percentage == timePos) {
                        foundFrame = kf;
                        break;
                    }
                }
                removeFrameButton.setEnabled(foundFrame != null && foundFrame != animation.getKeyFrames().get(0));
                addFrameButton.setEnabled(foundFrame == null || foundFrame == animation.getKeyFrames().getLast());
                fovSpinner.setEnabled(foundFrame != null);
                splineSpinner.setEnabled(foundFrame != null);
                easingSpinner.setEnabled(foundFrame != null);
                orthoCheckBox.setEnabled(foundFrame != null);
                camButton.setEnabled(foundFrame != null);
            }

            // Update time text
            currentDuration = totalDuration*animation.GetCurrentPercentage();
            long milliseconds = (long)currentDuration;
            // Each time is split into minutes, seconds and hundredths. Example: 83456 gives milli
            // 45, seconds 23 and minutes 1, shown as 01:23:45. Minutes wrap at 60.
            int milli = (int)(milliseconds % 1000) / 10;
            int seconds = (int)(milliseconds / 1000) % 60;
            int minutes = (int)((milliseconds / (1000*60)) % 60);
            String sta = String.format("%02d", minutes) + ":" + String.format("%02d", seconds) + ":" + String.format("%02d", milli);

            milliseconds = (long)totalDuration;
            milli = (int)(milliseconds % 1000) / 10;
            seconds = (int)(milliseconds / 1000) % 60;
            minutes = (int)((milliseconds / (1000*60)) % 60);
            String stb = String.format("%02d", minutes) + ":" + String.format("%02d", seconds) + ":" + String.format("%02d", milli);

            timeLabel.setText(sta + " / " + stb);
        }

        // Animation complete
        if(evt.getPropertyName().compareTo("play_end") == 0) {
            // play_end re-enables the controls, untoggles play and record and restores the play
            // icon.
            enableButtons(true);
            playButton.setSelected(false);
            recordButton.setSelected(false);
            playButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/play.png")), 16));
        }

        // Animation change
        else {
            // Other events carry the engine position as a Long in their new value. column counts
            // the keyframes that end before that position. Example: with durations 1000, 2000 and
            // 500 and position 1500, only the first ends earlier, so column is 1. After the loop,
            // position equals the total duration.
            long reportedPosition = (long)evt.getNewValue();
            long position = 0;
            int column = 0;
            int currentColumn = animationTable.getSelectedColumn();
            int row = animationTable.getSelectedRow(); //row

            for(KeyFrame frame : animation.getKeyFrames()) {
                position += frame.getDuration();
                if(position < reportedPosition) {
                    column++;
                }
            }

            // At or past the end without looping, the play and record toggles are reset. Otherwise
            // the table selection follows the playhead, but only when a row is selected.
            if(reportedPosition >= position && !loopButton.isSelected()) {
                playButton.setSelected(false);
                recordButton.setSelected(false);
                playButton.setIcon(Api.resizeIcon(new ImageIcon(AnimatorPanel.class.getClassLoader().getResource("icons/play.png")), 16));
            }
            else {
                // Update the selection in the table
                if(column != currentColumn && row >= 0) {

                    // Select the first row
                    animationTable.setRowSelectionInterval(0, 0);
                    // This selection change reaches tableSelectionChanged while ignoreEvents is
                    // set, so it does not seek the engine back. The object in the selected row is
                    // then selected in the project tree.
                    animationTable.changeSelection(row, column, false, false);

                    // Set the current animation state and object as focused
                    DataObject dobj = animation.getDataObjects().get(row);
                    selectObjectInTree(dobj.getUUID());
                }
            }
        }

        // Cleared last so only events raised inside this method are suppressed.
        ignoreEvents=false;
    }


    /**
     * Toggle tool that the constructor registers in the overlays menu. Its active state is simply
     * whether the keyframe renderer is enabled.
     */
    private class PathTool implements ToolInterface {

        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

        @Override
        public void setActive(boolean active) {
            // Render on demand
            frameRenderer.setEnabled(active);
            // Listeners get an active event whose old value is the opposite of the new one, so the
            // event fires on every call.
            pcs.firePropertyChange("active", !active, active);
        }

        @Override
        public boolean isToggle() {
            return true;
        }

        @Override
        public Icon getIcon() {
            // Loaded through Activator's class loader and not scaled; a new icon object is created
            // on every call.
            return new ImageIcon(Activator.class.getClassLoader().getResource("icons/animate.png"));
        }

        @Override
        public String getToolName() {
            return Language.getTranslatedText("Animator", "animator");
        }

        @Override
        public String getEnglishToolName() {
            return Language.getTranslatedText("Animator", "animator", Locale.ENGLISH);
        }

        @Override
        public boolean isExclusive() {
            return false;
        }

        @Override
        public boolean getActive() {
            return frameRenderer.isEnabled();
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            pcs.addPropertyChangeListener(listener);
        }

        @Override
        public String getLicense() {
            return "";
        }

        @Override
        public List<ToolInterface> getSubTools() {
            // There are no sub-tools; a fresh empty list is returned on each call.
            return new ArrayList<>();
        }
    }
}
