/*
 * Gives callers a local path for a URI: resolvePath accepts file and content schemes, saveToFile
 * copies the URI's content into the external cache, and both name the copy through fileName and
 * fill it through copy, which returns null on any failure.
 */
package app.core.media.io.file.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked URI into a readable file path: file URIs give their own path, content URIs are
 * copied into the app's cache.
 */
public class FileUris {

    public static String resolvePath(Context context, Uri uri, String name) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            return uri.getPath();
        }
        if ("content".equals(scheme)) {
            return copy(context, uri, new File(context.getCacheDir(), fileName(uri, name)));
        }
        // Any other scheme, or a null one, gives null.
        return null;
    }

    public static String saveToFile(Context context, Uri uri, String name) {
        return copy(context, uri, new File(context.getExternalCacheDir(), fileName(uri, name)));
    }

    /**
     * The given name wins over the URI's last segment; getName keeps only the final part, so
     * "a/b.txt" becomes "b.txt" and the copy stays in the chosen directory.
     */
    static String fileName(Uri uri, String name) {
        String n = (name != null) ? name : uri.getLastPathSegment();
        if (n == null || n.isEmpty()) n = "file";
        return new File(n).getName();
    }

    static String copy(Context context, Uri uri, File target) {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return target.getPath();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
