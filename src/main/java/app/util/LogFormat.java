package app.util;

import android.util.Log;

/**
 * String building for log lines and page scripts.
 */
public final class LogFormat {
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder startBuilder(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static String join(String a, String b, String c) {
        return a + b + c;
    }

    public static void logValues(String prefix, String value, String tag) {
        Log.d(tag, prefix + value);
    }

    public static void logBuilder(StringBuilder builder, String value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }
}
