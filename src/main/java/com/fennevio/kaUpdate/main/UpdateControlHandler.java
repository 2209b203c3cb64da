package com.fennevio.kaUpdate.main;

/*
 * Interface for the GUI to start updates and close the application
 */
public interface UpdateControlHandler {
    /**
     * Port names come straight from the GUI combo boxes and may be null.
     */
    public void performMIDIUpdate(String midiInPortName, String midiOutPortName, String updateFilename);
    public void performDfuUpdate(String updateFilename);
    public void closeApplication();
}
