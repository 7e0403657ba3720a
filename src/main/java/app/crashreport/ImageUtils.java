/*
 * Helpers that read a JPEG's EXIF rotation, resolve a gallery URI to a file path, and turn a
 * Bitmap into a base64 JPEG data URI. When one of these methods catches a failure, it reports it
 * through CrashReporter and returns 0 or null instead of throwing.
 */
package app.crashreport;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageUtils {

    /**
     * Maps the EXIF orientation tag to degrees: 6 gives 90, 3 gives 180 and 8 gives 270. A missing
     * tag (read as 0), a normal or flipped orientation, or an unreadable file all give 0.
     */
    public static int getExifRotation(File file) {
        int orientation;
        try {
            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {
            CrashReporter.recordException(e);
            e.printStackTrace();
            return 0;
        }
        switch (orientation) {
            case 3: return 180;
            case 6: return 90;
            case 8: return 270;
            default: return 0;
        }
    }

    // Build a file path from URI
    public static String getFilePathFromUri(Context context, ContentResolver contentResolver, Uri uri) {
        String[] columns;
        // The URI must have a scheme, since equals is called on it directly. A "file" URI returns
        // its path, and any scheme other than "content" returns null.
        String scheme = uri.getScheme();
        Log.d("[BRBR] ImageUtil", "getFilepathFromUri scheme=" + scheme);
        if (scheme.equals("file")) {
            return uri.getPath();
        } else if (!scheme.equals("content")) {
            return null;
        } else {
            columns = new String[]{"_data", "_display_name"};
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(uri, columns, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex;
                    // Gallery3d URIs are read from the display-name column and all others from
                    // _data. A column missing from the result gives -1, and the method then falls
                    // through to return null.
                    if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                        columnIndex = cursor.getColumnIndex("_display_name");
                    } else {
                        columnIndex = cursor.getColumnIndex("_data");
                    }
                    if (columnIndex != -1) {
                        String value = cursor.getString(columnIndex);
                        // A null or empty column value counts as not found and leads to null.
                        if (!TextUtils.isEmpty(value)) {
                            if (cursor != null) {
                                cursor.close();
                            }
                            return value;
                        }
                    }
                }
                if (cursor != null)
                    cursor.close();
                return null;
            } catch (Exception e) {
                CrashReporter.recordException(e);
                e.printStackTrace();
                if (cursor != null)
                    cursor.close();
                return null;
            } catch (Throwable t) {
                if (cursor != null)
                    cursor.close();
                throw t;
            }

        }
    }

    /**
     * Scales bitmap to w by h, applies matrix if one is given, and JPEG-compresses at quality (0
     * to 100). The caller's bitmap is recycled either here, when the scaled copy is a different
     * object, or as result in finally. So after a successful call the caller must not use it.
     */
    public static String encodeBitmapToDataUri(Bitmap bitmap, int w, int h, int quality, Matrix matrix) {
        Bitmap result = null;
        Bitmap scaled = null;
        ByteArrayOutputStream stream = null;
        try {
            result = Bitmap.createScaledBitmap(bitmap, w, h, true);
            if (bitmap != result)
                bitmap.recycle();
            if (matrix != null) {
                scaled = result;
                result = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
                // The intermediate is recycled here only when createBitmap produced a different
                // bitmap from its source.
                if (scaled != result)
                    scaled.recycle();
            }

            stream = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            byte[] data = stream.toByteArray();

            Log.d("[BRBR] ImageUtil", "Capture result length = " + data.length + " w=" + w + " h=" + h);

            // Base64.DEFAULT wraps lines every 76 characters and ends with a newline, and each
            // newline becomes %20. A 100-character encoding therefore turns into 76 characters,
            // %20, 24 characters and a final %20.
            return "data:image/jpeg;base64," + Base64.encodeToString(data, Base64.DEFAULT).replace("\n", "%20");
        } catch (Exception e) {
            CrashReporter.recordException(e);
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    CrashReporter.recordException(e);
                }
            }
            // The cleanup repeats the recycling so both bitmaps are released even when scaling,
            // transforming or compression throws.
            if (scaled != null) {
                try {
                    scaled.recycle();
                } catch (Exception e) {
                    CrashReporter.recordException(e);
                }
            }
            if (result != null) {
                try {
                    result.recycle();
                } catch (Exception e) {
                    CrashReporter.recordException(e);
                }
            }
        }
    }
}
