package com.adobe.creativesdk.foundation.internal.utils.logging;

import android.util.Log;

/**
 * The SDK's logger: each line goes to the Android log under its tag, at the matching priority.
 */
public class AdobeLogger {
    private AdobeLogger() {
    }

    public static void log(Level level, String tag, String message) {
        log(level, tag, message, null);
    }

    public static void log(Level level, String tag, String message, Throwable throwable) {
        String text = message == null ? "" : message;
        switch (level) {
            case DEBUG:
                Log.d(tag, text, throwable);
                break;
            case INFO:
                Log.i(tag, text, throwable);
                break;
            case WARN:
                Log.w(tag, text, throwable);
                break;
            case ERROR:
                Log.e(tag, text, throwable);
                break;
        }
    }
}
