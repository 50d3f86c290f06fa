/*
 * Checks the app's disk logging under Robolectric. A Logger line reaches log_0.txt in the app's
 * external "logger" folder, a file padded past the size limit sends the next line to log_1.txt,
 * and the default uncaught handler logs the exception there as well. Lines are written on another
 * looper, so every check polls with waitUntil.
 */
package com.lantanor.llkd;

import static com.lantanor.llkd.TestBackend.waitUntil;
import static org.junit.Assert.assertFalse;

import com.orhanobut.logger.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final File folder = RuntimeEnvironment.getApplication().getExternalFilesDir("logger");

    private String read(String name) {
        try {
            File file = new File(folder, name);
            // A file that is missing reads as empty, so polling can start before the first write
            // creates it.
            return file.exists() ? Files.readString(file.toPath()) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void logLinesGoToDiskAndRollOver() throws Exception {
        Logger.d("first line");
        waitUntil(() -> read("log_0.txt").contains("first line"));

        try (FileOutputStream out = new FileOutputStream(new File(folder, "log_0.txt"), true)) {
            // A mebibyte of zeros is appended so that the next line should start log_1.txt.
            out.write(new byte[1024 * 1024]);
        }
        Logger.d("second line");
        waitUntil(() -> read("log_1.txt").contains("second line"));
        assertFalse(read("log_0.txt").contains("second line"));
    }

    @Test
    public void uncaughtExceptionIsLogged() throws Exception {
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("crash for the log"));
        waitUntil(() -> read("log_0.txt").contains("java.lang.IllegalStateException: crash for the log"));
    }
}
