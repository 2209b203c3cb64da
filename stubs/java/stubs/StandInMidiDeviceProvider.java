/*
 * Unlike a Java Sound MidiDevice, whose getReceivers lists the receivers that are currently
 * active, this one always returns an empty list, even while receivers obtained from getReceiver
 * are in use.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

/*
 * STAND-IN for the device, which can't be had here: one MIDI device, "Stand-in device", that
 * both receives and transmits and acts as the device's loader. Each SysEx F0 7D <HEX record> F7
 * is checked and answered with F0 7D 00 F7 (accepted) or F0 7D 01 F7 (rejected). Found by
 * MidiSystem through META-INF/services on the test class path.
 */
public class StandInMidiDeviceProvider extends MidiDeviceProvider {
    static final StandInDevice DEVICE = new StandInDevice();

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {DEVICE.info};
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info != DEVICE.info) {
            throw new IllegalArgumentException("no such device: " + info);
        }
        return DEVICE;
    }

    static class StandInDevice implements MidiDevice {
        final Info info = new Info("Stand-in device", "stand-in", "stand-in for the device", "1.0") {};
        final List<Transmitter> transmitters = new ArrayList<>();
        // data bytes by address
        final TreeMap<Long, Byte> memory = new TreeMap<>();
        long baseAddress;
        boolean open;

        // load one record: false if the device rejects it
        synchronized boolean load(String record) {
            if (!record.matches(":([0-9A-Fa-f]{2}){5,}")) {
                return false;
            }
            byte[] bytes = new byte[(record.length() - 1) / 2];
            int sum = 0;
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(record.substring(1 + 2 * i, 3 + 2 * i), 16);
                sum += bytes[i];
            }
            int length = bytes[0] & 0xFF;
            if (bytes.length != length + 5 || (sum & 0xFF) != 0) {
                return false;
            }
            long address = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
            long value = length == 2 ? ((bytes[4] & 0xFF) << 8) | (bytes[5] & 0xFF) : 0;
            switch (bytes[3]) {
                case 0x00:
                    for (int i = 0; i < length; i++) {
                        memory.put(baseAddress + address + i, bytes[4 + i]);
                    }
                    break;
                case 0x02:
                    baseAddress = value << 4;
                    break;
                case 0x04:
                    baseAddress = value << 16;
                    break;
                case 0x01:
                    if (memory.isEmpty()) {
                        System.out.println("Stand-in device: 0 data bytes");
                    } else {
                        System.out.printf("Stand-in device: %d data bytes, 0x%08X to 0x%08X%n",
                                memory.size(), memory.firstKey(), memory.lastKey());
                    }
                    memory.clear();
                    baseAddress = 0;
                    break;
                default:
                    break;
            }
            return true;
        }

        synchronized void answer(boolean accepted) {
            byte[] answer = {(byte) 0xF0, 0x7D, (byte) (accepted ? 0x00 : 0x01), (byte) 0xF7};
            for (Transmitter transmitter : new ArrayList<>(transmitters)) {
                if (transmitter.getReceiver() != null) {
                    try {
                        transmitter.getReceiver().send(new SysexMessage(answer, answer.length), -1);
                    } catch (InvalidMidiDataException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        public Info getDeviceInfo() {
            return info;
        }

        public synchronized void open() {
            open = true;
        }

        public synchronized void close() {
            open = false;
            transmitters.clear();
        }

        public synchronized boolean isOpen() {
            return open;
        }

        public long getMicrosecondPosition() {
            return -1;
        }

        public int getMaxReceivers() {
            return -1;
        }

        public int getMaxTransmitters() {
            return -1;
        }

        public Receiver getReceiver() {
            return new Receiver() {
                public void send(MidiMessage message, long timeStamp) {
                    byte[] data = message.getMessage();
                    if (message instanceof SysexMessage && data.length > 3 && data[1] == 0x7D) {
                        answer(load(new String(data, 2, data.length - 3)));
                    }
                }

                public void close() {
                }
            };
        }

        public List<Receiver> getReceivers() {
            return new ArrayList<>();
        }

        public synchronized Transmitter getTransmitter() {
            Transmitter transmitter = new Transmitter() {
                Receiver receiver;

                public void setReceiver(Receiver receiver) {
                    this.receiver = receiver;
                }

                public Receiver getReceiver() {
                    return receiver;
                }

                public void close() {
                    synchronized (StandInDevice.this) {
                        transmitters.remove(this);
                    }
                }
            };
            transmitters.add(transmitter);
            return transmitter;
        }

        public synchronized List<Transmitter> getTransmitters() {
            return new ArrayList<>(transmitters);
        }
    }
}
