/*
 * Drives KAUpdate end to end. Each test calls start on the Swing event thread, as main does, then
 * triggers an update by clicking a button or by calling performMIDIUpdate or performDfuUpdate
 * directly. Before reading the window's message area, progress bar and Update button, it waits for
 * the worker thread and for the queued Swing tasks. MIDI tests use the device named in PORT for
 * both directions, and DFU tests run the dfu-util process.
 */
package com.fennevio.kaUpdate.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * Runs KAUpdate as its main does, in a real window, with the stand-in device
 */
public class KAUpdateTest {
    /**
     * This must equal the name the MIDI device reports, or getDevice throws "port not found".
     */
    static final String PORT = "Stand-in device";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets its own KAUpdate
     * and window.
     */
    KAUpdate kaUpdate = new KAUpdate();

    @After
    public void closeWindow() throws Exception {
        // The window is disposed on the event thread. Clearing the root logger's appenders keeps a
        // later test's log lines out of this test's message area.
        SwingUtilities.invokeAndWait(() -> kaUpdate.gui.dispose());
        Logger.getRootLogger().removeAllAppenders();
    }

    void start(String... args) throws Exception {
        SwingUtilities.invokeAndWait(() -> kaUpdate.start(args));
    }

    // run an action on the Swing event thread and wait for the update it starts
    void update(Runnable action) throws Exception {
        // runUpdate sets updateThread synchronously on the event thread, so once invokeAndWait
        // returns, waitForUpdate sees the new thread.
        SwingUtilities.invokeAndWait(action);
        waitForUpdate();
    }

    void click(String text) throws Exception {
        update(() -> find(kaUpdate.gui, AbstractButton.class, text).doClick());
    }

    void waitForUpdate() throws Exception {
        // updateThread stays null until the first update, and joining a thread that has already
        // finished returns at once.
        if (kaUpdate.updateThread != null) {
            kaUpdate.updateThread.join();
        }
        // let the queued log lines and control changes run
        SwingUtilities.invokeAndWait(() -> {});
    }

    String messages() {
        return find(kaUpdate.gui, JTextArea.class, null).getText();
    }

    int progress() {
        return find(kaUpdate.gui, JProgressBar.class, null).getValue();
    }

    boolean updateEnabled() {
        return find(kaUpdate.gui, AbstractButton.class, "Update").isEnabled();
    }

