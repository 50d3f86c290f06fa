package com.lantanor.llkd.logger;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.orhanobut.logger.LogStrategy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Hands each log line to a {@link WriteHandler}, which writes it to disk on its own looper.
 */
public class DiskLogStrategy implements LogStrategy {

    private final Handler handler;

    public DiskLogStrategy(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void log(int priority, String tag, @NonNull String message) {
        handler.sendMessage(handler.obtainMessage(priority, message));
    }

    /**
     * Appends each line to the newest log file in the folder, and starts a new file once that one
     * has reached the maximum size.
     */
    public static class WriteHandler extends Handler {

        private final String folder;
        private final int maxFileSize;

        public WriteHandler(Looper looper, String folder, int maxFileSize) {
            super(looper);
            this.folder = folder;
            this.maxFileSize = maxFileSize;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            try (FileWriter writer = new FileWriter(getLogFile(), true)) {
                writer.append((String) msg.obj).append('\n');
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private File getLogFile() {
            File dir = new File(folder);
            dir.mkdirs();
            int count = 0;
            while (new File(dir, "log_" + (count + 1) + ".txt").exists()) {
                count++;
            }
            File file = new File(dir, "log_" + count + ".txt");
            return file.length() >= maxFileSize ? new File(dir, "log_" + (count + 1) + ".txt") : file;
        }
    }
}
