/*
 * Turns the activity's WebView layout element into a script host for the app. setUp configures its
 * settings, installs a JavaScript interface named MyAndroid, and attaches the nested ViewClient
 * and ChromeClient. ViewClient serves static requests for the configured server from bundled
 * assets and answers certificate errors with a cancel-only dialog. ChromeClient sends file inputs
 * to native pickers and grants media permissions only to the server's own https origin. A global
 * layout listener reports the visible window frame to the page and records the largest and current
 * sizes in public fields. Each synchronized operation returns early while webView is null, so
 * setUp must run first.
 */
package app.billing;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldevan.MainActivity;
import com.peldevan.R;

import app.crashreport.CrashReporter;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class AndroidWebView extends ScriptBridge {

    public AndroidWebView(MainActivity activity) {
        super(activity);
    }

    /**
     * Page-load hooks for the WebView. Only request interception and certificate errors differ
     * from the defaults; the other overrides just delegate.
     */
    public class ViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        /**
         * Returning false lets the WebView load every link itself instead of handing it to another
         * app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest webResourceRequest) {
            Uri url = webResourceRequest.getUrl();
            String server = url.getHost();
            String path = url.getPath();
            Map<String,String> headers = webResourceRequest.getRequestHeaders();
            String accept = headers.get("Accept");
            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            // Chosen before the host check, so it is computed for every request even when no asset
            // is served.
            String mimeType = null;

            // fixed MIME types for scripts and web fonts, the rest comes from the system map
            switch (extension) {
                case "js":
                    mimeType = "text/javascript"; break;
                case "woff":
                    mimeType = "application/font-woff"; break;
                case "woff2":
                    mimeType = "application/font-woff2"; break;
                case "ttf":
                    mimeType = "application/x-font-ttf"; break;
                case "eot":
                    mimeType = "application/vnd.ms-fontobject"; break;
                case "svg":
                    mimeType = "image/svg+xml"; break;
                default:
                    mimeType = mimeMap.getMimeTypeFromExtension(extension); break;
            }

            if (MainActivity.serverAddr.startsWith("https://" + server)) {
                Context ctx = activity.getApplicationContext();
                AssetManager assetManager = ctx.getResources().getAssets();
                // getPath can return null; an empty path fails every prefix test below.
                if (path == null) path = "";
                if (path.startsWith("/images") || path.startsWith("/webonly") || path.startsWith("/fonts")
                        || path.startsWith("/css") || path.startsWith("/scss")) {
                    // The URL path maps directly under the assets folder public, keeping its
                    // leading slash.
                    String fn = "public" + path;
                    // Any exception, such as a missing asset file, is swallowed so the request
                    // falls back to the network through the final super call.
                    try {
                        // When neither the switch nor the system map knows the extension, the
                        // request's Accept header becomes the content type, and it may itself be
                        // null.
                        String type = mimeType != null ? mimeType : accept;
                        InputStream contents = assetManager.open(fn);
                        return new WebResourceResponse(type, "utf-8", contents) ;
                    } catch (Exception ex) {
                        // ignore exception
                    }
                }
            }

            return super.shouldInterceptRequest(view, webResourceRequest);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
            Log.e("[BRBR] AndroidWebView", "onReceivedSslError - BuildConfig.DEBUG is false");
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            // The page is never loaded over an untrusted connection: the only answer is cancel.
            dialog.setMessage("Server security SSL Certificate seems invalid. The page can't be loaded.");
            // Not cancelable, so the dialog cannot be dismissed by back press without going
            // through the cancel button.
            dialog.setCancelable(false);
            dialog.setNegativeButton("cancel", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialogInterface, int which) {
                    handler.cancel();
                }
            });
            // A finishing activity can no longer host a new dialog window, so none is shown then.
            if (!activity.isFinishing()) {
                dialog.create().show();
            }
        }
    }

    /**
     * Browser-side hooks: title changes are ignored, file inputs open native pickers, and
     * permission requests are filtered by origin.
     */
    public class ChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
        }

        /**
         * Any callback still pending from an earlier chooser is completed with null first, because
         * the WebView expects each callback to be answered once. The new callback is stored on the
         * activity, which completes it when a picker returns. Returns true on every path, leaving
         * the stored callback to the activity.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (activity.filePathCallback != null) {
                activity.filePathCallback.onReceiveValue(null);
            }
            activity.filePathCallback = filePathCallback;
            // Cleared so that nothing left over from a previous chooser carries into this one.
            activity.mFileUri = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d("[BRBR] AndroidWebView", "fileChooserParams in onShowFileChooser" + fileChooserParams);
                // Audio takes precedence over image when both types are present. If neither is
                // present, no picker opens.
                HashSet<String> acceptTypes = new HashSet<>(Arrays.asList(fileChooserParams.getAcceptTypes()));
                if (acceptTypes.contains("audio/*")) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("audio/*");
                    // Request code 1001 marks this audio pick when the result comes back to the
                    // activity.
                    activity.startActivityForResult(intent, 1001);
                } else if (acceptTypes.contains("image/*")) {
                    ImageChooser chooser = activity.mActivityResultHandler;
                    // When the input asks for capture, the camera path starts by requesting camera
                    // permission, passing the chooser as the callback. Otherwise only the gallery
                    // opens.
                    if (fileChooserParams.isCaptureEnabled()) {
                        Log.d("[BRBR] FileChooser", "open Camera And Gallery");
                        chooser.permissionRequester.requestCameraPermission(chooser);
                    } else {
                        Log.d("[BRBR] FileChooser", "open Gallery Only");
                        chooser.openGallery();
                    }
                }
            }

            return true;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // ここで承認すれば、すぐに使える。
                        Uri origin = request.getOrigin();
                        String serverHost = Uri.parse(MainActivity.serverAddr).getHost();
                        if (origin != null && "https".equals(origin.getScheme())
                                && serverHost != null && serverHost.equalsIgnoreCase(origin.getHost())) {
                            Log.d("[BRBR] AndroidWebView", "Permission Request will be granted directly");
                            request.grant(request.getResources());
                        } else {
                            Log.d("[BRBR] AndroidWebView", "Permission Request denied for origin " + origin);
                            request.deny();
                        }
                    }
                }
            });
        }
    }

    /**
     * Idempotent: once webView is set, later calls return true without configuring anything again.
     * The Chrome version is the text after the seven-character Chrome/ prefix of a user-agent
     * token. If no such token exists or reading fails, UNKNOWN is stored and toString reports it.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public synchronized boolean setUp() {
        if (webView != null) return true;
        webView = activity.findViewById(R.id.webView);
        Log.d("[BRBR] AndroidWebView", "webView init: " + webView);
        try {
            String ua = webView.getSettings().getUserAgentString();
            // If several tokens start with Chrome/, the last one wins.
            for (String token: ua.split(" ")) {
                if (token.startsWith("Chrome/")) chromeVersion = token.substring(7);
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
            e.printStackTrace();
        }
        if (chromeVersion == null) chromeVersion = "UNKNOWN";

        // This is a static switch, so it turns off remote debugging of page contents for every
        // WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);

        WebSettings webSettings = webView.getSettings();
        // Fixed at 100 percent so the system font-size setting does not rescale page text.
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // 音声再生をする場合に、最初の音声をユーザー操作に依存しなくできる。
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Page scripts reach this object as window.MyAndroid.
        AndWebViewJsInterface androidInterface = new AndWebViewJsInterface(activity);
        webView.addJavascriptInterface(androidInterface, "MyAndroid");
        webView.setWebViewClient(new ViewClient());
        webView.setWebChromeClient(new ChromeClient());

        webView.setBackgroundColor(Color.TRANSPARENT);
        // Applies the visibility recorded by any setVisibility call made before setUp.
        webView.setVisibility(visibility);

        // Runs on every layout pass of the window, for example when the soft keyboard opens. The
        // page receives the WebView height and the visible frame's top and bottom, such as
        // OnGlobalLayoutChanged(1800, 60, 1100) when a keyboard covers the lower part.
        webView.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // destroy sets webView to null but leaves this listener registered, so later
                    // callbacks stop here.
                    if (webView == null) return;

                    Rect r = new Rect();
                    webView.getRootView().getWindowVisibleDisplayFrame(r);
                    int screenWidth = webView.getRootView().getWidth();
                    int screenHeight = webView.getHeight();

                    String	script = String.format(Locale.US, "AndroidHandler.OnGlobalLayoutChanged(%d, %d, %d)",
                        screenHeight, r.top, r.bottom);
                    activity.evaluateScript(script, false);
                    Log.d("[BRBR] AndroidWebView", "onGlobalLayout(). screen: " + screenWidth + "x" + screenHeight +", rect: " + r);
                    // The maximum only grows. Example: a 1080x2200 frame followed by 1080x1100
                    // keeps 1080x2200. If either side is exceeded, both sides are replaced by the
                    // current frame's sides.
                    if (r.width() > maxWidth || r.height() > maxHeight) {
                        Log.d("[BRBR] AndroidWebView", "mMaxScreenSize: "
                                + maxWidth + "x" + maxHeight
                                + " -> " + r.width() + "x" + r.height());
                        maxWidth = r.width();
                        maxHeight = r.height();
                    }
                    // Any change in the visible frame size sets layoutChanged; nothing in this
                    // class clears it.
                    if (layoutWidth != r.width() || layoutHeight != r.height()) {
                        Log.d("[BRBR] AndroidWebView", "mLayoutSize: "
                                + layoutWidth + "x" + layoutHeight
                                + " -> " + r.width() + "x" + r.height());
                        layoutWidth = r.width();
                        layoutHeight = r.height();
                        layoutChanged = true;
                    }
                }
            });
        return true;
    }

    /**
     * Child views are removed before the WebView is destroyed. Nulling the field then turns the
     * other synchronized operations into no-ops.
     */
    @Override
    public synchronized void destroy() {
        if (webView == null) return;

        webView.removeAllViews();
        webView.destroy();
        webView = null;
    }

    @Override
    public synchronized void resumeTimers() {
        if (webView == null) return;

        webView.resumeTimers();
    }

    @Override
    public synchronized void pauseTimers() {
        if (webView == null) return;

        webView.pauseTimers();
    }

    @Override
    public synchronized void setBackgroundColor(int color) {
        if (webView == null) return;
        webView.setBackgroundColor(color);
    }

    /**
     * The value is stored even without a WebView so that setUp can apply it later.
     */
    @Override
    public synchronized void setVisibility(int visibility) {
        this.visibility = visibility;
        if (webView == null) return;
        webView.setVisibility(visibility);
    }

    /**
     * Before loading, compares the minWebVersion saved in the activity's private preferences (0
     * when absent) with the activity's current value. If the saved value is lower, the whole
     * cache, disk files included, is cleared and the new value is saved. Example: saved 3 and
     * current 5 clears the cache and stores 5; saved 5 and current 5 changes nothing. A failure in
     * this check is printed and the URL still loads.
     */
    @Override
    public synchronized void loadUrl(String url, String message) {
		if (webView == null) return;
		try {
            // サーバーが要求するminWebVersionが保存済みの値より新しい場合はキャッシュをクリアする
            SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
            Log.d("[BRBR] AndroidWebView", "Get SharedPreference minWebVersion="+pref.getInt("minWebVersion", 0)+", readFromServer"+activity.minWebVersion);

            if (pref.getInt("minWebVersion", 0) < activity.minWebVersion) {
                Log.d("[BRBR] AndroidWebView", "Save minWebVersion to SharedPreference" + activity.minWebVersion);
                webView.clearCache(true);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("minWebVersion", activity.minWebVersion);
                editor.apply();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        webView.loadUrl(url);
	}

    /**
     * Runs the script in the current page; the callback, if any, receives the result as a JSON
     * string.
     */
    @Override
    public synchronized void evaluateScript(String script, ValueCallback<String> callback) {
        if (webView == null) return;
            webView.evaluateJavascript(script, callback);
    }

	@Override
    public String toString() {
	    return "WebView(Chrome/" + chromeVersion + ")";
    }

    /**
     * Null until setUp and again after destroy; every guard in this class tests it.
     */
    public WebView webView = null;
    /**
     * Set once by setUp, from the user agent or as UNKNOWN.
     */
    public String chromeVersion = null;
    public int visibility = View.VISIBLE;
    /**
     * The largest visible frame width and height seen so far, each updated independently by the
     * layout listener.
     */
    public int maxWidth = 0;
    public int maxHeight = 0;
    /**
     * The most recent visible frame size, compared on each layout pass to detect changes.
     */
    public int layoutWidth = 0;
    public int layoutHeight = 0;
    public boolean layoutChanged;
};
