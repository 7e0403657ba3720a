/*
 * Turns Android pick and capture results into values for the page script run by the activity.
 * Permission callbacks launch pickers or the camera under fixed request codes (1001, 1003, 1004,
 * 1005), and onActivityResult dispatches on those codes. 1001 hands URIs back to the activity's
 * filePathCallback, and 1005 passes an audio path and name to a script. 1003 and 1004 start a
 * worker thread that decodes the image, downscales and rotates it, and sends a JSON data-URI
 * payload through notifyImageUpdated. The camera, the decoder and the pickers share tempFile,
 * which notifyImageUpdated deletes before each report.
 */
package app.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.WebChromeClient;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.peldevan.MainActivity;

import app.core.media.io.file.util.FileUris;
import app.crashreport.CrashReporter;
import app.crashreport.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

import org.json.JSONObject;

public class ImageChooser implements PermissionRequester.PermissionCallback {
    /**
     * MediaStore row created in onResult as the camera target for the 1001 chooser; it is returned
     * to filePathCallback when the result has no data string, and it is cleared on cancel.
     */
    public Uri captureUri = null;
    /**
     * One fixed cache file used in several places: camera output for request 1004, and the
     * download target for http paths in decodeImage. It is deleted before new picks and in
     * notifyImageUpdated.
     */
    public File tempFile;
    public String tempFilePath;

    public Context context;
    public MainActivity activity;
    public Handler handler;

    public PermissionRequester permissionRequester;

    /**
     * Passed as the quality argument to ImageUtils.encodeBitmapToDataUri.
     */
    public int maxQuality = 100;
    /**
     * Upper bound in pixels for the longer side of the encoded image.
     */
    public int maxSize = 1000;

    public ImageChooser(MainActivity activity, PermissionRequester permissionRequester) {
        this.activity = activity;
        this.context = activity;
        this.permissionRequester = permissionRequester;

        // getExternalCacheDir can return null when external storage is unavailable, and File then
        // treats the name as a relative path.
        tempFile = new File(context.getExternalCacheDir(),"___temp.jpg");
        tempFilePath = tempFile.getPath();

        // The no-argument Handler binds to the constructing thread's looper, so the delayed camera
        // report in decodeImage runs there and not on the decode thread.
        handler = new Handler();
    }

