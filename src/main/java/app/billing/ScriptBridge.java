package app.billing;

import android.webkit.ValueCallback;

import androidx.annotation.NonNull;

import com.peldevan.MainActivity;

public abstract class ScriptBridge {
    /**
     * Always returns the WebView-backed implementation; callers only see this abstract type.
     */
    public static ScriptBridge create(MainActivity activity) {
        return new AndroidWebView(activity);
    }

    public MainActivity activity;

    public ScriptBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The meaning of color and visibility values is left to the implementation.
     */
    public abstract void setBackgroundColor(int color);
    public abstract void setVisibility(int visibility);
    public abstract boolean setUp();

    public abstract void evaluateScript(String script, ValueCallback<String> callback);
    public abstract void loadUrl(@NonNull String url, @NonNull String msg);

    // Activity lifecycle
    public abstract void destroy();
    public abstract void resumeTimers();
    /** Web timers are paused only by a WebView-backed implementation. */
    public void pauseTimers() {
    }
}
