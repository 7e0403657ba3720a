/*
 * Reports how a channel attribute write for one key and value turned out. Success is logged at
 * debug level. Failure goes to the crash reporter and is logged as an error. Either result is then
 * passed on to an optional wrapped callback; the manager only supplies the log tag.
 */
package app.rtc;

import android.util.Log;

import app.crashreport.CrashReporter;
import app.util.LogFormat;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;

public class AttributeUpdateCallback implements ResultCallback<Void> {
    public final RtmManager manager;
    public final String key;
    public final String value;
    /**
     * May be null; both outcomes then stop after logging.
     */
    public final ResultCallback callback;

    public AttributeUpdateCallback(
            RtmManager manager,
            String key,
            String value,
            ResultCallback callback
    ) {
        this.manager = manager;
        this.key = key;
        this.value = value;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Void aVoid) {
        Log.d(manager.tag, String.format(
                "addOrUpdateChannelAttributes OnSuccess %s %s", key, value
        ));
        if (null != callback)
            callback.onSuccess(aVoid);
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {
        CrashReporter.log(LogFormat.newBuilder("[RtmManager] mRtmClient.addOrUpdateChannelAttributes onFailure ").append(errorInfo.getErrorDescription()).toString());
        Log.e(manager.tag, String.format(
                "addOrUpdateChannelAttributes %s %s %s", key, value, errorInfo.getErrorDescription()
        ));
        if (null != callback)
            callback.onFailure(errorInfo);
    }
}
