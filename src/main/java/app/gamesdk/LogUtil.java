/*
 * Thin wrappers over android.util.Log that drop a call whose priority is below the static level.
 * The level starts at INFO, so verbose and debug calls log nothing until it is lowered. Methods
 * taking a Throwable log when either the message or the throwable is non-null; the others skip a
 * null message.
 */
package app.gamesdk;

import android.util.Log;

public class LogUtil {
    /**
     * Android priorities rise from VERBOSE to ASSERT; a call logs only when its priority is at
     * least this value, e.g. at INFO the info, warning and error calls pass.
     */
    static int level = Log.INFO;

    public static void verbose(String tag, String message) {
        if (message != null && level <= Log.VERBOSE) {
            Log.v(tag, message);
        }
    }

    public static void warn(String tag, String message, Throwable e) {
        if ((message != null || e != null) && level <= Log.WARN) {
            Log.w(tag, message, e);
        }
    }

    /**
     * Lets callers skip building costly debug strings when debug output would be dropped anyway.
     */
    public static boolean isDebugEnabled() {
        return level <= Log.DEBUG;
    }

    public static void debug(String tag, String message) {
        if (message != null && level <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void error(String tag, String message, Throwable e) {
        if ((message != null || e != null) && level <= Log.ERROR) {
            Log.e(tag, message, e);
        }
    }

    public static void info(String tag, String message) {
        if (message != null && level <= Log.INFO) {
            Log.i(tag, message);
        }
    }

    public static void warning(String tag, String message) {
        if (message != null && level <= Log.WARN) {
            Log.w(tag, message);
        }
    }

    public static void errorMessage(String tag, String message) {
        if (message != null && level <= Log.ERROR) {
            Log.e(tag, message);
        }
    }
}
