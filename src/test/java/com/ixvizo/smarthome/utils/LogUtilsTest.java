/*
 * Checks that LogUtils.print reaches the current log file and that deleteAllLogs empties the log
 * folder. The write is polled for up to 5 s, every 100 ms, reading the file only once it exists.
 * After clearing, the asserts expect exactly one file left, of zero length.
 */
package com.ixvizo.smarthome.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvizo.questionfeedback.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogUtilsTest {

    @Test
    public void printWritesTheLogFileAndClearingDeletesIt() throws Exception {
        LogUtils.print("lamp added");
        long end = System.currentTimeMillis() + 5000;
        String log = "";
        while (!log.contains("oppledev    lamp added") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            log = FileUtils.currentLogFile != null && FileUtils.currentLogFile.exists()
                    ? new String(Files.readAllBytes(FileUtils.currentLogFile.toPath())) : "";
        }
        assertTrue(log, log.contains("oppledev    lamp added"));

        FileUtils.deleteAllLogs();
        // listFiles gives null if the folder is gone, so these asserts also require the folder to
        // survive the clearing.
        File[] left = new File(FileUtils.pathLog).listFiles();
        assertEquals(1, left.length);
        assertEquals(0, left[0].length());
    }
}