    String file(String content) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), content);
        return file.getPath();
    }

    /**
     * This is a depth-first search that returns the first match, or null.
     */
    static <T> T find(Container container, Class<T> type, String text) {
        for (Component component : container.getComponents()) {
            // A non-null text is cast to AbstractButton, so text may only be given together with a
            // button type.
            if (type.isInstance(component)
                    && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void startAppliesCommandLineAndKeepsWindowOnMissingPort() throws Exception {
        // -midiin comes last because its failure ends the argument loop in start; the earlier
        // options have already been applied by then.
        start("-dfu", "fw.dfu", "-midiin", "missing port");
        waitForUpdate();
        assertEquals("Kilpatrick Audio - KAUpdate ver." + KAUpdate.VERSION, kaUpdate.gui.getTitle());
        assertTrue(messages().contains("KAUpdateGUI started up..."));
        assertTrue(messages().contains("update file selected: fw.dfu"));
        assertTrue(find(kaUpdate.gui, AbstractButton.class, "DFU Update").isSelected());
        assertTrue(messages().contains("ERROR MIDI IN port not found: missing port"));
        assertTrue(kaUpdate.gui.isDisplayable());
    }

    @Test
    public void closeKeepsWindowWhileUpdateRuns() throws Exception {
        start();
        WindowEvent closing = new WindowEvent(kaUpdate.gui, WindowEvent.WINDOW_CLOSING);
        // A sleeping thread in updateThread makes isAlive true without running any update.
        kaUpdate.updateThread = new Thread(() -> {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
            }
        });
        kaUpdate.updateThread.start();
        // The closing event is expected to reach closeApplication, which returns early while the
        // thread is alive.
        SwingUtilities.invokeAndWait(() -> kaUpdate.gui.dispatchEvent(closing));
        assertTrue(kaUpdate.gui.isDisplayable());
        // The interrupt ends the sleep. join then makes isAlive false, so the second close
        // disposes the window.
        kaUpdate.updateThread.interrupt();
        kaUpdate.updateThread.join();
        SwingUtilities.invokeAndWait(() -> kaUpdate.gui.dispatchEvent(closing));
        assertFalse(kaUpdate.gui.isDisplayable());
    }

    @Test
    public void midiUpdateSendsEveryRecord() throws Exception {
        // Each record's bytes sum to 0 mod 256, for example 04+00+00+00+01+02+03+04 = 0x0E and
        // 0x0E + 0xF2 = 0x100, so the device accepts all three.
        String hex = file(":0400000001020304F2\n:02001000AABB89\n:00000001FF\n");
        start("-midiin", PORT, "-midiout", PORT, hex);
        click("Update");
        // With 3 records, progress goes 33, 66, then 100.
        assertEquals(100, progress());
        assertTrue(messages().contains("INFO  MIDI update complete"));
        assertTrue(updateEnabled());
    }

    @Test
    public void midiUpdateStopsAtLineThatIsNoRecord() throws Exception {
        start();
        String hex = file("\n:00000001FF\nnot a record\n");
        update(() -> kaUpdate.performMIDIUpdate(PORT, PORT, hex));
        assertTrue(messages().contains("ERROR line 3 is no Intel HEX record"));
    }

    @Test
    public void midiUpdateStopsWhenDeviceRejectsRecord() throws Exception {
        start();
        // The checksum F3 is one more than the F2 used above, so the sum is 1 mod 256 and the
        // device rejects the record.
        String hex = file(":0400000001020304F3\n:00000001FF\n");
        update(() -> kaUpdate.performMIDIUpdate(PORT, PORT, hex));
        assertTrue(messages().contains("ERROR the device rejected line 1"));
        // The rejection comes before any record is counted, so progress stays at the 0 set by
        // runUpdate.
        assertEquals(0, progress());
    }

    @Test
    public void midiUpdateWithoutPortFailsAndEnablesControls() throws Exception {
        start();
        String hex = file(":00000001FF\n");
        // The file is valid, so the failure comes from getDevice, and runUpdate's finally block
        // still re-enables the controls.
        update(() -> kaUpdate.performMIDIUpdate(null, PORT, hex));
        assertTrue(messages().contains("ERROR MIDI IN port not found: null"));
        assertTrue(updateEnabled());
    }

    @Test
    public void dfuUpdateFlashesFile() throws Exception {
        File dfu = folder.newFile("fw.dfu");
        // The file is 3000 zero bytes followed by a fixed 16-byte trailer appended in a second
        // write.
        Files.write(dfu.toPath(), new byte[3000]);
        Files.write(dfu.toPath(), new byte[] {0, 1, 0, 1, 0, 1, 0x1A, 1, 'U', 'F', 'D', 16, 0, 0, 0, 0},
                java.nio.file.StandardOpenOption.APPEND);
        start(dfu.getPath());
        // With DFU mode selected, the Update click is expected to take the DFU path.
        click("DFU Update");
        click("Update");
        assertEquals(100, progress());
        // Output lines from dfu-util without a percent sign reach the log as INFO lines.
        assertTrue(messages().contains("INFO  Download done."));
        assertTrue(messages().contains("INFO  DFU update complete"));
    }

    @Test
    public void dfuUpdateOfMissingFileFails() throws Exception {
        start();
        // The file is never created, so DfuUpdater's isFile check fails before dfu-util starts.
        String missing = new File(folder.getRoot(), "missing.dfu").getPath();
        update(() -> kaUpdate.performDfuUpdate(missing));
        assertTrue(messages().contains("ERROR update file not found: " + missing));
    }

    @Test
    public void dfuUpdateWithoutSuffixFailsInTool() throws Exception {
        start();
        // The file exists, so it passes DfuUpdater's checks, and the failure comes from dfu-util's
        // exit code.
        String plain = file("no DFU suffix here");
        update(() -> kaUpdate.performDfuUpdate(plain));
        assertTrue(messages().contains("Invalid DFU suffix"));
        assertTrue(messages().contains("ERROR dfu-util failed with exit code 1"));
        assertTrue(updateEnabled());
    }
}
