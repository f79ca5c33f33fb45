/*
 * Tests SimpleLogger under Robolectric, whose ShadowLog records android.util.Log calls so a test
 * can count and inspect the lines the logger emits. The cases cover where init places the log file
 * and which calls pass each log level. They also cover routing OkHttp's HTTP logging through the
 * logger, dumping logcat to the file in the background, and zipping the rotated log files merged
 * oldest first. Tests that count lines clear ShadowLog right before the calls they count.
 */
package com.obrenor.utils.logger.implementation;

import android.os.Environment;
import android.util.Log;

import com.obrenor.utils.logger.ILogger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SimpleLoggerTest
{
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so file tests never see
     * each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for each test method, so every test starts from an
     * untouched logger.
     */
    private final SimpleLogger logger = new SimpleLogger();

    @Test
    public void initPlacesTheLogFileAndRejectsEmptyNames()
    {
        // The expected default is external storage plus /App/Logs/, and the file name is the name
        // given to init followed by Log.txt.
        String logs = Environment.getExternalStorageDirectory().getAbsolutePath() + "/App/Logs/";
        logger.init("App");
        assertEquals(logs, logger.getFilePath());
        assertEquals("AppLog.txt", logger.getFileName());
        // An empty path falls back to the default directory, while the file name is used as given.
        logger.init("App", "", "other.txt");
        assertEquals(logs, logger.getFilePath());
        assertEquals("other.txt", logger.getFileName());
        assertThrows(IllegalArgumentException.class, () -> logger.init("", logs, "other.txt"));
        assertThrows(IllegalArgumentException.class, () -> logger.init("App", logs, ""));
    }

    @Test
    public void logsOnlyAtOrUnderTheLevelSet()
    {
        Exception ex = new Exception("cause");
        // Rows follow the order c, w, d, i, v, s, so the row index k is compared with the level's
        // ordinal; column 1 is the overload that takes a throwable.
        Runnable[][] calls = {
                {() -> logger.c("Tag", "message"), () -> logger.c("Tag", "message", ex)},
                {() -> logger.w("Tag", "message"), () -> logger.w("Tag", "message", ex)},
                {() -> logger.d("Tag", "message"), () -> logger.d("Tag", "message", ex)},
                {() -> logger.i("Tag", "message"), () -> logger.i("Tag", "message", ex)},
                {() -> logger.v("Tag", "message"), () -> logger.v("Tag", "message", ex)},
                {() -> logger.s("Tag", "message"), () -> logger.s("Tag", "message", ex)}};
        for (ILogger.eLogLevel level : ILogger.eLogLevel.values())
        {
            logger.setLogLevel(level);
            for (int k = 0; k < calls.length; k++)
            {
                for (int withEx = 0; withEx < 2; withEx++)
                {
                    ShadowLog.clear();
                    calls[k][withEx].run();
                    // A call logs when its row is below the ordinal. For a level with ordinal 2,
                    // just c and w (rows 0 and 1) must log, and ordinal 0 logs nothing.
                    boolean logged = k < level.ordinal();
                    assertEquals(level + " call " + k, logged ? 1 : 0, ShadowLog.getLogs().size());
                    if (logged)
                    {
                        ShadowLog.LogItem item = ShadowLog.getLogs().get(0);
                        // The logger must not pass the raw tag and message straight to Log; these
                        // checks show that both differ, not what they become.
                        assertNotEquals("Tag", item.tag);
                        assertNotEquals("message", item.msg);
                        // The throwable reaches Log as the very same instance, and no throwable is
                        // passed by the overloads without one.
                        assertSame(withEx == 1 ? ex : null, item.throwable);
                    }
                }
            }
        }
        // Whatever level the loop left, init sets one where c logs and w does not, so just one of
        // the two lines is recorded.
        logger.init("App");
        ShadowLog.clear();
        logger.c("Tag", "message");
        logger.w("Tag", "message");
        assertEquals(1, ShadowLog.getLogs().size());
    }

    @Test
    public void httpLoggingReachesLogOnlyAtVerbose() throws IOException
    {
        MockWebServer server = new MockWebServer();
        // Two responses are queued, one for each call made below.
        server.enqueue(new MockResponse().setBody("first"));
        server.enqueue(new MockResponse().setBody("second"));
        server.start();
        // The logger itself is the interceptor's sink, so every line the interceptor writes,
        // bodies included at BODY, goes through its level check.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor(logger).setLevel(HttpLoggingInterceptor.Level.BODY))
                .build();
        Request request = new Request.Builder().url(server.url("/")).build();
        logger.init("App");
        ShadowLog.clear();
        client.newCall(request).execute().close();
        // Right after init the level is below verbose, so the whole first exchange logs nothing.
        assertEquals(0, ShadowLog.getLogs().size());
        logger.setLogLevel(ILogger.eLogLevel.VERBOSE);
        client.newCall(request).execute().close();
        // At verbose a single exchange yields several request and response lines, hence more than
        // two.
        assertTrue(ShadowLog.getLogs().size() > 2);
        server.shutdown();
    }

    @Test
    public void writeLogcatToFileDumpsTheDeviceLogOnce() throws Exception
    {
        // The directory does not exist yet, so the dump has to create it before writing app.txt.
        logger.init("App", tmp.getRoot() + "/missing/", "app.txt");
        logger.writeLogcatToFile();
        File file = new File(logger.getFilePath(), logger.getFileName());
        // The dump runs in the background; this polls up to 100 times at 50 ms until the logger's
        // own debug line about the call appears.
        for (int i = 0; i < 100 && !read(file).contains("writeLogcatToFile()"); i++)
        {
            Thread.sleep(50);
        }
        // The line is expected in logcat's "D/tag: message" form, tagged with the class name.
        assertTrue(read(file).contains("D/" + SimpleLogger.class.getName() + ": writeLogcatToFile()"));
        Log.i("Test", "after the first dump");
        // The test expects this second call not to append the line logged after the first dump.
        logger.writeLogcatToFile();
        // Waits for any thread named writeLogcatToFile to end, then sleeps half a second more
        // before reading the file.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().equals("writeLogcatToFile"))
            {
                thread.join();
            }
        }
        Thread.sleep(500);
        assertFalse(read(file).contains("after the first dump"));
    }

    @Test
    public void zipsTheRotatedLogFilesMergedOldestFirst() throws IOException
    {
        File dir = tmp.newFolder();
        logger.init("App", dir.getPath(), "app.txt");
        assertNull(logger.getZippedLogFiles()); // no log files yet
        // Modification times make app.txt.2 the oldest, then app.txt.1, then app.txt; other.txt
        // lacks the base name and must stay out of the zip.
        write(new File(dir, "app.txt.1"), "one\n", 2000);
        write(new File(dir, "app.txt"), "zero\n", 3000);
        write(new File(dir, "app.txt.2"), "two\n", 1000);
        write(new File(dir, "other.txt"), "other\n", 0);
        File zip = logger.getZippedLogFiles();
        // The zip is named after the log file plus .zip and sits in the log directory.
        assertEquals(new File(dir, "app.txt.zip"), zip);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip)))
        {
            assertEquals("merged_app.txt", in.getNextEntry().getName());
            // The three files are concatenated oldest first, so the times set above give two, one,
            // zero.
            assertEquals("two\none\nzero\n", new String(in.readAllBytes()));
            assertNull(in.getNextEntry());
        }
        // The merged file is only an intermediate and must be deleted once it is in the zip.
        assertFalse(new File(dir, "merged_app.txt").exists());
    }

    private static String read(File file) throws IOException
    {
        // A missing file reads as empty, so polling before the dump creates it does not throw.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    private static void write(File file, String content, long modified) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(content.getBytes());
        }
        // The offset is added to one shared base so that only the relative order matters;
        // setLastModified returns false on failure, which would leave the ordering untested.
        assertTrue(file.setLastModified(1_000_000_000_000L + modified));
    }
}
