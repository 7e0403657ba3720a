/*
 * Tests picking and capturing images, picking music, and answering the page's file input. The
 * tests call the bridge or chrome client, answer permission requests by hand, and feed results
 * back through ShadowActivity. writeJpeg makes real JPEG files of a chosen size and EXIF
 * orientation, and imageResult parses the JSON inside the OnImageUpdated script. Permission codes
 * pair with activity request codes: 3001 with 1003 for the gallery, 3004 with 1004 for the camera
 * or 1001 for the page's file input, and 3005 with 1005 for audio. Two content providers supply a
 * media store insert and a gallery row whose path cannot be reached.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageChooserTest extends MediaTestBase {
    /**
     * These equal PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
     */
    private static final int GRANTED = 0, DENIED = -1;

    /** A real JPEG of w x h, with an EXIF orientation tag unless orientation is 0. */
    static void writeJpeg(File file, int w, int h, int orientation) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // ImageIO encodes a blank RGB image of the requested size.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] body = jpeg.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The orientation segment goes right after the two-byte start marker, and the rest of
        // ImageIO's output follows from offset 2.
        out.write(body, 0, 2);   // SOI
        if (orientation != 0) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                    'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0,
                    0, 0, 0, 0});
        }
        out.write(body, 2, body.length - 2);
        Files.write(file.toPath(), out.toByteArray());
    }

    private ShadowActivity.IntentForResult nextForResult() {
        // The test fails here if no activity was started for a result.
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(r);
        return r;
    }

    private JSONObject imageResult() throws Exception {
        String s = awaitScript("AndroidHandler.OnImageUpdated(");
        assertNotNull(s);
        assertTrue(s, s.startsWith("AndroidHandler.OnImageUpdated('{"));
        // 31 is the length of "AndroidHandler.OnImageUpdated('", and the final 2 characters are
        // "')", leaving just the JSON object.
        JSONObject json = new JSONObject(s.substring(31, s.length() - 2));
        assertTrue(json.getString("image").startsWith("data:image/jpeg;base64,"));
        return json;
    }

    @Test
    public void pickedImageIsScaledAndSent() throws Exception {
        File photo = new File(activity.getFilesDir(), "photo.jpg");
        // 1600x1200 with maxSize 800 should come back as 800x600, keeping 4:3.
        writeJpeg(photo, 1600, 1200, 0);
        bridge.openFileChooser2("file", 80, 800);
        // The permission result is delivered by hand because the test itself plays the part of the
        // user's answer.
        activity.onRequestPermissionsResult(3001, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {GRANTED});
        ShadowActivity.IntentForResult r = nextForResult();
        assertEquals(1003, r.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        JSONObject json = imageResult();
        assertEquals(800, json.getInt("width"));
        assertEquals(600, json.getInt("height"));

        scripts.clear();
        // With the permission already granted, the chooser starts without a request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        bridge.openFileChooser2("file", 80, 800);
        r = nextForResult();   // granted: no question asked
        // A cancelled chooser sends null to the page.
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertEquals("AndroidHandler.OnImageUpdated(null)", awaitScript("AndroidHandler.OnImageUpdated"));

        scripts.clear();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        bridge.openFileChooser2("file", 80, 800);
        activity.onRequestPermissionsResult(3001, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {DENIED});
        // A denial sends "permissionerr" in double quotes.
        assertEquals("AndroidHandler.OnImageUpdated(\"permissionerr\")", awaitScript("AndroidHandler.OnImageUpdated"));
    }

    @Test
    public void cameraPhotoIsSentTwoSecondsLater() throws Exception {
        bridge.openFileChooser2("camera", 90, 500);
        // The camera asks under 3004 for storage write and camera permissions together.
        assertEquals(3004, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3004, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA}, new int[] {GRANTED, GRANTED});
        ShadowActivity.IntentForResult r = nextForResult();
        assertEquals(1004, r.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        Uri output = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.peldevan.provider", output.getAuthority());

        // The photo is written into the chooser's temp file between launching the capture and
        // delivering its result, with orientation 6.
        writeJpeg(activity.mActivityResultHandler.tempFile, 400, 300, 6);
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, null);
        // The result is handled on a thread of this name, so joining it ensures the file has been
        // read before the looper runs.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("activityResultReceivedThread")) t.join(5000);
        }
        idle();
        // Nothing has been sent yet; the 2000 ms of looper time below releases the delayed script.
        assertNull(find("AndroidHandler.OnImageUpdated"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        JSONObject json = imageResult();
        // Orientation 6 swaps the sides: 400x300 becomes 300x400, already within 500.
        assertEquals(300, json.getInt("width"));   // turned a quarter
        assertEquals(400, json.getInt("height"));

        scripts.clear();
        bridge.openFileChooser2("camera", 90, 500);
        activity.onRequestPermissionsResult(3004, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA}, new int[] {GRANTED, DENIED});
        assertEquals("AndroidHandler.OnImageUpdated(\"permissionerr\")", awaitScript("AndroidHandler.OnImageUpdated"));
    }

    @Test
    public void scalingAndExifRotationSizes() throws Exception {
        ImageChooser chooser = activity.mActivityResultHandler;
        // Examples: 1200x800 at max 1000 scales by 1000/1200 to 666.67, truncated to 666; 600x400
        // is below max and is not enlarged; 800x1600 is limited by height to 200x400; 1600x1200
        // scales to 800x600, then orientations 6 and 8 swap it to 600x800 and 3 keeps it.
        int[][] cases = {
                // w, h, orientation, maxSize, expected width, expected height
                {1200, 800, 0, 1000, 1000, 666},
                {600, 400, 0, 1000, 600, 400},
                {800, 1600, 0, 400, 200, 400},
                {1600, 1200, 6, 800, 600, 800},
                {1600, 1200, 8, 800, 600, 800},
                {1600, 1200, 3, 800, 800, 600},
        };
        for (int[] c : cases) {
            File f = new File(activity.getFilesDir(), "img.jpg");
            writeJpeg(f, c[0], c[1], c[2]);
            chooser.maxSize = c[3];
            scripts.clear();
            // decodeImage is called directly with 1003, skipping the permission and chooser steps.
            chooser.decodeImage(Uri.fromFile(f), 1003);
            JSONObject json = imageResult();
            assertEquals(c[4], json.getInt("width"));
            assertEquals(c[5], json.getInt("height"));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // a path that is no file decodes to no bitmap
    public void failedRemoteImageDownloadStillAnswersThePage() throws Exception {
        // Content under this authority resolves to the unreachable address that Remote returns.
        Robolectric.setupContentProvider(Remote.class, "remote.test");
        activity.mActivityResultHandler.decodeImage(Uri.parse("content://remote.test/images/1"), 1003);
        // The failed download still answers the page, with null.
        assertEquals("AndroidHandler.OnImageUpdated(null)", awaitScript("AndroidHandler.OnImageUpdated"));
    }

    /** A gallery whose image lives at an address that can't be reached. */
    public static class Remote extends Media {
        /**
         * Every query returns one row whose _data column points at port 1 on localhost.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_data"});
            c.addRow(new Object[] {"http://127.0.0.1:1/photo.jpg"});
            return c;
        }
    }

    @Test
    public void pickedMusicPathIsSent() throws Exception {
        Uri song = Uri.parse("content://media.test/audio/tune.mp3");
        // The picked song's content is three bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(song, new ByteArrayInputStream(new byte[] {1, 2, 3}));
        bridge.openFileChooser2("audio", 0, 0);
        activity.onRequestPermissionsResult(3005, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {GRANTED});
        ShadowActivity.IntentForResult r = nextForResult();
        assertEquals(1005, r.requestCode);
        assertEquals("audio/*", r.intent.getType());
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(song));
        // The copy is named after the last path segment and kept in the cache dir. Its slashes
        // appear as \/ in the script, and its length of 3 shows the bytes were copied.
        File copy = new File(activity.getCacheDir(), "tune.mp3");
        assertEquals("AndroidHandler.UpdateMusicFilePath(\"" + copy.getPath().replace("/", "\\/") + "\", \"tune.mp3\")",
                awaitScript("AndroidHandler.UpdateMusicFilePath"));
        assertEquals(3, copy.length());

        bridge.openFileChooser2("audio", 0, 0);
        activity.onRequestPermissionsResult(3005, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {DENIED});
        // A denied audio permission sends OnNoPermission("audio"), not an image result.
        assertEquals("AndroidHandler.OnNoPermission(\"audio\")", awaitScript("AndroidHandler.OnNoPermission"));
    }

    @After
    public void dropWebViewProvider() {
        // The provider is a static field, so it is cleared to keep the proxy out of other tests.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }

    @Test
    public void pageFileInputIsAnsweredUnder1001() throws Exception {
        AtomicReference<Uri[]> answer = new AtomicReference<>();
        ValueCallback<Uri[]> callback = answer::set;
        Uri picked = Uri.parse("content://media.test/images/9");
        // The camera entry needs the media store insert that Media answers.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // the WebView's part of parseResult: the picked URI
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class},
                (p, m, a) -> m.getName().equals("parseFileChooserResult") ? new Uri[] {((Intent) a[1]).getData()} : null);
        // The provider proxy returns the statics proxy for getStatics, and the statics return the
        // result intent's data as a one-element array.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
                (p, m, a) -> m.getName().equals("getStatics") ? statics : null));

        // With capture enabled, the camera permissions are requested under 3004 first, and then a
        // chooser opens under 1001.
        web.new ChromeClient().onShowFileChooser(null, callback, params(true));
        assertEquals(3004, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3004, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA}, new int[] {GRANTED, GRANTED});
        ShadowActivity.IntentForResult r = nextForResult();
        assertEquals(1001, r.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answer.get()[0]);
        // The callback is cleared once answered, so a later result cannot reach it again.
        assertNull(activity.filePathCallback);

        // A non-null preset makes the null delivered on cancel visible.
        answer.set(new Uri[0]);
        // Without capture, no permission is asked and GET_CONTENT opens directly.
        web.new ChromeClient().onShowFileChooser(null, callback, params(false));
        r = nextForResult();
        assertEquals(1001, r.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        // Cancelling passes null to the callback.
        assertNull(answer.get());
    }

    /** The device's media store, as far as the camera entry needs it. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        /**
         * Every insert returns the given URI with id 1 appended.
         */
        public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static WebChromeClient.FileChooserParams params(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }
}
