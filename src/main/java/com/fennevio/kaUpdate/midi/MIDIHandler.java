/*
 * Lists the MIDI ports and performs the MIDI update. readHexFile turns the file into numbered
 * records, getDevice resolves both port names, and update sends each record as one SysEx message.
 * Answers come back through a receiver callback on the MIDI IN port and reach the sending loop
 * through a blocking queue. Only one record is in flight at a time: progress advances only after
 * an acceptance, and a missing or different answer aborts the whole update with an IOException
 * naming the file line.
 */
package com.fennevio.kaUpdate.midi;

import com.fennevio.kaUpdate.main.ProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.SysexMessage;

import org.apache.log4j.Logger;

/*
 * Lists the MIDI ports and sends a HEX file to the device as SysEx
 */
public class MIDIHandler {
    // SysEx frame: F0, the non-commercial ID 7D, the data, F7
    static final byte SYSEX_ID = 0x7D;
    /**
     * F0 7D 00 F7 is the only acceptance, compared byte for byte, so any other SysEx reply counts
     * as a rejection.
     */
    static final byte[] ACCEPTED = {(byte) 0xF0, SYSEX_ID, 0x00, (byte) 0xF7};
    /**
     * The wait applies to each record, so a silent device fails 3 s after the first record is
     * sent.
     */
    static final int ANSWER_TIMEOUT_SECONDS = 3;
    Logger logger = Logger.getLogger(getClass());

    // get the names of the MIDI IN ports
    public static LinkedList<String> getInputDeviceNames() throws MidiUnavailableException {
        return getDeviceNames(true);
    }

    // get the names of the MIDI OUT ports
    public static LinkedList<String> getOutputDeviceNames() throws MidiUnavailableException {
        return getDeviceNames(false);
    }

    private static LinkedList<String> getDeviceNames(boolean input) throws MidiUnavailableException {
        LinkedList<String> names = new LinkedList<String>();
        for (MidiDevice device : getDevices(input)) {
            names.add(device.getDeviceInfo().getName());
        }
        return names;
    }

    // ports that transmit (MIDI IN) or receive (MIDI OUT); the software synth and sequencer are no ports
    private static LinkedList<MidiDevice> getDevices(boolean input) throws MidiUnavailableException {
        LinkedList<MidiDevice> devices = new LinkedList<MidiDevice>();
        for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo()) {
            MidiDevice device = MidiSystem.getMidiDevice(info);
            // Java Sound also lists the software synthesizer and sequencer as devices; skipping
            // them keeps them out of both port lists.
            if (device instanceof Synthesizer || device instanceof Sequencer) {
                continue;
            }
            // A count of -1 means unlimited and 0 means none, so only 0 excludes a device. A
            // device that both sends and receives appears in both lists.
            if ((input ? device.getMaxTransmitters() : device.getMaxReceivers()) != 0) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * The match is on the exact name Java Sound reports. A null name matches nothing and gives a
     * message ending in "null". With duplicate names, the first device listed wins.
     */
    private static MidiDevice getDevice(String name, boolean input) throws MidiUnavailableException {
        for (MidiDevice device : getDevices(input)) {
            if (device.getDeviceInfo().getName().equals(name)) {
                return device;
            }
        }
        throw new MidiUnavailableException((input ? "MIDI IN" : "MIDI OUT") + " port not found: " + name);
    }

    /*
     * Send each record of the HEX file and wait for the device to accept it
     */
    public void update(String midiInPortName, String midiOutPortName, String updateFilename,
            ProgressIndicator progress) throws IOException, MidiUnavailableException,
            InvalidMidiDataException, InterruptedException {
        // The file is read and checked before any port is looked up or opened, so a bad file fails
        // without touching the device.
        Map<Integer, String> records = readHexFile(updateFilename);
        MidiDevice out = getDevice(midiOutPortName, false);
        MidiDevice in = getDevice(midiInPortName, true);
        // Every incoming SysEx message is queued in arrival order, and the loop takes one per
        // record sent.
        BlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
        try {
            out.open();
            in.open();
            // The receiver is attached before the first send, so it is in place when the first
            // answer arrives.
            in.getTransmitter().setReceiver(new Receiver() {
                public void send(MidiMessage message, long timeStamp) {
                    if (message instanceof SysexMessage) {
                        // getMessage includes the F0 status byte, matching the layout of ACCEPTED.
                        answers.add(message.getMessage());
                    }
                }

                public void close() {
                }
            });
            Receiver receiver = out.getReceiver();
            logger.info("sending " + records.size() + " records to " + midiOutPortName);
            int accepted = 0;
            for (Map.Entry<Integer, String> record : records.entrySet()) {
                byte[] ascii = record.getValue().getBytes("US-ASCII");
                // The frame holds the ASCII record plus F0, the ID and F7: ":00000001FF" (11
                // chars) becomes 14 bytes.
                byte[] data = new byte[ascii.length + 3];
                data[0] = (byte) 0xF0;
                data[1] = SYSEX_ID;
                System.arraycopy(ascii, 0, data, 2, ascii.length);
                data[data.length - 1] = (byte) 0xF7;
                // A timestamp of -1 asks Java Sound to send at once, without timestamping.
                receiver.send(new SysexMessage(data, data.length), -1);
                byte[] answer = answers.poll(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (answer == null) {
                    throw new IOException("no answer from the device to line " + record.getKey());
                }
                // The answer is checked before counting, so a rejected first record leaves
                // progress at 0.
                if (!Arrays.equals(answer, ACCEPTED)) {
                    throw new IOException("the device rejected line " + record.getKey());
                }
                accepted++;
                // Multiplying before dividing keeps integer precision: with 3 records, progress
                // goes 33, 66, 100, reaching exactly 100 on the last one.
                progress.setPercentComplete(accepted * 100 / records.size());
            }
        } finally {
            // Both ports are closed on success and on every failure inside the try.
            out.close();
            in.close();
        }
    }

    // read and check the HEX file: its records by line number
    private Map<Integer, String> readHexFile(String updateFilename) throws IOException {
        if (updateFilename.isEmpty()) {
            throw new IOException("no update file selected");
        }
        File file = new File(updateFilename);
        if (!file.isFile()) {
            throw new IOException("update file not found: " + updateFilename);
        }
        Map<Integer, String> records = new LinkedHashMap<Integer, String>();
        // Files.readAllLines decodes as UTF-8; bytes that are not valid UTF-8 raise an
        // IOException.
        List<String> lines = Files.readAllLines(file.toPath());
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty()) {
                continue;
            }
            // Only the shape is checked: a colon followed by whole hex byte pairs. ":0" fails on
            // its odd digit count, and a lone ":" fails too. Length and checksum are left to the
            // device.
            if (!line.matches(":([0-9A-Fa-f]{2})+")) {
                throw new IOException("line " + (i + 1) + " is no Intel HEX record");
            }
            // Keys are 1-based file line numbers that still count blank lines, so messages point
            // at the real line. LinkedHashMap keeps file order for sending.
            records.put(i + 1, line);
        }
        return records;
    }
}
