package com.britenia.sunday.plugin.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void copyDirReportsAFileItCouldNotWrite() throws Exception {
        File source = Files.createTempDirectory("source").toFile();
        File target = Files.createTempDirectory("target").toFile();
        Files.write(new File(source, "a").toPath(), new byte[] {1});
        // a folder of the same name, with a file in it, stands where "a" would go
        assertTrue(new File(target, "a/kept").mkdirs());

        // A file that can't be written is reported by a false return, not by an exception.
        assertFalse(FileUtils.copyDir(source, target));
    }
}
