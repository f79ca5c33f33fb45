/*
 * Drives SimpleLogger end to end as an app would. It names the logger, raises the level to verbose
 * and logs at several levels, then has logcat dumped to the log file. Once the file has content it
 * prints the file path and each entry of the zip built from the log files.
 */
package com.obrenor.utils.example;

import com.obrenor.utils.logger.ILogger;
import com.obrenor.utils.logger.implementation.SimpleLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.zip.ZipFile;

/** The library as an app uses it: run with {@code mvn -q test -Dtest=LoggerExample}. */
@RunWith(RobolectricTestRunner.class)
public class LoggerExample
{
    @Test
    public void run() throws Exception
    {
        ILogger logger = new SimpleLogger();
        logger.init("Example");
        logger.setLogLevel(ILogger.eLogLevel.VERBOSE);
        logger.c("Example", "a critical line");
        logger.d("Example", "a debug line");
        logger.v("Example", "a verbose line", new Exception("with a cause"));
        logger.s("Example", "a sensitive line, above the level: not logged");
        logger.writeLogcatToFile();
        File log = new File(logger.getFilePath(), logger.getFileName());
        // Polls up to 50 times at 100 ms, about five seconds at most, and stops as soon as the
        // file is non-empty.
        for (int i = 0; i < 50 && log.length() == 0; i++)
        {
            Thread.sleep(100); // logcat dumps the log in the background
        }
        System.out.println("log file: " + log);
        try (ZipFile zip = new ZipFile(logger.getZippedLogFiles()))
        {
            zip.stream().forEach(entry -> System.out.println(zip.getName() + ": " + entry.getName() + ", " + entry.getSize() + " bytes"));
        }
    }
}
