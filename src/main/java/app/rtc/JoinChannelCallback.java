/*
 * Reports the outcome of the RTM channel join that follows a successful RTC join. On success it
 * calls OnJoinChannelSuccess on the page. On failure it leaves the RTC channel, sets the local
 * user to role 2 and then calls OnJoinChannelFailure, so the user is not left in the RTC channel
 * without the RTM one.
 */
package app.rtc;

import android.util.Log;

import io.agora.rtc.RtcEngine;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;

import app.crashreport.CrashReporter;

public class JoinChannelCallback implements ResultCallback<Void> {
    public final RtcEventCallback callback;
    public final String channel;

    public JoinChannelCallback(RtcEventCallback callback, String channel) {
        this.callback = callback;
        this.channel = channel;
    }

    @Override
    public void onSuccess(Void responseInfo) {
        callback.rtcManager.activity.evaluateScript("AndroidHandler.OnJoinChannelSuccess('" + RtcManager.escapeSingleQuoted(channel) + "')", false);
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {
        Log.d(callback.rtcManager.managerTag, "onFailure " + errorInfo.getErrorDescription());
        RtcEngineManager rtc = callback.rtcManager.engineManager;
        RtcEngine engine = rtc.rtcEngine;
        // Without an engine there is nothing to leave, so only a crash-report log line is written
        // before the page is told.
        if (engine != null) {
            engine.leaveChannel();
            rtc.setClientRole(2);
        } else {
            CrashReporter.log("[RtcManager] leaveChannel - mRtcEngine is null");
        }
        callback.rtcManager.activity.evaluateScript("AndroidHandler.OnJoinChannelFailure('" + RtcManager.escapeSingleQuoted(channel) + "')", false);
    }

}
