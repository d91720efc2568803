/*
 * Keeps the application context in a static field once onCreate runs, and wraps the default
 * uncaught-exception handler so the crash report is saved before the earlier handler is called.
 * getContext returns null until onCreate has run.
 */
package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

/**
 * The app's Application: keeps the application context for code that has none of its own, and
 * saves a crash report for every uncaught exception.
 */
public class ApplicationDelegate extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // The report is written first, then the handler that was there before runs as usual.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                CrashReporter.getInstance().saveCrashReportToFile(throwable);
                // With no earlier handler, saving the report is all that happens here.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
