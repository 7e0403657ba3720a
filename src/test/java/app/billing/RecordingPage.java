/*
 * Stands in for the app's page in tests: every script the app evaluates is appended to scripts in
 * arrival order, and the other page operations do nothing.
 */
package app.billing;

import android.webkit.ValueCallback;

import com.peldevan.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A page that records the scripts the app evaluates in it, in order. */
public class RecordingPage extends ScriptBridge {
    /**
     * Copy-on-write, so iterating it while a script is added never throws.
     */
    public final List<String> scripts = new CopyOnWriteArrayList<>();

    public RecordingPage(MainActivity activity) {
        super(activity);
    }

    /**
     * The callback is dropped without being called.
     */
    @Override public void evaluateScript(String script, ValueCallback<String> callback) {
        scripts.add(script);
    }

    @Override public void setBackgroundColor(int color) {}
    @Override public void setVisibility(int visibility) {}
    @Override public boolean setUp() { return true; }
    @Override public void loadUrl(String url, String msg) {}
    @Override public void destroy() {}
    @Override public void resumeTimers() {}
}
