/*
 * Static string helpers for log lines and page scripts: builder methods return a StringBuilder for
 * further appends, while join and logValues work on plain Strings.
 */
package app.util;

import android.util.Log;

/**
 * String building for log lines and page scripts.
 */
public final class LogFormat {
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder startBuilder(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    public static String join(String first, String second, String third) {
        return first + second + third;
    }

    public static void logValues(String prefix, String value, String tag) {
        Log.d(tag, prefix + value);
    }

    /**
     * Appends value to the caller's builder in place, so the builder keeps the logged text
     * afterwards.
     */
    public static void logBuilder(StringBuilder builder, String value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }
}
