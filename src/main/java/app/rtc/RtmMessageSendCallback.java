/*
 * Completion handler for sending a channel message: success logs the sent text and forwards the
 * SDK's value, failure logs the error description to the crash reporter and logcat, then forwards
 * the same ErrorInfo.
 */
package app.rtc;

import android.util.Log;

import app.crashreport.CrashReporter;
import app.util.LogFormat;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;

/**
 * Forwards the result of a message send. The text is kept only to log it on success; the callback
 * is optional.
 */
public class RtmMessageSendCallback implements ResultCallback<Void> {
    public final RtmManager manager;
    public final String message;
    /**
     * Raw type, so callers of any result type can be passed; a null callback makes both paths log
     * only.
     */
    public final ResultCallback callback;

    public RtmMessageSendCallback(
            RtmManager manager,
            String message,
            ResultCallback callback
    ) {
        this.manager = manager;
        this.message = message;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Void aVoid) {
        Log.d(manager.tag, String.format("sendMessage %s", message));

        if (null != callback)
            callback.onSuccess(aVoid);
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {
        // Crash reporting comes before the callback, so it is recorded even if the callback
        // throws.
        CrashReporter.log(LogFormat.newBuilder("[RtmManager] mRtmChannel.sendMessage onFailure ").append(errorInfo.getErrorDescription()).toString());
        Log.e(manager.tag, String.format("sendMessage %s", errorInfo.getErrorDescription()));

        if (null != callback)
            callback.onFailure(errorInfo);
    }
}
