/*
 * Checks that FileUtils.getMergedFile throws IllegalArgumentException for a null or empty file
 * array and for an empty directory or name string.
 */
package com.obrenor.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest
{
    @Test
    public void getMergedFileRejectsMissingInputs()
    {
        // The last two calls pass this non-empty array, so each of them changes just one string
        // argument to empty.
        File[] files = {new File("a.txt")};
        assertThrows(IllegalArgumentException.class, () -> FileUtils.getMergedFile(null, "/tmp", "merged"));
        assertThrows(IllegalArgumentException.class, () -> FileUtils.getMergedFile(new File[0], "/tmp", "merged"));
        assertThrows(IllegalArgumentException.class, () -> FileUtils.getMergedFile(files, "", "merged"));
        assertThrows(IllegalArgumentException.class, () -> FileUtils.getMergedFile(files, "/tmp", ""));
    }
}
