/*
 * Wraps one shared RtcEngine: it creates and configures the engine, passes mixing, mute and role
 * calls through to it, and turns engine events into calls on the listener. Joining and token
 * renewal run through tokenServer, whose callbacks in tokenCallback hand each token to the engine.
 * initEngine must succeed before the other methods do anything; until then each wrapper logs
 * through CrashReporter and returns 1, and every tokenCallback method does nothing. localUid is
 * set when a join succeeds and is read by the volume and mute paths.
 */
package app.rtc;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.peldevan.R;

import app.crashreport.CrashReporter;
import app.rtc.TokenFetcher.TokenListener;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.models.UserInfo;
import io.agora.rtm.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public final class RtcEngineManager {
    /**
     * Shared instance, created on the first getInstance call and handed back on every later one.
     */
    public static RtcEngineManager instance;
    public final String tag = RtcEngineManager.class.getSimpleName();

    public Context context;

    public RtcEngine rtcEngine;
    /**
     * Stays 0 until onJoinChannelSuccess fires, so code that reports it before a join passes 0.
     */
    public int localUid;
    public TokenFetcher tokenServer;
    /**
     * When null, engine events and join results are dropped without any error.
     */
    public EventListener listener;

    public IRtcEngineEventHandler mEngineEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);

            Log.i(tag, String.format("onJoinChannelSuccess %s %d", channel, uid));
            localUid = uid;

            // The listener is cast to RtcEventCallback on every event, so it must be one or each
            // callback throws ClassCastException.
            if (listener != null) ((RtcEventCallback) listener).onJoinChannelSuccess(channel);
        }

        @Override
        public void onAudioMixingStateChanged(int stateCode, int errorCode) {
            super.onAudioMixingStateChanged(stateCode, errorCode);

            if (listener != null) {
                ((RtcEventCallback) listener).onAudioMixingStateChanged(stateCode, errorCode);
            }
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            super.onAudioVolumeIndication(speakers, totalVolume);
            // One UserInfo is reused for every speaker, and getUserInfoByUid overwrites it on each
            // lookup, so userAccount must be read right after the lookup, before the next pass.
            Gson gson = new Gson();
            UserInfo userInfo = new UserInfo();

            List<String> activeSpeakers = new ArrayList<>();

            for (AudioVolumeInfo audioVolumeInfo : speakers) {
                // The test is strictly above 80. With speakers {uid 0, volume 120} and {uid 7,
                // volume 80}, only the first passes; it is resolved through localUid, and the
                // payload is a one-element JSON array holding that account.
                if (audioVolumeInfo.volume > 80) {
                    // uid 0 stands for the local user
                    int uid = audioVolumeInfo.uid == 0 ? localUid : audioVolumeInfo.uid;
                    rtcEngine.getUserInfoByUid(uid, userInfo);
                    activeSpeakers.add(userInfo.userAccount);
                }
            }

            if (listener != null) {
                // This is sent even when no one passes the threshold; the payload is then the
                // empty array "[]".
                String payload = gson.toJson(activeSpeakers);
                ((RtcEventCallback) listener).onAudioVolumeIndication(payload);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            super.onUserOffline(uid, reason);
            Log.i(tag, String.format("onUserOffline %d", uid));

            if (listener != null) ((RtcEventCallback) listener).onUserOnlineChanged(uid, false);
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);
            Log.i(tag, String.format("onUserJoined %d", uid));

            if (listener != null) ((RtcEventCallback) listener).onUserOnlineChanged(uid, true);
        }

        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            Log.i(tag, "onTokenPrivilegeWillExpire");

            if (listener != null) {
                ((RtcEventCallback) listener).onTokenPrivilegeWillExpire();
            }
        }

        @Override
        public void onClientRoleChanged(int oldRole, int newRole) {
            super.onClientRoleChanged(oldRole, newRole);
            Log.i(tag, String.format("onClientRoleChanged %d %d", oldRole,newRole));

            if (listener != null) ((RtcEventCallback) listener).onClientRoleChanged(oldRole,newRole);
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            super.onUserMuteAudio(uid, muted);
            Log.i(tag, String.format("onUserMuteAudio %d %b", uid, muted));

            if (listener != null) ((RtcEventCallback) listener).onUserMuteChanged(uid, muted);
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            // Fires after the engine has left the channel; the stats are only logged.
            Log.d(tag,"onLeaveChannel: stat= " + stats.toString());
            if (listener != null) ((RtcEventCallback) listener).onLeaveChannel();
        }
    };

    public RtcEngineManager(Context context) {
        // Holds the application context rather than the caller's, because the singleton can
        // outlive any Activity.
        this.context = context.getApplicationContext();
        this.tokenServer = new TokenFetcher(this.context.getString(R.string.agora_token_server));
        // tokenCallback is a field initializer, and field initializers run before the constructor
        // body, so it is already set here even though it is declared further down.
        this.tokenServer.listener = tokenCallback;
    }

    /**
     * The context is used only by the call that creates the instance; later calls ignore it.
     */
    public static RtcEngineManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RtcEngineManager.class) {
                if (instance == null) instance = new RtcEngineManager(context);
            }
        }
        return instance;
    }

    /**
     * Creates the engine only once. If creation throws, rtcEngine stays null and the setup below
     * is skipped. Otherwise the profile and volume settings are applied again on every call.
     */
    public void initEngine() {
        if (rtcEngine == null) {
            try {
                rtcEngine = RtcEngine.create(context, context.getString(R.string.agora_app_id), mEngineEventHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (rtcEngine != null) {
            rtcEngine.setChannelProfile(1);
            rtcEngine.setAudioProfile(4, 1);
            // Asks for volume reports every 500 ms, which drives onAudioVolumeIndication above.
            rtcEngine.enableAudioVolumeIndication(500, 3, false);
        }
    }

    /**
     * Returns the engine's own result, or 1 when there is no engine, so callers can treat any
     * non-zero value as not applied.
     */
    public int adjustMixingVolume(int volume) {
        if (rtcEngine != null) {
            return rtcEngine.adjustAudioMixingVolume(volume);
        } else {
            CrashReporter.log("[RtcManager] adjustAudioMixingVolume - mRtcEngine is null");
            return 1;
        }
    }

    public int muteAllRemoteAudio(boolean flag) {
        if (rtcEngine != null) {
            return rtcEngine.muteAllRemoteAudioStreams(flag);
        } else {
            CrashReporter.log("[RtcManager] muteAllRemoteAudioStreams failed : mRtcEngine is null");
            return 1;
        }
    }

    /**
     * The listener is notified with the requested state even when there is no engine or the call
     * fails. Before a join it receives uid 0.
     */
    public int muteLocalAudio(boolean mute) {
        int status = 1;
        if (rtcEngine != null) status = rtcEngine.muteLocalAudioStream(mute);


        if (listener != null) ((RtcEventCallback) listener).onUserMuteChanged(localUid, mute);
        return status;
    }

    public int pauseMixing() {
        if (rtcEngine != null) {
            return rtcEngine.pauseAudioMixing();
        } else {
            CrashReporter.log("[RtcManager] pauseAudioMixing - mRtcEngine is null");
            return 1;
        }
    }

    public int resumeMixing() {
        if (rtcEngine != null) {
            return rtcEngine.resumeAudioMixing();
        } else {
            CrashReporter.log("[RtcManager] resumeAudioMixing - mRtcEngine is null");
            return 1;
        }
    }

    public int setClientRole(int clientRole) {
        if (rtcEngine != null) {
            return rtcEngine.setClientRole(clientRole);
        } else {
            CrashReporter.log("[RtcManager] setClientRole to " + clientRole + " failed : mRtcEngine is null");
            return 1;
        }
    }

    /**
     * The status comes only from startAudioMixing; the result of the volume change that follows is
     * ignored.
     */
    public int startAudioMixing(String filePath, int volume) {
        int status = 1;
        if (rtcEngine != null) {
            status = rtcEngine.startAudioMixing(filePath, false, false, 1);
            rtcEngine.adjustAudioMixingVolume(volume);
        } else {
            CrashReporter.log("[RtcManager] startAudioMixing - mRtcEngine is null");
        }
        return status;
    }

    public int stopAudioMixing() {
        if (rtcEngine != null) {
            return rtcEngine.stopAudioMixing();
        } else {
            CrashReporter.log("[RtcManager] stopAudioMixing - mRtcEngine is null");
            return 1;
        }
    }

    /**
     * Receives tokens from tokenServer; only the RTC paths below act on them.
     */
    public TokenListener tokenCallback = new TokenListener() {
        @Override
        public void onRtmTokenWithCallback(String rtmToken, String account, ResultCallback<Void> resultCallback) {

        }

        @Override
        public void onUserToken(final String rtmToken) {
        }

        // Joins using the user account. The join result goes to the listener, and success arrives
        // later through onJoinChannelSuccess. If the call throws, the exception is recorded and
        // the listener hears nothing.
        @Override
        public void onRtcTokenWithChannel(String rtcToken, String channel, String account) {

            if (rtcEngine != null) {
                try {
                    int status = rtcEngine.joinChannelWithUserAccount(rtcToken, channel, account);
                    if (listener != null)  ((RtcEventCallback) listener).onJoinChannelResult(status, channel);
                } catch (Exception e) {
                    CrashReporter.recordException(e);
                    e.printStackTrace();
                }
            }
        }

        // Renews the token of the channel already joined, the step that follows
        // onTokenPrivilegeWillExpire. Errors are recorded and not re-thrown.
        @Override
        public void onRoomToken(String rtcToken) {

            if (rtcEngine != null) {
                try {
                    rtcEngine.renewToken(rtcToken);
                } catch (Exception e) {
                    CrashReporter.recordException(e);
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Only these three callbacks are declared here. Every event above casts the listener to
     * RtcEventCallback, so the other callbacks come from that type.
     */
    public interface EventListener {
        void onJoinChannelResult(int result, String channel);

        void onUserMuteChanged(int uid, boolean muted);

        void onUserOnlineChanged(int uid, boolean online);
    }
}
