/*
 * Turns RTC engine events into session and participant state and into calls on the page's
 * AndroidHandler. A join result sets session.channel on success, or clears it and reports failure.
 * A successful join goes on to join the RTM channel. Mute and online events keep the participant
 * map up to date: a uid's presence means the user is online and its value means the user is muted.
 * An expiring token starts a renewal thread with the current account and channel.
 */
package app.rtc;

import android.util.Log;

import org.json.JSONObject;

public class RtcEventCallback implements RtcEngineManager.EventListener {

    public final RtcManager rtcManager;

    public RtcEventCallback(RtcManager rtcManager) {
        this.rtcManager = rtcManager;
    }

    @Override
    public void onJoinChannelResult(int result, final String channel) {
        // -5 and any other negative result take the same page and session steps; only the logged
        // warning differs.
        if (result == -5) {
            Log.w(rtcManager.managerTag, "onJoinChannelResultReturned - rejected");
            rtcManager.activity.evaluateScript("AndroidHandler.OnJoinChannelFailure('" + RtcManager.escapeSingleQuoted(channel) + "')", false);
            rtcManager.session.channel = null;
        } else if (result < 0) {
            Log.w(rtcManager.managerTag, "Failed to joinChannelWithUserAccount. return value = " + result);
            rtcManager.activity.evaluateScript("AndroidHandler.OnJoinChannelFailure('" + RtcManager.escapeSingleQuoted(channel) + "')", false);
            rtcManager.session.channel = null;
        } else {
            rtcManager.session.channel = channel;
        }
    }

    @Override
    public void onUserMuteChanged(int uid, final boolean muted) {
            // Storing the flag also adds a uid that has not yet been reported online.
            rtcManager.participants.onlineStatus.put(String.valueOf(uid),  muted);
    }

    @Override
    public void onUserOnlineChanged(int uid, final boolean online) {
        if (online) {
            // A user who comes online is recorded as unmuted until a mute event arrives.
            rtcManager.participants.onlineStatus.put(String.valueOf(uid),  false);
        } else {
            rtcManager.participants.onlineStatus.remove(String.valueOf(uid));
        }
    }

    /**
     * The RTC join succeeded: the RTM channel is joined next; JoinChannelCallback tells the page.
     */
    public void onJoinChannelSuccess(String channel) {
        rtcManager.rtmManager.joinRtmChannel(channel, new JoinChannelCallback(this, channel));
    }

    public void onAudioMixingStateChanged(int state, int errorCode) {
        Log.d(rtcManager.managerTag, "onAudioMixingStateChanged " + state + ", error: " + errorCode);
    }

    public void onAudioVolumeIndication(String speakers) {
        rtcManager.activity.evaluateScript("AndroidHandler.OnAudioVolumeIndication(" + JSONObject.quote(speakers) + ")", false);
    }

    public void onTokenPrivilegeWillExpire() {
        new Thread(new RenewRtcTokenTask(rtcManager.engineManager.tokenServer, rtcManager.session.account, rtcManager.session.channel)).start();
    }

    public void onClientRoleChanged(int oldRole, int newRole) {
        // This keeps the recorded role in step with engine-side changes, not only with changes
        // made through setClientRole.
        rtcManager.session.clientRole = newRole;
    }

    public void onLeaveChannel() {
        Log.d(rtcManager.managerTag, "onLeaveChannel");
    }

}
