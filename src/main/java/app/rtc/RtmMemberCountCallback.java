/*
 * Turns a member count query into a JSON result for a caller's callback, which hears either
 * success with the filled object or a failure, after that failure has been logged to the crash
 * reporter.
 */
package app.rtc;

import app.crashreport.CrashReporter;
import app.util.LogFormat;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannelMemberCount;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the member count of channelId into json under "count", then passes that same object to
 * the callback.
 */
public class RtmMemberCountCallback implements ResultCallback<List<RtmChannelMemberCount>> {
    public final String channelId;
    public final JSONObject json;
    /**
     * Raw type, so the JSONObject can be delivered as the success value.
     */
    public final ResultCallback callback;

    public RtmMemberCountCallback(
            RtmManager manager,
            String channelId,
            JSONObject json,
            ResultCallback callback
    ) {
        this.channelId = channelId;
        this.json = json;
        this.callback = callback;
    }

    @Override
    public void onSuccess(List<RtmChannelMemberCount> rtmChannelMemberCounts) {
        try {
            // If no entry matches, json is passed on without "count". If several match, the last
            // one wins.
            for (RtmChannelMemberCount rtmChannelMemberCount: rtmChannelMemberCounts) {
                String channel = rtmChannelMemberCount.getChannelID();
                if (channel.equals(channelId)) {
                    int memberCount = rtmChannelMemberCount.getMemberCount();
                    // A count of 0 is still written.
                    json.put("count", memberCount);
                }
            }
            // The caller gets back the very object it passed in, now possibly holding "count".
            if (null != callback)
                callback.onSuccess(json);
        } catch (JSONException e) {
            CrashReporter.log(LogFormat.newBuilder("[RtmManager] mRtmClient.getChannelMemberCount onSuccess err catch ").append(e.toString()).toString());
            // A JSON error is reported as code -99 with a fixed message; the exception text
            // reaches only the crash log.
            if (null != callback)
                callback.onFailure(new ErrorInfo(-99, "Failed to RTM getMembers"));
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {
        CrashReporter.log(LogFormat.newBuilder("[RtmManager] mRtmClient.getChannelMemberCount onFailure ").append(errorInfo.getErrorDescription()).toString());
        // SDK failures pass through with their original ErrorInfo.
        if (null != callback)
            callback.onFailure(errorInfo);
    }
}
