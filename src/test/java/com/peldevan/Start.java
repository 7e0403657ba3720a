/*
 * Launches MainActivity once, as a device would, against a local server on port 18080 whose
 * version answers come from system properties. It idles the main looper, prints which of the
 * splash and loading fragments are visible, the visible non-empty texts and any showing dialog,
 * then draws the window into target/screen.png. prepareDevice is shared with SignInTest's setup,
 * so both start from the same WebView package and storage. The server is stopped even when a step
 * throws.
 */
package com.peldevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

import local.server.StandInServer;

/**
 * Starts the app under Robolectric as a device would: `mvn -q test -Dtest=Start`.
 * Options: -Dstart.minAppVersion=N -Dstart.webVersion=N (the stand-in server's version answer).
 * Prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** The device's part: a current WebView and free storage. */
    public static void prepareDevice() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // Reports a WebView package with a version name, as an installed WebView would.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // 1,048,576 blocks in total, of which half (524,288) are free and available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    @Test
    public void start() throws Exception {
        prepareDevice();
        StandInServer server = StandInServer.start(18080,
                Integer.getInteger("start.minAppVersion", 1), Integer.getInteger("start.webVersion", 1));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== screen ==");
            for (int id : new int[] {R.id.fragment_splash, R.id.fragment_loading}) {
                Fragment fragment = activity.getFragmentManager().findFragmentById(id);
                // A fragment counts as shown only when it exists, has a view and that view is
                // VISIBLE.
                if (fragment != null && fragment.getView() != null && fragment.getView().getVisibility() == View.VISIBLE) {
                    System.out.println("fragment: " + fragment.getClass().getSimpleName());
                }
            }
            View decor = activity.getWindow().getDecorView();
            printViews(decor);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + textsOf(dialog.getWindow().getDecorView()));
            }
            // Native graphics mode makes draw produce real pixels; a decor of zero width or height
            // would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // mkdirs just returns false when target already exists.
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static void printViews(View view) {
        // An invisible or gone view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String textsOf(View view) {
        // Any TextView, including buttons, gives its text plus a space and ends the walk there.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        // Each group trims its own result, so two groups of "A","B" and "C","D" join as "A BC D".
        return texts.toString().trim();
    }
}
