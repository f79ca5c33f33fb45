/*
 * Concatenates several files, in the order given, into one new file and returns it; SimpleLogger
 * uses it to join rotated log files before zipping them.
 */
package com.obrenor.utils;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {

    /**
     * Size in bytes of the shared copy buffer, and also of each input's BufferedInputStream.
     */
    private static final int COPY_BUFFER_SIZE = 8192;

    private FileUtils() {
    }

    /**
     * Rejects a null or empty input array, and an empty path or name, with
     * IllegalArgumentException before touching disk. Any read or write failure propagates as
     * IOException and can leave a partly written output file.
     */
    public static File getMergedFile(File[] files, String path, String mergedFileName) throws IOException, IllegalArgumentException {
        if ((files == null) || (files.length == 0)) {
            throw new IllegalArgumentException("You must provide at least one input file");
        }
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(mergedFileName)) {
            throw new IllegalArgumentException("You must provide meaningful path and file name");
        }
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        File mergedFile = new File(path, mergedFileName);
        // Append is false, so an existing file with the same name is overwritten, not extended.
        try (FileOutputStream fos = new FileOutputStream(mergedFile, false);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            for (File file : files) {
                try (FileInputStream fis = new FileInputStream(file);
                     BufferedInputStream bis = new BufferedInputStream(fis, buffer.length)) {
                    int count;
                    // read returns -1 only at end of stream, and the last chunk may be shorter
                    // than the buffer, so only count bytes are written.
                    while ((count = bis.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, count);
                    }
                }
            }
        }
        return mergedFile;
    }
}
