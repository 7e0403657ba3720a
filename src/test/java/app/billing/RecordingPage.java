package app.billing;

import android.webkit.ValueCallback;

import com.peldevan.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A page that records the scripts the app evaluates in it, in order. */
public class RecordingPage extends ScriptBridge {
    public final List<String> scripts = new CopyOnWriteArrayList<>();

    public RecordingPage(MainActivity activity) {
        super(activity);
    }

    @Override public void evaluateScript(String script, ValueCallback<String> callback) {
        scripts.add(script);
    }

    @Override public void setMode(int mode) {}
    @Override public void setState(int state) {}
    @Override public boolean isReady() { return true; }
    @Override public void sendMessage(String type, String msg) {}
    @Override public void onPause() {}
    @Override public void onDestroy() {}
}
