/*
 * Completes a channel join started by RtmManager.joinRtmChannel. On success it makes the new
 * channel the manager's current one, starts loading that channel's attributes from attempt 0, and
 * then forwards success to the optional callback. On failure it logs the error but still stores
 * the channel, so a later leaveChannel leaves and releases it, and then forwards the failure.
 */
package app.rtc;

import android.util.Log;

import app.crashreport.CrashReporter;
import app.util.LogFormat;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannel;

public class RtmChannelJoinCallback implements ResultCallback<Void> {
    public final RtmManager manager;
    public final RtmChannel channel;
    public final String channelId;
    public final ResultCallback<Void> callback;

    public RtmChannelJoinCallback(
            RtmManager manager,
            RtmChannel channel,
            String channelId,
            ResultCallback<Void> callback
    ) {
        this.manager = manager;
        this.channel = channel;
        this.channelId = channelId;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Void aVoid) {
        Log.d(manager.tag, "rtm join success");
        manager.channel = channel;
        manager.getChannelAttributes(channelId, 0);
        if (null != callback)
            callback.onSuccess(aVoid);
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {
        CrashReporter.log(LogFormat.newBuilder("[RtmManager] rtmChannel.join onFailure ").append(errorInfo.getErrorDescription()).toString());
        manager.channel = channel;
        Log.e(manager.tag, String.format("rtm join %s", errorInfo.getErrorDescription()));
        if (null != callback)
            callback.onFailure(errorInfo);
    }
}
