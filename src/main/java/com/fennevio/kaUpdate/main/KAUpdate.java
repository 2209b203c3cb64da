package com.fennevio.kaUpdate.main;

import com.fennevio.kaUpdate.dfuUpdate.DfuUpdater;
import com.fennevio.kaUpdate.midi.MIDIHandler;

import java.awt.EventQueue;

import org.apache.log4j.Logger;

/*
 * Main class for KAUpdate: starts the window and runs the updates
 */
public class KAUpdate implements UpdateControlHandler {
    static final String VERSION = "1.0";
    Logger logger = Logger.getLogger(getClass());
    MIDIHandler midiHandler;
    KAUpdateGUI gui;
    Thread updateThread;

    // an update that runs on the worker thread
    interface Update {
        void run() throws Exception;
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(() -> new KAUpdate().start(args));
    }

    /*
     * Create and show the window, then apply the command line:
     * -midiin NAME, -midiout NAME, -dfu and the update filename
     */
    void start(String[] args) {
        midiHandler = new MIDIHandler();
        gui = new KAUpdateGUI(this, midiHandler, VERSION);
        gui.setVisible(true);
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-midiin")) {
                    gui.setMidiInPort(args[++i]);
                } else if (args[i].equals("-midiout")) {
                    gui.setMidiOutPort(args[++i]);
                } else if (args[i].equals("-dfu")) {
                    gui.setUpdateMode(KAUpdateGUI.UpdateMode.DFU);
                } else {
                    gui.setUpdateFilename(args[i]);
                }
            }
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage());
        }
    }

    @Override
    public void performMIDIUpdate(String midiInPortName, String midiOutPortName, String updateFilename) {
        runUpdate("MIDI update complete",
                () -> midiHandler.update(midiInPortName, midiOutPortName, updateFilename, gui));
    }

    @Override
    public void performDfuUpdate(String updateFilename) {
        runUpdate("DFU update complete", () -> new DfuUpdater().update(updateFilename, gui));
    }

    // run an update on a worker thread with the controls disabled
    void runUpdate(String completeMessage, Update update) {
        gui.setControlsEnabled(false);
        gui.setPercentComplete(0);
        updateThread = new Thread(() -> {
            try {
                update.run();
                logger.info(completeMessage);
            } catch (Exception e) {
                logger.error(e.getMessage());
            } finally {
                EventQueue.invokeLater(() -> gui.setControlsEnabled(true));
            }
        });
        updateThread.start();
    }

    @Override
    public void closeApplication() {
        if (updateThread != null && updateThread.isAlive()) {
            logger.warn("update in progress, the window stays open");
            return;
        }
        // with the window gone the program ends
        gui.dispose();
    }
}
