/*
 * Process-wide setup that runs once when the application starts. It registers a console adapter
 * that drops every message and a disk adapter that writes through DiskLogStrategy on a dedicated
 * HandlerThread. It then installs MyUncaughtExceptionHandler as the default handler for uncaught
 * exceptions.
 */
package com.lantanor.llkd;

import android.app.Application;
import android.os.HandlerThread;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.lantanor.llkd.exception.MyUncaughtExceptionHandler;
import com.lantanor.llkd.logger.DiskLogStrategy;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.addLogAdapter(new AndroidLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                // Returning false for every priority and tag silences console output, so Logger
                // messages reach only the disk adapter.
                return false;
            }
        });

        String folder = getExternalFilesDir("logger").getAbsolutePath();
        HandlerThread ht = new HandlerThread("AndroidFileLogger." + folder);
        ht.start();
        // File writes run on this thread's looper, off the caller's thread. The third argument is
        // 1024 * 1024 = 1,048,576.
        DiskLogStrategy.WriteHandler handler = new DiskLogStrategy.WriteHandler(ht.getLooper(), folder, 1024 * 1024);

        DiskLogStrategy logStrategy = new DiskLogStrategy(handler);
        Logger.addLogAdapter(new DiskLogAdapter(PrettyFormatStrategy.newBuilder()
                .logStrategy(logStrategy).build()));

        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(this));
    }
}
