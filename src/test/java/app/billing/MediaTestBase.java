package app.billing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.peldevan.MainActivity;

import app.rtc.RtcManager;
import com.peldevan.Start;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Launches the app, gets the page's bridge and records the scripts the app sends to the page. */
public abstract class MediaTestBase {
    protected MainActivity activity;
    protected AndWebViewJsInterface bridge;
    protected AndroidWebView web;
    protected List<String> scripts;

    @Before
    public void launch() {
        Start.prepareDevice();
        if (RtcManager.instance != null) {
            RtcManager.instance.release(); // a new process starts without the voice singletons
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        web = (AndroidWebView) activity.mWebView;
        RecordingPage page = new RecordingPage(activity);
        activity.mWebView = page;
        scripts = page.scripts;
        bridge = new AndWebViewJsInterface(activity);
        bridge.runFirstScript();
        idle();
        scripts.clear();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String find(String prefix) {
        for (String s : scripts) {
            if (s.startsWith(prefix)) return s;
        }
        return null;
    }

    /** Runs the main looper until a script starting with prefix arrives (at most 5 s). */
    protected String awaitScript(String prefix) {
        long end = System.nanoTime() + 5_000_000_000L;
        do {
            idle();
            if (find(prefix) != null) return find(prefix);
            pause(10);
        } while (System.nanoTime() < end);
        return null;
    }

    protected static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the storage thread has run everything posted before. */
    protected void drainStorage() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.mSessionHelper.handler.post(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        idle();
    }
}
