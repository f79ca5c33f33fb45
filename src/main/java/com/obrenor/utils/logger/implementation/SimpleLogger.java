/*
 * Filters messages against a numeric level threshold and sends each accepted one to logcat at info
 * priority, after XOR-transforming the tag and the text with a fixed key. init must run first: it
 * sets the directory and file name read by the file methods, and it resets the level, so
 * setLogLevel belongs after it. writeLogcatToFile starts a logcat process that writes rotating
 * files into that directory. getZippedLogFiles later joins those files, oldest first, and packs
 * them into one zip, together with the ANR traces file when present.
 */
package com.obrenor.utils.logger.implementation;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.obrenor.utils.FileUtils;
import com.obrenor.utils.logger.ILogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SimpleLogger implements ILogger
{
    private static final String TAG = SimpleLogger.class.getName();
    /**
     * Passed to logcat -r, which counts kilobytes, so each rotated file is capped near 1 MB;
     * NUM_OF_FILES_LIMIT is logcat's -n count of rotated files.
     */
    private static final String FILE_SIZE_LIMIT = "1024";
    private static final String NUM_OF_FILES_LIMIT = "40";
    private static final String ZIP_EXTENSION = ".zip";
    /**
     * Static, so all instances share it; it serializes the check-then-start in writeLogcatToFile,
     * so two threads cannot both see no recent writes and each start logcat.
     */
    private static final Object createFileLock = new Object();

    private ILogger.eLogLevel logLevel = ILogger.eLogLevel.CRITICAL;
    private String logFilePath;
    private String logFileName;
    private String appName;

    /**
     * A level passes when its value is at most the threshold's. With the threshold at DEBUG (4),
     * CRITICAL (1), WARNING (2) and DEBUG pass while INFO (8) is dropped; with NONE (0), every
     * method is filtered out.
     */
    private boolean isShouldLog(ILogger.eLogLevel level)
    {
        return level.getValue() <= logLevel.getValue();
    }

    @Override
    public void c(String tag, String message)
    {
        // All six levels write through Log.i; the level decides only whether anything is written,
        // not the logcat priority.
        if (isShouldLog(ILogger.eLogLevel.CRITICAL))
        {
            Log.i(obfuscate(tag, 5124095576030430L), obfuscate(message, 5124095576030430L));
        }
    }

    @Override
    public void c(String tag, String message, Throwable ex)
    {
        if (isShouldLog(ILogger.eLogLevel.CRITICAL))
        {
            Log.i(obfuscate(tag, 5124095576030430L), obfuscate(message, 5124095576030430L), ex);
        }
    }

    @Override
    public void w(String tag, String message)
    {
        if (isShouldLog(ILogger.eLogLevel.WARNING))
        {
            Log.i(obfuscate(tag, 5124095576030430L), obfuscate(message, 5124095576030430L));
        }
    }

    @Override
    public void w(String tag, String message, Throwable ex)
    {
        if (isShouldLog(ILogger.eLogLevel.WARNING))
        {
            Log.i(obfuscate(tag, 5124095576030430L), obfuscate(message, 5124095576030430L), ex);
        }
    }

    @Override
    public void d(String tag, String message)
    {
        if (isShouldLog(ILogger.eLogLevel.DEBUG))
        {
            Log.i(obfuscate(tag, 5124095576030430L), obfuscate(message, 5124095576030430L));
        }
    }

    @Override
    public void d(String tag, String message, Throwable ex)
    {
        if (isShouldLog(ILogger.eLogLevel.DEBUG))
        {
            Log.i(obfuscate(tag, 5124095576030430L), obfuscate(message, 5124095576030430L), ex);
        }
    }

    @Override
    public void i(String tag, String message)
    {
        if (isShouldLog(ILogger.eLogLevel.INFO))
        {
            Log.i(obfuscate(tag, 5124095576030430L), obfuscate(message, 5124095576030430L));
        }
    }

    @Override
    public void i(String tag, String message, Throwable ex)
    {
        if (isShouldLog(ILogger.eLogLevel.INFO))
        {
            Log.i(obfuscate(tag, 5124095576030430L), obfuscate(message, 5124095576030430L), ex);
        }
    }

    @Override
    public void v(String tag, String message)
    {
        if (isShouldLog(ILogger.eLogLevel.VERBOSE))
        {
            Log.i(obfuscate(tag, 5124095576030430L), obfuscate(message, 5124095576030430L));
        }
    }

    @Override
    public void v(String tag, String message, Throwable ex)
    {
        if (isShouldLog(ILogger.eLogLevel.VERBOSE))
        {
            Log.i(obfuscate(tag, 5124095576030430L), obfuscate(message, 5124095576030430L), ex);
        }
    }

    @Override
    public void s(String tag, String message)
    {
        if (isShouldLog(ILogger.eLogLevel.SENSITIVE))
        {
            Log.i(obfuscate(tag, 5124095576030430L), obfuscate(message, 5124095576030430L));
        }
    }

    @Override
    public void s(String tag, String message, Throwable ex)
    {
        if (isShouldLog(ILogger.eLogLevel.SENSITIVE))
        {
            Log.i(obfuscate(tag, 5124095576030430L), obfuscate(message, 5124095576030430L), ex);
        }
    }

    @Override
    public void setLogLevel(ILogger.eLogLevel logLevel)
    {
        this.logLevel = logLevel;
    }

    @Override
    public void init(String appName)
    {
        init(appName, Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appName + "/Logs/", appName + "Log.txt");
    }

    @Override
    public void init(String appName, String filePath, String fileName)
    {
        if (TextUtils.isEmpty(appName))
        {
            throw new IllegalArgumentException("SimpleLogger:init() - app name can't be null or empty");
        }
        if (TextUtils.isEmpty(fileName))
        {
            throw new IllegalArgumentException("SimpleLogger:init() - file name can't be null or empty");
        }
        // An empty path falls back to the same default directory the one-argument init builds,
        // while empty app or file names are rejected above.
        if (TextUtils.isEmpty(filePath))
        {
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appName + "/Logs/";
        }
        this.appName = appName;
        this.logFilePath = filePath;
        this.logFileName = fileName;
        // Any level set before init is discarded here, so the d call below is itself dropped,
        // since DEBUG (4) exceeds CRITICAL (1).
        this.logLevel = ILogger.eLogLevel.CRITICAL;
        d(TAG, "SimpleLogger:init()");
    }

    @Override
    public void writeLogcatToFile()
    {
        // The check and the process start run on a new thread because isWritingToFile can sleep
        // for about a second; the caller returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized(createFileLock) {
                        Log.d(TAG, "writeLogcatToFile()");
                        File dir = new File(logFilePath);
                        File f = new File(logFilePath, logFileName);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // Check writing activity to make sure that we don't have double entry for the log files holder when run the process few times
                        // We will wait for about one second as maximum
                        if (!isWritingToFile()) {
                            // -f names the output file, -r and -n set rotation, and -v threadtime
                            // adds time, pid and tid to each line. Rotated files keep the base
                            // name as a prefix, which is what getZippedLogFiles filters on. The
                            // returned Process is not kept, so nothing here stops it.
                            Runtime.getRuntime().exec(new String[] {"logcat", "-f", f.getAbsolutePath(), "-r" + FILE_SIZE_LIMIT, "-n", NUM_OF_FILES_LIMIT, "-v", "threadtime"});
                            d(TAG, "Writing logcat to file. Environment.getExternalStorageState()=" + Environment.getExternalStorageState() + ", path=" + f.getAbsolutePath());
                        } else {
                            d(TAG, "Logcat is already writing to to file");
                        }
                    }
                } catch (IOException e) {
                    // Only IOException from exec is caught; it goes through d, so it is dropped
                    // unless the level is DEBUG or higher.
                    d(TAG, "writeLogcatToFile() " + e.getMessage(), e);
                }
            }

        }, "writeLogcatToFile").start();


        // Runs on the calling thread, usually before the background thread has checked anything,
        // so it reports the target, not that logcat started.
        d(TAG, "SimpleLogger:writeLogcatToFile() - " + logFilePath + logFileName);
    }

    /**
     * Polls the log file's modification time every 50 ms for up to 21 checks, about one second. A
     * missing file has lastModified 0, so it always reads as idle.
     */
    private boolean isWritingToFile() {
        int retryCount = 20;
        File f = new File(logFilePath, logFileName);
        long diff;
        do {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                //Ignore
            }
            diff = Math.abs(Calendar.getInstance().getTimeInMillis() - f.lastModified());
            // Check if now some thread are write to the file
        } while (retryCount-- > 0 && diff > 5000);
        if (retryCount < 1) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public File getZippedLogFiles()
    {
        File result = new File(logFilePath, logFileName + ZIP_EXTENSION);

        // open files
        try (FileOutputStream dest = new FileOutputStream(result);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest)))
        {
            BufferedInputStream origin = null;
            byte data[] = new byte[10 * 1024];
            // listFiles returns null when the directory cannot be read; that becomes an
            // IOException and so a null result.
            File[] files = new File(logFilePath).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Get all files but .zip
                    return filename.startsWith(logFileName) && !filename.endsWith(ZIP_EXTENSION);
                }
            });
            if (files == null)
            {
                throw new IOException("SimpleLogger:getZippedLogFiles() - failed to list " + logFilePath);
            }

            // Sorted oldest first by modification time, so the merged text runs in time order
            // across the rotated files.
            Arrays.sort(files, new Comparator<File>(){
                public int compare(File f1, File f2)
                {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });

            // An empty match list makes getMergedFile throw IllegalArgumentException, which is
            // caught below, so the method returns null when no log files exist. The "merged_"
            // prefix keeps this file out of the name filter.
            File mergedFile = FileUtils.getMergedFile(files, logFilePath, "merged_" + logFileName);

            File anrFile = getTracesFile();
            if (anrFile != null) {
                files = new File[2];
                files[0] = mergedFile;
                files[1] = anrFile;
            } else {
                files = new File[1];
                files[0] = mergedFile;
            }

            for (File f : files)
            {
                // A file that cannot be opened is logged and skipped, and the other entries stay
                // in the zip.
                try (FileInputStream fi = new FileInputStream(f))
                {
                    origin = new BufferedInputStream(fi, data.length);

                    ZipEntry entry = new ZipEntry(f.getName());
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, data.length)) != -1)
                    {
                        out.write(data, 0, count);
                    }

                    out.closeEntry();
                    origin.close();
                } catch (FileNotFoundException ex) {
                    d(TAG, "SimpleLogger:getZippedLogFiles() -  failed to zip files", ex);
                }
            }
            out.close();
            // On an exception this delete is skipped, so the merged file stays on disk.
            mergedFile.delete();
        } catch (IOException | IllegalArgumentException e)
        {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    private static File getTracesFile() {
        File tracesFile = new File("/data/anr/traces.txt");
        if (tracesFile.exists()) {
            return tracesFile;
        }
        return null;
    }

    @Override
    public String getFilePath()
    {
        return logFilePath;
    }

    @Override
    public String getFileName()
    {
        return logFileName;
    }

    /**
     * XORs byte i of src, in the platform default charset, with byte (i % 8) of key counted from
     * the least significant end, so the key's eight bytes repeat along the text.
     */
    private String obfuscate(String src, long key)
    {
        byte[] bytes = src.getBytes();

        for (int i = 0; i < bytes.length; ++i)
        {
            bytes[i] = (byte) (0xFF & (int) (bytes[i] ^ key >> 8 * (i % 8)));
        }

        return new String(bytes);
    }

    @Override
    public void log(String message) {
        // Routes OkHttp interceptor lines through v under a fixed tag, so they appear only when
        // the threshold is VERBOSE or SENSITIVE.
        v("HttpLoggingInterceptor", message);
    }
}
