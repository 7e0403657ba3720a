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
     * The meaning of mode and state values is left to the implementation.
     */
    public abstract void setMode(int mode);
    public abstract void setState(int state);
    public abstract boolean isReady();

    public abstract void evaluateScript(String script, ValueCallback<String> callback);
    public abstract void sendMessage(@NonNull String type, @NonNull String msg);

    // Activity lifecycle
    public abstract void onPause();
    public abstract void onDestroy();
    /** Web timers are paused only by a WebView-backed implementation. */
    public void pauseTimers() {
    }
}