    /**
     * Prefers the provider's DISPLAY_NAME for content URIs and otherwise falls back to the last
     * path segment; for example, the path /storage/music/a.mp3 gives a.mp3. Returns null when uri
     * or its path is null.
     */
    @Nullable
    public static String getDisplayName(Context context, Uri uri) {
        if (uri == null) return null;
        String displayName = null;
        if (Objects.equals(uri.getScheme(), "content")) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    displayName = cursor.getString(columnIndex);
                }
            }
        }
        if (displayName == null) {
            displayName = uri.getPath();
            if (displayName == null) return null;
            int cut = displayName.lastIndexOf('/');
            // A path with no slash is kept whole.
            if (cut != -1) displayName = displayName.substring(cut + 1);
        }
        return displayName;
    }

    /**
     * Dispatches on the request code chosen by the launcher methods below. Image requests 1003 and
     * 1004 always end in one notifyImageUpdated call, either directly or from the decode thread.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("[BRBR] FileChooser", "ActivityResultReceived: resultCode=" + resultCode + ", requestCode=" + requestCode);
        if(requestCode == 1005) {
            Log.d("[BRBR] FileChooser", "ActivityResultReceived: Handle AUDIOFILE request");
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                String fileName = getDisplayName(context, uri);
                // When no filesystem path resolves, the raw data string is sent instead.
                String path = FileUris.resolvePath(context, uri, fileName);
                if (path == null) {
                    path = data.getDataString();
                }
                // String.valueOf turns a null into the text null, and JSONObject.quote makes each
                // value a quoted JS string literal.
                activity.evaluateScript("AndroidHandler.UpdateMusicFilePath(" + JSONObject.quote(String.valueOf(path)) + ", " + JSONObject.quote(String.valueOf(fileName)) + ")", false);
            }
        }
        else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("[BRBR] FileChooser", "ActivityResultReceived: Handle IMAGEFILE request. check Camera:" + (data == null));
                // A data string means a gallery pick; otherwise the camera wrote to captureUri
                // through EXTRA_OUTPUT.
                if (data != null && data.getDataString() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        activity.filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    } else {
                        activity.filePathCallback.onReceiveValue(new Uri[]{data.getData()});
                    }
                } else {
                    Log.d("[BRBR] FileChooser", "ActivityResultReceived: Handle CAMERA request. path: " + captureUri);
                    activity.filePathCallback.onReceiveValue(new Uri[]{captureUri});
                }
            } else {
                // Sending null on cancel still completes the WebView file chooser request.
                captureUri = null;
                activity.filePathCallback.onReceiveValue(null);
            }
            // Cleared after each delivery so a later result cannot call the same callback again.
            activity.filePathCallback = null;
        } else if (requestCode == 1003 || requestCode == 1004) {
            Uri uri = null;

            if (requestCode == 1003) {
                Log.d("[BRBR] FileChooser", "ActivityResultReceived: Handle GALLERY request");
                if (resultCode == Activity.RESULT_OK && data != null) {
                    uri = data.getData();
                }
            }
            // Camera option: the photo was written to the temp file
            else {
                Log.d("[BRBR] FileChooser", "ActivityResultReceived: Handle Camera request");
                if (resultCode == Activity.RESULT_OK) {
                    if (tempFile != null) {
                        // Matches how onCameraPermission built the camera's output URI: a file URI
                        // before N, a FileProvider content URI from N on.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            uri = Uri.fromFile(tempFile);
                        } else {
                            try {
                                uri = FileProvider.getUriForFile(activity, "com.peldevan.provider", tempFile);
                            } catch (IllegalArgumentException ex) {
                                uri = null;
                            }
                        }
                    }
                }
            }
            final Uri finalUri = uri;
            if (finalUri != null) {
                Log.d("[BRBR] FileChooser", "ActivityResultReceived: run thread to decode");
                // Decoding and encoding a full-size bitmap is slow, so it runs off the UI thread;
                // requestCode is passed so that camera results get the delayed report.
                new Thread(() -> decodeImage(finalUri, requestCode), "activityResultReceivedThread").start();
            } else {
                Log.d("[BRBR] FileChooser", "ActivityResultReceived: fail or canceled");
                notifyImageUpdated(null);
            }
        } else {
            activity.filePathCallback = null;
        }
    }

    // Permission callback
    @Override
    public void onResult(int reqCode, boolean isGranted) {
        // A denied 3004 still opens the plain gallery picker under request 1001, so the file
        // chooser gets a result; other denials only log.
        if (!isGranted) {
            Log.i("[BRBR] FileChooser", "Fail to get permission. reqCode:" + reqCode);
            if (reqCode == 3004) {
                openGallery();
            }
            return;
        }
        if (reqCode == 3004) {
            Log.d("[BRBR] FileChooser", "Get permission. reqCode:" + reqCode);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "IMG_" + System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
            // Pre-creates an empty MediaStore image row whose URI the camera writes into when the
            // user picks the camera entry.
            captureUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Log.d("[BRBR] FileChooser", "mCapturedImageURI:" + captureUri);

            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("image/*");

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

            Intent chooserIntent = Intent.createChooser(galleryIntent, "Image Chooser");
            // EXTRA_INITIAL_INTENTS adds the camera as an extra option beside the gallery apps,
            // and both report under 1001.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{cameraIntent});
            activity.startActivityForResult(chooserIntent, 1001);
        }
    }

    /**
     * Resolves a readable file path, decodes it, downscales, applies EXIF rotation and reports
     * JSON with image, width and height, or reports null. Each way out, including exceptions,
     * reports through notifyImageUpdated.
     */
    public final void decodeImage(@Nullable Uri uri, int requestCode) {
        if (uri == null) {
            notifyImageUpdated(null);
            return;
        }

        Bitmap bitmap = null;
        try {
            String filePath;
            CrashReporter.log("Image received: " + uri);
            Log.d("[BRBR] FileChooser", "Image received: " + uri);
            if ("com.google.android.apps.photos.contentprovider".equals(uri.getAuthority())) {
                // Google Photos
                filePath = FileUris.saveToFile(context, uri, "___temp.jpg");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String path = uri.getPath();
                // A URI path naming ___temp.jpg is the camera's own output, so the known temp path
                // is used without asking the resolver.
                if (path != null && !path.contains("___temp.jpg")) {
                    filePath = ImageUtils.getFilePathFromUri(context, activity.getContentResolver(), uri);
                } else {
                    filePath = tempFilePath;
                }
            } else {
                filePath = ImageUtils.getFilePathFromUri(context, activity.getContentResolver(), uri);
            }
            CrashReporter.log("File path = " + filePath);
            Log.d("[BRBR] FileChooser", "File path = " + filePath);

            if (filePath == null) {
                notifyImageUpdated(null);
                return;
            }
            // decodeFile returns null for unreadable or non-image files rather than throwing.
            bitmap = BitmapFactory.decodeFile(filePath);

            if (bitmap == null) {
                // A resolved path can be an http(s) URL; it is downloaded into tempFile and
                // decoded from there.
                if (filePath.startsWith("http")) {
                    Log.d("[BRBR] FileChooser", "bitmap is null. Try to read directly");
                    try (InputStream input = new URL(filePath).openStream();
                         FileOutputStream output = new FileOutputStream(tempFile)) {
                        int n;
                        byte[] buffer = new byte[4096];
                        // Copies in 4096-byte chunks until read returns -1 at end of stream.
                        while (-1 != (n = input.read(buffer))) {
                            output.write(buffer, 0, n);
                        }
                        filePath = tempFilePath;
                        bitmap = BitmapFactory.decodeFile(filePath);
                        if (bitmap == null) {
                            Log.d("[BRBR] FileChooser", "Direct read fail. Give up.");
                            notifyImageUpdated(null);
                            return;
                        }
                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                        e.printStackTrace();
                        notifyImageUpdated(null);
                        return;
                    }
                } else {
                    Log.d("[BRBR] FileChooser", "Fail to get bitmap");
                    notifyImageUpdated(null);
                    return;
                }
            }

            int targetWidth, targetHeight;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Scales when either side exceeds maxSize, and the longer side becomes maxSize. With
            // maxSize 1000, 4000x3000 gives ratio 0.25 and 1000x750, and 1200x800 gives 1000x666.
            if (w <= maxSize && h <= maxSize) {
                targetWidth = w;
                targetHeight = h;
            } else {
                float ratio;
                if (w > h) {
                    ratio = (float) maxSize / w;
                } else {
                    ratio = (float) maxSize / h;
                }
                Log.d("[BRBR] FileChooser", "Selected ratio = " + ratio);
                targetWidth = (int) (w * ratio);
                targetHeight = (int) (h * ratio);
            }
            Log.d("[BRBR] FileChooser", "Orginal (w,h)=(" + w + "," + h + ") Target (w,h)=(" + targetWidth + "," + targetHeight + ")");

            Matrix matrix = null;
            // EXIF is read from the same file that was decoded, which may be tempFile after a
            // download.
            int rotateDegree = ImageUtils.getExifRotation(new File(filePath));
            if (rotateDegree != 0) {
                Log.d("[BRBR] FileChooser", "Rotation degree = " + rotateDegree);
                matrix = new Matrix();
                matrix.setRotate(rotateDegree);
            }

            // When present, the matrix rotates the image during encoding.
            String uriStr = ImageUtils.encodeBitmapToDataUri(bitmap, targetWidth, targetHeight, maxQuality, matrix);
            if (uriStr == null) {
                Log.d("[BRBR] FileChooser", "Fail to convert as data URL");
                notifyImageUpdated(null);
                return;
            }
            Log.d("[BRBR] FileChooser", "Data URL length=" + uriStr.length());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("image", uriStr);
            // A quarter turn swaps the encoded sides; for example, 1000x750 rotated 90 degrees is
            // reported as width 750 and height 1000.
            if (rotateDegree == 90 || rotateDegree == 270) {
                jsonObject.put("width", targetHeight);
                jsonObject.put("height", targetWidth);
            } else {
                jsonObject.put("width", targetWidth);
                jsonObject.put("height", targetHeight);
            }
            String uriJson = jsonObject.toString();

            // Camera results are reported with a delay
            if (requestCode == 1004) {
                // The posted report, and with it the temp file deletion, runs 2000 ms later on the
                // handler's looper.
                handler.postDelayed(() -> notifyImageUpdated(uriJson), 2000);
            } else {
                notifyImageUpdated(uriJson);
            }

        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to still
            // report null.
            CrashReporter.recordException(e);
            Log.e("[BRBR] FileChooser", "Too big file, maybe");
            e.printStackTrace();
            notifyImageUpdated(null);
        } catch (Exception e) {
            CrashReporter.recordException(e);
            Log.e("[BRBR] FileChooser", "Exception during handling image");
            e.printStackTrace();
            notifyImageUpdated(null);
        } finally {
            if (bitmap != null) {
                // Frees the pixel memory; the data URI string already holds the encoded copy.
                bitmap.recycle();
            }
        }
    }

    public void onAudioPermission(int reqCode, boolean isGranted) {
        // A denial tells the page "audio"; a grant for 3005 opens an audio picker whose result
        // arrives as request 1005.
        if (!isGranted) {
            Log.i("[BRBR] FileChooser", "Fail to get permission. reqCode:" + reqCode);
            activity.evaluateScript("AndroidHandler.OnNoPermission(\"audio\")", false);
            return;
        }
        if (reqCode == 3005) {

            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("audio/*");

            activity.startActivityForResult(galleryIntent, 1005);
        }
    }

    public void onCameraPermission(int reqCode, boolean isGranted) {
        if (!isGranted) {
            Log.i("[BRBR] FileChooser", "Fail to get permission. reqCode:" + reqCode);
            // A denial is reported through the same OnImageUpdated entry point as image results.
            activity.evaluateScript("AndroidHandler.OnImageUpdated(\"permissionerr\")", false);
            return;
        }
        if (reqCode == 3004) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    uri = FileProvider.getUriForFile(activity, "com.peldevan.provider", tempFile);
                } catch (IllegalArgumentException ex) {
                    uri = null;
                }
            } else {
                uri = Uri.fromFile(tempFile);
            }
            // EXTRA_OUTPUT makes the camera write the photo to tempFile, which onActivityResult
            // rebuilds the same way for 1004.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            try {
                activity.startActivityForResult(intent, 1004);
            } catch (ActivityNotFoundException ex) {
                Log.i("[BRBR] FileChooser", "Fail to get permission. ActivityNotFoundException. reqCode:" + reqCode);
                // With no camera app, nothing launches and no result arrives, so the page gets no
                // OnImageUpdated call here.
                return;
            }
            // startActivityForResult returns before the capture happens, so this deletion runs
            // ahead of the camera writing tempFile.
            if (tempFile.exists()) {
                if (tempFile.delete()) {
                    Log.d("[BRBR] FileChooser", "Deleted temp file");
                } else {
                    Log.d("[BRBR] FileChooser", "Failed to delete temp file");
                }
            }
        }
    }

    public void onFilePermission(int reqCode, boolean isGranted) {
        if (!isGranted) {
            Log.i("[BRBR] FileChooser", "Fail to get permission. reqCode:" + reqCode);
            activity.evaluateScript("AndroidHandler.OnImageUpdated(\"permissionerr\")", false);
            return;
        }
        // 3001 clears any leftover temp file, then opens an ACTION_PICK chooser whose result
        // arrives as 1003.
        if(reqCode == 3001) {
            Intent intent = new Intent();
            if (tempFile.exists()) {
                if (tempFile.delete()) {
                    Log.d("[BRBR] FileChooser", "Deleted temp file");
                } else {
                    Log.d("[BRBR] FileChooser", "Failed to delete temp file");
                }
            }
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1003);
        }
    }

    /**
     * Deletes tempFile before each report so the next capture or download starts without it. The
     * page call is moved to the UI thread because this method is also called from the decode
     * worker.
     */
    public final void notifyImageUpdated(final String imageData) {
        if (tempFile.exists()) {
            if (tempFile.delete()) {
                Log.d("[BRBR] FileChooser", "Deleted temp file");
            } else {
                Log.d("[BRBR] FileChooser", "Failed to delete temp file");
            }
        }

        activity.runOnUiThread(() -> {
            if (imageData == null) {
                Log.d("[BRBR] FileChooser", "OnImageUpdated fail notify");
                activity.runScript("AndroidHandler.OnImageUpdated(null)");
            } else {
                Log.d("[BRBR] FileChooser", "OnImageUpdated success notify");
                // The payload sits between single quotes as a JS string literal;
                // JSONObject.toString uses double quotes for its own strings.
                activity.runScript("AndroidHandler.OnImageUpdated('" + imageData + "')");
            }
        });
    }

    /**
     * Uses request 1001, so the result goes to filePathCallback like the chooser in onResult.
     */
    public final void openGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");

        activity.startActivityForResult(galleryIntent, 1001);
    }
}
