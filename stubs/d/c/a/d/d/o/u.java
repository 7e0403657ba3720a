// Stand-in for Play services' Preconditions (obfuscated d.c.a.d.d.o.u); Q is the project's own FileUris.resolvePath under this name.
package d.c.a.d.d.o;

import android.content.Context;
import android.net.Uri;

import app.core.media.io.file.util.FileUris;

public final class u {
    public static String n(String value) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        return value;
    }

    public static void i(boolean expression, Object message) {
        if (!expression) throw new IllegalArgumentException(String.valueOf(message));
    }

    public static <T> T r(T reference, Object message) {
        if (reference == null) throw new NullPointerException(String.valueOf(message));
        return reference;
    }

    public static <T> T q(T reference) {
        if (reference == null) throw new NullPointerException("null reference");
        return reference;
    }

    public static String Q(Context context, Uri uri, String name) {
        return FileUris.resolvePath(context, uri, name);
    }
}
