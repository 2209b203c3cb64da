/*
 * Builds the firmware-update window: the user picks MIDI or DFU mode, MIDI input and output ports
 * and an update file, then presses Update, which passes those choices to the UpdateControlHandler
 * given at construction. The updateMode field is the shared state that decides which handler
 * method the Update button calls, which label the file field shows, and whether the port combo
 * boxes may be enabled. The window also serves as a ProgressIndicator, showing percent complete in
 * a 0 to 100 progress bar. An UpdateTextAppender built with this window is attached to the root
 * logger. The constructor must run initComponents before any widget is touched, because every
 * widget field stays null until then.
 */
package com.fennevio.kaUpdate.main;

import com.fennevio.kaUpdate.midi.MIDIHandler;

import java.io.File;
import java.util.LinkedList;

import javax.sound.midi.MidiUnavailableException;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;

import org.apache.log4j.Logger;

/*
 * Main window for KAUpdate
 */
public class KAUpdateGUI extends javax.swing.JFrame implements ProgressIndicator {
    // members
    MIDIHandler midiHandler;
    /**
     * Created first in the constructor because initComponents builds the port models, and those
     * log errors through this logger.
     */
    Logger logger;
    /**
     * Attached to the root logger, so it stays registered for as long as the logging system holds
     * it.
     */
    UpdateTextAppender updateTextAppender;
    JFileChooser fileChooser;
    /**
     * Receives the user's update requests and the window-close request; this window never runs an
     * update itself.
     */
    UpdateControlHandler uch;
    /**
     * The version string passed to the constructor is appended directly to this text, with nothing
     * added between them.
     */
    String windowTitle = "Kilpatrick Audio - KAUpdate ver.";
    /**
     * Label text for the file row in MIDI mode; setUpdateMode swaps this text and the DFU one.
     */
    String updateFileMIDILabelString = "Update HEX File";
    String updateFileDFULabelString = "Update DFU File";
    /**
     * Starts as MIDI to match the radio button selected in initComponents and the label text set
     * in the constructor.
     */
    UpdateMode updateMode = UpdateMode.MIDI;

    // enums
    public enum UpdateMode {MIDI, DFU}

    /**
     * Creates the main window
     */
    public KAUpdateGUI(UpdateControlHandler uch, MIDIHandler midiHandler, String versionString) {
        // Must come before initComponents, whose port-list builders call logger.error when MIDI is
        // unavailable.
        logger = Logger.getLogger(getClass());
        this.uch = uch;
        this.midiHandler = midiHandler;
        initComponents();
        updateTextAppender = new UpdateTextAppender(this);
        // Added after initComponents, so the widgets built there already exist when the appender
        // is attached.
        Logger.getRootLogger().addAppender(updateTextAppender);
        // Logged after the appender is attached, so this message also reaches the root logger's
        // appenders, including the new one.
        logger.info("KAUpdateGUI started up...");
        fileChooser = new JFileChooser();
        // A fixed 0 to 100 range lets setPercentComplete pass a percentage straight through as the
        // bar value.
        updateProgressBar.setMinimum(0);
        updateProgressBar.setMaximum(100);
        updateProgressBar.setStringPainted(true);
        // Replaces the label text set in initComponents with the MIDI-mode string, matching the
        // default updateMode.
        updateHexFileLabel.setText(updateFileMIDILabelString);
        // Runs after initComponents, so this title replaces the one set there.
        setTitle(windowTitle + versionString);
    }

    /*
     * Send debug string to GUI window
     */
    void debug(String string) {
        // add text to debug window
        updateTextArea.append(string);
        // Moving the caret to the end of the document makes the scroll pane follow the newest
        // text.
        updateTextArea.setCaretPosition(updateTextArea.getDocument().getLength());
    }

    /*
     * Return a model for the MIDI Inputs combo box
     */
    private ComboBoxModel getMIDIInputsComboBoxModel() {
        // A new, independent model is built on each call, so later device changes show up only in
        // models built afterwards.
        DefaultComboBoxModel combo = new DefaultComboBoxModel();
        LinkedList<String> inputs = null;
        try {
            inputs = MIDIHandler.getInputDeviceNames();
        } catch (MidiUnavailableException e) {
            // A MidiUnavailableException is logged and not rethrown, so the caller gets an empty
            // model instead of an error.
            logger.error(e.getMessage());
        }
        // Covers both the failed call and a null return, giving an empty combo box in either case.
        if (inputs == null) {
            return combo;
        }
        for (String input : inputs) {
            combo.addElement(input);
        }
        return combo;
    }

