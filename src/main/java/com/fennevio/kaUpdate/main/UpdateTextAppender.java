package com.fennevio.kaUpdate.main;

import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/*
 * log4j appender that shows each log line in the GUI message area
 */
public class UpdateTextAppender extends AppenderSkeleton {
    KAUpdateGUI gui;

    public UpdateTextAppender(KAUpdateGUI gui) {
        this.gui = gui;
        setLayout(new PatternLayout("%-5p %m%n"));
    }

    @Override
    protected void append(LoggingEvent event) {
        String line = getLayout().format(event);
        // updates log from a worker thread, so the text area is written on the Swing event thread
        SwingUtilities.invokeLater(() -> gui.debug(line));
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    @Override
    public void close() {
    }
}
