package ru.quaralix.common;

import android.util.Log;

/**
 * Logging shared by the terminal's libraries: log at debug level, log2 at info level.
 */
public class GhLogger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log2(String tag, String msg) {
        Log.i(tag, msg);
    }
}