    /*
     * Return a model for the MIDI Outputs combo box
     */
    private ComboBoxModel getMIDIOutputsComboBoxModel() {
        // Same steps as the input builder, but it lists output device names; failure again yields
        // an empty model.
        DefaultComboBoxModel combo = new DefaultComboBoxModel();
        LinkedList<String> outputs = null;
        try {
            outputs = MIDIHandler.getOutputDeviceNames();
        } catch (MidiUnavailableException e) {
            logger.error(e.getMessage());
        }
        if (outputs == null) {
            return combo;
        }
        for (String output : outputs) {
            combo.addElement(output);
        }
        return combo;
    }

    /**
     * Creates every widget, wires each listener to its handler method, and lays out the form with
     * GroupLayout, then packs the window to its preferred size.
     */
    private void initComponents() {

        updateModeButtonGroup = new javax.swing.ButtonGroup();
        midiInLabel = new javax.swing.JLabel();
        midiOutLabel = new javax.swing.JLabel();
        midiInComboBox = new javax.swing.JComboBox();
        midiOutComboBox = new javax.swing.JComboBox();
        updateFilenameTextField = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();
        updateHexFileLabel = new javax.swing.JLabel();
        updateProgressLabel = new javax.swing.JLabel();
        updateProgressBar = new javax.swing.JProgressBar();
        updateButton = new javax.swing.JButton();
        updateTextScrollPane = new javax.swing.JScrollPane();
        updateTextArea = new javax.swing.JTextArea();
        updateMessagesLabel = new javax.swing.JLabel();
        midiUpdateModeButton = new javax.swing.JRadioButton();
        dfuUpdateModeButton = new javax.swing.JRadioButton();
        updateTypeLabel = new javax.swing.JLabel();

        // The window does not close by itself; closing goes only through formWindowClosing, which
        // leaves shutdown to the handler.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Kilpatrick Audio - KAUpdate");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        midiInLabel.setText("MIDI IN Port");

        midiOutLabel.setText("MIDI OUT Port");

        // The port lists are read once here; the combo boxes do not refresh if devices change
        // later.
        midiInComboBox.setModel(getMIDIInputsComboBoxModel());

        midiOutComboBox.setModel(getMIDIOutputsComboBoxModel());

        updateFilenameTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateFilenameTextFieldActionPerformed(evt);
            }
        });

        browseButton.setText("Browse");
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });

        updateHexFileLabel.setText("Update HEX File");

        updateProgressLabel.setText("Update Progress");

        updateButton.setText("Update");
        updateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateButtonActionPerformed(evt);
            }
        });

        updateTextArea.setEditable(false);
        updateTextArea.setColumns(20);
        updateTextArea.setRows(10);
        updateTextArea.setFocusable(false);
        updateTextScrollPane.setViewportView(updateTextArea);

        updateMessagesLabel.setText("Update Messages");

        updateModeButtonGroup.add(midiUpdateModeButton);
        // Selecting this button in the group leaves the DFU button unselected, matching the
        // initial MIDI updateMode.
        midiUpdateModeButton.setSelected(true);
        midiUpdateModeButton.setText("MIDI Update");
        midiUpdateModeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                midiUpdateModeButtonActionPerformed(evt);
            }
        });

        updateModeButtonGroup.add(dfuUpdateModeButton);
        dfuUpdateModeButton.setText("DFU Update");
        dfuUpdateModeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dfuUpdateModeButtonActionPerformed(evt);
            }
        });

        updateTypeLabel.setText("Update Type");

        // Horizontally, one column of labels sits 18 pixels from the controls column, whose fields
        // prefer 370 pixels and can grow; the Browse and Update buttons share a column to their
        // right.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(updateTextScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 558, Short.MAX_VALUE)
                    .addComponent(updateMessagesLabel)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(midiInLabel)
                            .addComponent(midiOutLabel)
                            .addComponent(updateHexFileLabel)
                            .addComponent(updateProgressLabel)
                            .addComponent(updateTypeLabel))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(midiUpdateModeButton)
                                .addGap(18, 18, 18)
                                .addComponent(dfuUpdateModeButton)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(midiInComboBox, 0, 370, Short.MAX_VALUE)
                                    .addComponent(midiOutComboBox, 0, 370, Short.MAX_VALUE)
                                    .addComponent(updateFilenameTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
                                    .addComponent(updateProgressBar, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE))
                                .addGap(18, 18, 18)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                    .addComponent(browseButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(updateButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))))
                .addContainerGap())
        );
        // Vertically, the rows run from mode to ports, then file, then progress; the message area
        // has a fixed height of 187 pixels, and a growable gap above it takes up any extra height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(updateTypeLabel)
                    .addComponent(midiUpdateModeButton)
                    .addComponent(dfuUpdateModeButton))
                .addGap(9, 9, 9)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(midiInLabel)
                    .addComponent(midiInComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(midiOutLabel)
                    .addComponent(midiOutComboBox, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(updateFilenameTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(browseButton)
                            .addComponent(updateHexFileLabel))
                        .addGap(18, 18, 18)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(updateProgressBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(updateProgressLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE)))
                    .addComponent(updateButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 37, Short.MAX_VALUE)
                .addComponent(updateMessagesLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(updateTextScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 187, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the frame to the preferred sizes computed by the layout above.
        pack();
    }

    private void browseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The dialog has no parent frame; Cancel or closing the dialog leaves the current filename
        // unchanged.
        int returnVal = fileChooser.showOpenDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // Goes through setUpdateFilename, so the selection is also logged, and the absolute
            // path is put in the text field.
            setUpdateFilename(file.getAbsolutePath());
        }
    }

    /**
     * The file path is read as typed in the text field, so an edited path is used even when it was
     * never chosen through Browse.
     */
    private void updateButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // start update for the selected mode
        if (updateMode == UpdateMode.MIDI)
            uch.performMIDIUpdate((String) midiInComboBox.getSelectedItem(), (String) midiOutComboBox.getSelectedItem(), updateFilenameTextField.getText());
        // Each enum value matches exactly one of the two tests, so one press starts one update.
        if (updateMode == UpdateMode.DFU)
            uch.performDfuUpdate(updateFilenameTextField.getText());
    }

    private void updateFilenameTextFieldActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void midiUpdateModeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setUpdateMode(UpdateMode.MIDI);
    }

    private void dfuUpdateModeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setUpdateMode(UpdateMode.DFU);
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        // The handler decides whether and how the application exits; this frame is not disposed
        // here.
        uch.closeApplication(); // ask update control handler to close application
    }

    /**
     * Values outside 0 to 100 are clamped by the progress bar's range model, for example 120 shows
     * as 100.
     */
    @Override
    public void setPercentComplete(int completed) {
        updateProgressBar.setValue(completed);
    }

    // sets whether controls are enabled/disabled
    public void setControlsEnabled(boolean enabled) {
        // The filename field stays enabled but not editable when disabled, so its text remains
        // readable.
        browseButton.setEnabled(enabled);
        updateFilenameTextField.setEditable(enabled);
        // In DFU mode the port combo boxes stay disabled even when enabled is true, so re-enabling
        // controls after an update never reactivates them there.
        if (updateMode == UpdateMode.MIDI) {
            midiInComboBox.setEnabled(enabled);
            midiOutComboBox.setEnabled(enabled);
        } else {
            midiInComboBox.setEnabled(false);
            midiOutComboBox.setEnabled(false);
        }
        updateButton.setEnabled(enabled);
        // Both mode buttons are locked with the other controls, so the mode cannot change while
        // controls are disabled.
        dfuUpdateModeButton.setEnabled(enabled);
        midiUpdateModeButton.setEnabled(enabled);
    }

    // sets the update mode of the GUI (MIDI or USB DFU)
    public void setUpdateMode(UpdateMode mode) {
        // Also selects the matching radio button, so calling this method directly keeps the
        // buttons in step with updateMode; a null mode makes the enum switch throw
        // NullPointerException.
        switch (mode) {
            case MIDI:
                logger.debug("MIDI update mode selected");
                updateMode = UpdateMode.MIDI;
                // Enables the port combo boxes whatever the current setControlsEnabled state is.
                midiInComboBox.setEnabled(true);
                midiOutComboBox.setEnabled(true);
                midiUpdateModeButton.setSelected(true);
                updateHexFileLabel.setText(updateFileMIDILabelString);
                break;
            case DFU:
                logger.debug("DFU update mode selected");
                updateMode = UpdateMode.DFU;
                midiInComboBox.setEnabled(false);
                midiOutComboBox.setEnabled(false);
                dfuUpdateModeButton.setSelected(true);
                updateHexFileLabel.setText(updateFileDFULabelString);
                break;
            default:
                break;
        }
    }

    // sets the MIDI in port (by name)
    public void setMidiInPort(String midiInPortName) {
        // Looks for an exact, case-sensitive name match in a freshly built input list and applies
        // that index to the visible combo box, so it relies on both lists having the same order,
        // for example names A and B with the name B selects index 1.
        ComboBoxModel comboBox = getMIDIInputsComboBoxModel();
        for (int i = 0; i < comboBox.getSize(); i++) {
            String portName = (String) comboBox.getElementAt(i);
            logger.debug("port: " + portName);
            if (portName.equals(midiInPortName)) {
                midiInComboBox.setSelectedIndex(i);
                // The first match wins, so if two names are equal the earlier one is selected.
                return;
            }
        }
        // No match, including when MIDI is unavailable and the list is empty, ends in this
        // exception rather than a silent no-op.
        throw new IllegalArgumentException("MIDI IN port not found: " + midiInPortName);
    }

    // sets the MIDI out port (by name)
    public void setMidiOutPort(String midiOutPortName) {
        // Same search over output names, applied to the output combo box; an unknown or null name
        // reaches the exception below.
        ComboBoxModel comboBox = getMIDIOutputsComboBoxModel();
        for (int i = 0; i < comboBox.getSize(); i++) {
            String portName = (String) comboBox.getElementAt(i);
            logger.debug("port: " + portName);
            if (portName.equals(midiOutPortName)) {
                midiOutComboBox.setSelectedIndex(i);
                return;
            }
        }
        throw new IllegalArgumentException("MIDI OUT port not found: " + midiOutPortName);
    }

    // sets the update filename to be used
    public void setUpdateFilename(String filename) {
        // Setting the text does not fire the field's action listener, and nothing here checks
        // whether the file exists.
        updateFilenameTextField.setText(filename);
        // This log line also goes to the root logger's appenders, including the one attached in
        // the constructor.
        logger.info("update file selected: " + filename);
    }

    // GUI variables
    private javax.swing.JButton browseButton;
    /**
     * Together with midiUpdateModeButton, this is in updateModeButtonGroup, so only one of the two
     * can be selected at a time.
     */
    private javax.swing.JRadioButton dfuUpdateModeButton;
    private javax.swing.JScrollPane updateTextScrollPane;
    private javax.swing.JComboBox midiInComboBox;
    private javax.swing.JLabel midiInLabel;
    private javax.swing.JComboBox midiOutComboBox;
    private javax.swing.JLabel midiOutLabel;
    private javax.swing.JRadioButton midiUpdateModeButton;
    private javax.swing.JButton updateButton;
    private javax.swing.JTextField updateFilenameTextField;
    /**
     * Shared by both modes; setUpdateMode changes its text to show which kind of file is expected.
     */
    private javax.swing.JLabel updateHexFileLabel;
    private javax.swing.JLabel updateMessagesLabel;
    private javax.swing.ButtonGroup updateModeButtonGroup;
    /**
     * Its range is set to 0 to 100 in the constructor, after initComponents has created it.
     */
    private javax.swing.JProgressBar updateProgressBar;
    private javax.swing.JLabel updateProgressLabel;
    /**
     * Not editable or focusable; debug is the code here that adds text to it.
     */
    private javax.swing.JTextArea updateTextArea;
    private javax.swing.JLabel updateTypeLabel;
}
