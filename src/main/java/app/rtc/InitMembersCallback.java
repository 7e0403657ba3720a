/*
 * Takes the channel member list fetched at the end of the initial attribute load and releases
 * seats held by users who are no longer in the channel. It then reports every member id to the
 * page through OnInitParticipants, together with the current channel id. Nothing happens when the
 * manager has no eventListener. On failure the error is only logged and sent to the crash
 * reporter, and seats stay as they are.
 */
package app.rtc;

import android.util.Log;

import app.crashreport.CrashReporter;
import app.util.LogFormat;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannelMember;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitMembersCallback implements ResultCallback<List<RtmChannelMember>> {
    public final RtmManager manager;
    public InitMembersCallback(
            RtmManager manager
    ) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(List<RtmChannelMember> rtmChannelMembers) {
        Log.d(manager.tag, "mRtmChannel.getMembers: onSuccess");

        if (null != manager.eventListener) {
            String channelId = manager.channel.getId();
            JSONArray usernames = new JSONArray();
            RtcManager rtcManager = manager.eventListener.getRtcManager();
            Log.d(rtcManager.managerTag, "[onInitMembersToCleanMics]");

            LinkedList<String> members = new LinkedList<>();
            // Every member id is collected before any seat is examined, because each open seat is
            // checked against the full list.
            for (RtmChannelMember member: rtmChannelMembers) {
                members.add(member.getUserId());
                usernames.put(member.getUserId());
            }
            for (SeatInfo seatInfo : rtcManager.participants.seats) {
                // Null seats and closed seats are skipped, so only an open seat whose user is
                // absent is cleared.
                if (null != seatInfo && !seatInfo.isClosed) {
                    if (!members.contains(seatInfo.userId)) {
                        LogFormat.logBuilder(LogFormat.newBuilder("[onInitMembersToCleanMics] release invalid mic: "),seatInfo.userId, rtcManager.managerTag);
                        rtcManager.clearSeat(seatInfo.userId);
                    }
                }
            }
            // The id array is passed as one quoted string, which the page has to parse; for
            // example, members a and b produce the argument "[\"a\",\"b\"]".
            rtcManager.activity.evaluateScript(
                    LogFormat.startBuilder("AndroidHandler.OnInitParticipants(", JSONObject.quote(channelId), ", ")
                            .append(JSONObject.quote(usernames.toString()))
                            .append(")").toString(), false);
        }
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {
        CrashReporter.log(LogFormat.newBuilder("[RtmManager] mRtmChannel.getMembers onFailure ").append(errorInfo.getErrorDescription()).toString());
        Log.d(manager.tag, LogFormat.newBuilder("getMemberTocleanMics error occurs").append(errorInfo.toString()).toString());
    }
}
