/*
 * Writes a DFU file to the device by running dfu-util as a child process. Each percent figure in
 * its output becomes a progress update, and every other output line is logged. The file is checked
 * before the process starts, and every failure, including a non-zero exit code, is reported as a
 * DfuUpdateException.
 */
package com.fennevio.kaUpdate.dfuUpdate;

import com.fennevio.kaUpdate.main.ProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/*
 * Flashes a DFU file with dfu-util
 */
public class DfuUpdater {
    // dfu-util shows its progress as "NN%"
    static final Pattern PERCENT = Pattern.compile("(\\d+)%");
    Logger logger = Logger.getLogger(getClass());

    public void update(String updateFilename, ProgressIndicator progress) throws DfuUpdateException {
        if (updateFilename.isEmpty()) {
            throw new DfuUpdateException("no update file selected");
        }
        if (!new File(updateFilename).isFile()) {
            throw new DfuUpdateException("update file not found: " + updateFilename);
        }
        Process process;
        try {
            // This asks for alternate setting 0 and a download of the file. Merging stderr into
            // stdout lets the single reader below see dfu-util's error messages as well.
            process = new ProcessBuilder("dfu-util", "-a", "0", "-D", updateFilename)
                    .redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new DfuUpdateException("dfu-util could not be started: " + e.getMessage());
        }
        // dfu-util redraws its progress line with '\r'
        Scanner output = new Scanner(process.getInputStream()).useDelimiter("[\r\n]+");
        // hasNext turns false only at the end of the stream, so the loop runs until dfu-util
        // closes its output.
        while (output.hasNext()) {
            String line = output.next();
            Matcher percent = PERCENT.matcher(line);
            if (percent.find()) {
                // Only the first NN% in a token counts: a token "Download [===  ] 42%" sets 42.
                progress.setPercentComplete(Integer.parseInt(percent.group(1)));
            } else {
                logger.info(line);
            }
        }
        int exitCode;
        try {
            // The output is fully drained by now, so this normally returns at once. If the wait is
            // interrupted, the child is killed before the error is raised.
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            throw new DfuUpdateException("DFU update interrupted");
        }
        if (exitCode != 0) {
            throw new DfuUpdateException("dfu-util failed with exit code " + exitCode);
        }
    }
}
