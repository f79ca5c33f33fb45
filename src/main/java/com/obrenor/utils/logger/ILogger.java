/*
 * Declares the logging contract: setup with an app name and an optional file location, a level
 * threshold, a pair of methods per level with and without a Throwable, export of logcat to a file,
 * and zipping of the log files. Extending HttpLoggingInterceptor.Logger makes log(String) the sink
 * for OkHttp's request logging.
 */
package com.obrenor.utils.logger;

import java.io.File;

import okhttp3.logging.HttpLoggingInterceptor;

public interface ILogger extends HttpLoggingInterceptor.Logger
{
    /**
     * Each level holds a single bit from 0x01 to 0x20 plus a lowercase tag. SimpleLogger compares
     * the values numerically, and they grow in declaration order, so a threshold admits every
     * level declared before it.
     */
    enum eLogLevel
    {
        NONE(0x00000000, "none"),
        CRITICAL(0x00000001, "critical"),
        WARNING(0x00000002, "warning"),
        DEBUG(0x00000004, "debug"),
        INFO(0x00000008, "info"),
        VERBOSE(0x00000010, "verbose"),
        SENSITIVE(0x00000020, "sensitive");

        private int value;
        private String tag;

        eLogLevel(int value, String tag)
        {
            this.value = value;
            this.tag = tag;
        }

        public int getValue()
        {
            return value;
        }

        public String getTag()
        {
            return tag;
        }
    }

    void init(String appName);
    void init(String appName, String filePath, String fileName);
    void setLogLevel(eLogLevel logLevel);
    void writeLogcatToFile();
    String getFilePath();
    String getFileName();
    File getZippedLogFiles();
    void c(String tag, String message);
    void c(String tag, String message, Throwable ex);
    void w(String tag, String message);
    void w(String tag, String message, Throwable ex);
    void d(String tag, String message);
    void d(String tag, String message, Throwable ex);
    void i(String tag, String message);
    void i(String tag, String message, Throwable ex);
    void v(String tag, String message);
    void v(String tag, String message, Throwable ex);
    void s(String tag, String message);
    void s(String tag, String message, Throwable ex);
    void log(String message);
}
