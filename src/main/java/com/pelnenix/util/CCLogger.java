/*
 * Sends error messages to Android's log at error level under the caller's tag.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * The app's log, written to Android's log.
 */
public class CCLogger {
    public static void error(String tag, String message) {
        // Android's log refuses a null message, and exception messages may be null.
        Log.e(tag, String.valueOf(message));
    }
}
