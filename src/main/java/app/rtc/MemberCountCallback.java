/*
 * Delivers the member count of one channel to the page, reading the manager and the channel name
 * from the CountParticipantsCallback that created it. A readable count calls
 * AndroidHandler.OnParticipantsCount with true, the channel and the count. A missing count key or
 * any RTM failure calls it with false and null and records the error with the crash reporter.
 */
package app.rtc;

import android.util.Log;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

import app.crashreport.CrashReporter;

public class MemberCountCallback implements ResultCallback<JSONObject> {
    public final CountParticipantsCallback owner;

    public MemberCountCallback(CountParticipantsCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(JSONObject responseInfo) {
        Log.d(owner.manager.managerTag, "getChannelMemberCount onSuccess");

        try {
            // The count goes into the script as a bare value, so a count of 3 for channel room
            // yields OnParticipantsCount(true, 'room', 3).
            String count = responseInfo.get("count").toString();
            owner.manager.activity.evaluateScript("AndroidHandler.OnParticipantsCount(true, '" + RtcManager.escapeSingleQuoted(owner.channel) + "', " + count +")",false);
        } catch (JSONException e) {
            owner.manager.activity.evaluateScript("AndroidHandler.OnParticipantsCount(false, '" + RtcManager.escapeSingleQuoted(owner.channel) + "', null)",false);
            CrashReporter.recordException(e);
        }
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {
        try {
            Log.w(owner.manager.managerTag, "getChannelMemberCount onFailure : "+errorInfo.getErrorDescription());
            owner.manager.activity.evaluateScript("AndroidHandler.OnParticipantsCount(false, '" + RtcManager.escapeSingleQuoted(owner.channel) + "', null)",false);
            // Thrown only to give the crash reporter an exception carrying the error code and
            // description.
            throw new Exception("getChannelMemberCount onFailure : code=" + errorInfo.getErrorCode() + ", desc=" + errorInfo.getErrorDescription());
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
    }
}
