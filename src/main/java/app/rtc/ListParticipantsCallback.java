/*
 * Result handler for a channel member request: success is only logged, while failure tells the
 * page through OnListParticipants(false, channel, null).
 */
package app.rtc;

import android.util.Log;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;

public class ListParticipantsCallback implements ResultCallback<Void> {
    public final RtcManager manager;
    public final String channel;

    public ListParticipantsCallback(RtcManager manager, String channel) {
        this.manager = manager;
        this.channel = channel;
    }

    @Override
    public void onSuccess(Void responseInfo) {
        Log.d(manager.managerTag, "getChannelMembers onSuccess");
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {
        Log.w(manager.managerTag, "getChannelMembers onFailure : "+errorInfo.getErrorDescription());
        // The channel sits inside a single-quoted script literal, hence the escaping, so a quote
        // in its name cannot end the string early.
        manager.activity.evaluateScript("AndroidHandler.OnListParticipants(false, '" + RtcManager.escapeSingleQuoted(channel) + "', null)", false);
    }

}
