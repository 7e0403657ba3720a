/*
 * Handles a requested channel member list. When eventListener is set, the member ids are collected
 * in list order into a JSON array and sent to the page's OnListParticipants with a leading true
 * and the current channel id. The optional callback is then completed with null. On failure the
 * error goes to the crash reporter and to the callback, and nothing is sent to the page.
 */
package app.rtc;

import app.crashreport.CrashReporter;
import app.util.LogFormat;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannelMember;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RtmMemberListCallback implements ResultCallback<List<RtmChannelMember>> {
    public final RtmManager manager;
    public final ResultCallback callback;

    public RtmMemberListCallback(
            RtmManager manager,
            ResultCallback callback
    ) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onSuccess(List<RtmChannelMember> rtmChannelMembers) {
        if (null != manager.eventListener) {
            String channelId = manager.channel.getId();
            JSONArray usernames = new JSONArray();
            for (RtmChannelMember member : rtmChannelMembers)
                usernames.put(member.getUserId());
            // As in the init path, the array arrives as one quoted string that the page parses.
            manager.eventListener.getRtcManager().activity.evaluateScript(
                    LogFormat.startBuilder("AndroidHandler.OnListParticipants(true, ", JSONObject.quote(channelId), ", ")
                            .append(JSONObject.quote(usernames.toString()))
                            .append(")").toString(), false);
        }
        // Runs even when eventListener is null, so the caller still learns that the request
        // finished.
        if (null != callback) {
            callback.onSuccess(null);
        }
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {
        CrashReporter.log(LogFormat.newBuilder("[RtmManager] mRtmChannel.getMembers onFailure ").append(errorInfo.getErrorDescription()).toString());
        if (null != callback) {
            callback.onFailure(errorInfo);
        }
    }
}
