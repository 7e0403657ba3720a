/*
 * Continues a participant-count request once its awaited step succeeds, by asking the RTM client
 * for the member count of one channel. The count reaches the page through MemberCountCallback.
 * When this class's own step fails, it calls AndroidHandler.OnParticipantsCount with false and
 * null, then records the error with the crash reporter.
 */
package app.rtc;

import android.util.Log;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;

import java.util.ArrayList;

import org.json.JSONObject;

import app.crashreport.CrashReporter;

public class CountParticipantsCallback implements ResultCallback<Void> {
    public final RtcManager manager;
    public final String channel;

    public CountParticipantsCallback(RtcManager manager, String channel) {
        this.manager = manager;
        this.channel = channel;
    }

    @Override
    public void onSuccess(Void responseInfo) {
        Log.d(manager.managerTag, "countParticipants onSuccess");
        RtmManager rtm = manager.rtmManager;
        MemberCountCallback countCallback = new MemberCountCallback(this);
        // If the client call throws, the same failure path in MemberCountCallback runs with code
        // -99, so the page still gets a false result.
        try {
            JSONObject result = new JSONObject();
            ArrayList<String> channels = new ArrayList<>();
            channels.add(channel);
            rtm.client.getChannelMemberCount(channels, new RtmMemberCountCallback(rtm, channel, result, countCallback));
        } catch (Exception e) {
            countCallback.onFailure(new ErrorInfo(-99, "Failed to getChannelMambers"));
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {
        try {
            Log.w(manager.managerTag, "countParticipants onFailure : " + errorInfo.getErrorDescription());
            manager.activity.evaluateScript("AndroidHandler.OnParticipantsCount(false, '" + RtcManager.escapeSingleQuoted(channel) + "', null)", false);
            // The exception is thrown only so that the catch below hands it, with code and
            // description, to the crash reporter; the page has already been told.
            throw new Exception("countParticipants onFailure : code=" + errorInfo.getErrorCode() + ", desc=" + errorInfo.getErrorDescription());
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
    }
}
