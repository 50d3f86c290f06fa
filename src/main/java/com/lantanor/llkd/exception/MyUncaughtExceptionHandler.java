package com.lantanor.llkd.exception;

import android.content.Context;

import com.orhanobut.logger.Logger;

/**
 * Writes an uncaught exception to the log, and so to the disk log, then hands it on to the
 * handler that was the default before, so the process ends as it did.
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public MyUncaughtExceptionHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.e(throwable, "Uncaught exception in %s, thread %s", context.getPackageName(), thread.getName());
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
