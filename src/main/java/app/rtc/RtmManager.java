/*
 * Wraps one RTM client and one current channel for the app's room. Callers run initClient, then
 * login, which fetches a token through TokenFetcher and logs in from tokenCallback, and then
 * joinRtmChannel; a successful join loads the channel attributes. Attribute snapshots and live
 * updates pass through handleChannelAttributes into the RtcManager's anchor and seats. Member,
 * message and connection events go to eventListener or to scripts evaluated in the activity.
 * client, channel and loggedIn are shared state that these asynchronous callbacks set and read.
 */
package app.rtc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.crashreport.CrashReporter;
import app.util.LogFormat;
import com.peldevan.R;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.jni.ATTRIBUTE_OPERATION_ERR;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RtmManager {
    /**
     * Shared instance created by getInstance; the constructor is public as well, so other
     * instances can also be built.
     */
    public static RtmManager instance;

    public final String tag = RtmManager.class.getSimpleName();
    /**
     * Set from outside; while it is null, most events and attribute results are only logged and go
     * no further.
     */
    public EventListener eventListener;

    public Context context;
    public RtmClient client;
    /**
     * The current channel, set by RtmChannelJoinCallback after either join outcome and cleared by
     * leaveChannel.
     */
    public RtmChannel channel;

    public TokenFetcher tokenClient;
    /**
     * Set true by a successful login and false by a failed login or failed token renewal; while it
     * is true, login skips the token fetch.
     */
    public boolean loggedIn;

    public static RtmManager getInstance(Context context) {
        // Double-checked creation: the lock is taken only while instance looks null, and the
        // second check makes a thread that waited on the lock skip creation once another thread
        // has built the instance.
        if (null == instance) {
            synchronized (RtmManager.class) {
                if (null == instance)
                    instance = new RtmManager(context);
            }
        }
        return instance;
    }

    public RtmManager(Context context) {
        // Keeps the application context, so the long-lived manager does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
        tokenClient = new TokenFetcher(this.context.getString(R.string.agora_token_server));
        // Fetched tokens come back through tokenCallback, which performs the actual login or
        // renewal.
        tokenClient.listener = tokenCallback;
    }

    /**
     * Creates the client once; later calls do nothing while client is set. If createInstance
     * throws, client stays null and login reports error -98.
     */
    public void initClient() {
        if (null == client) {
            try {
                client = RtmClient.createInstance(context, context.getString(R.string.agora_app_id), clientListener);
                String logFilePath = context.getCacheDir().getPath();
                Log.d(tag, "Agora log path : " + logFilePath);
                // Passes 512 * 1024 = 524288 as the size limit for rtm.log, which is kept in the
                // app cache directory.
                client.setLogFileSize(512 * 1024);
                client.setLogFile(logFilePath + "/rtm.log");
            } catch (Exception e) {
                CrashReporter.recordException(e);
                Log.e(tag, LogFormat.newBuilder("[RtmManager] init() failed ").append(e.toString()).toString());
            }
        }
    }

    public void leaveChannel() {
        if (null != channel) {
            Log.w(tag, String.format("leaveChannel %s", channel.getId()));
            // Leaves without a result callback and releases the channel object at once; channel is
            // set to null so a second call does nothing.
            channel.leave(null);
            channel.release();
            channel = null;
        }
    }

    /**
     * This only ensures the client is logged in; userId goes to the token fetch and no channel
     * is joined here. When already logged in, cb succeeds at once. cb is called without a null
     * check, so it must not be null.
     */
    public void login(String userId, ResultCallback<Void> cb) {
        if (client != null) {
            if (loggedIn)
                cb.onSuccess(null);
            else
                tokenClient.fetchRTMToken(userId, cb);
        } else
            cb.onFailure(new ErrorInfo(-98, "No rtm client"));
    }

    /**
     * Creates the RTM channel with channelListener and joins it; RtmChannelJoinCallback stores it and
     * loads its attributes.
     */
    public void joinRtmChannel(String channelId, ResultCallback<Void> cb) {
        if (client != null) {
            // Events for the new channel go to channelListener, whose message handler reads the
            // channel field that only the join callback sets.
            RtmChannel rtmChannel = client.createChannel(channelId, channelListener);
            rtmChannel.join(new RtmChannelJoinCallback(this, rtmChannel, channelId, cb));
        } else
            cb.onFailure(new ErrorInfo(-98, "No rtm client"));
    }

    /**
     * Receives tokens from TokenFetcher. An RTM token that carries a callback performs the login,
     * a user token renews the current login, and channel and room tokens are not acted on here.
     */
    public TokenFetcher.TokenListener tokenCallback = new TokenFetcher.TokenListener() {
        @Override
        public void onRtmTokenWithCallback(String token, String userId, ResultCallback<Void> callback) {
            if (null != client) {
                try {
                    client.login(
                            token,
                            userId,
                            new ResultCallback<Void>() {
                                @Override
                                public void onSuccess(Void responseInfo) {
                                    Log.d(tag, "rtm login success");
                                    // loggedIn is set before the caller's callback runs, so a
                                    // login call made from inside that callback succeeds at once.
                                    loggedIn = true;
                                    if (null != callback)
                                        callback.onSuccess(responseInfo);
                                }

                                @Override
                                public void onFailure(ErrorInfo errorInfo) {
                                    loggedIn = false;
                                    CrashReporter.log(LogFormat.newBuilder("[RtmManager] login onFailure ").append(errorInfo.getErrorDescription()).toString());
                                    Log.e(tag, String.format("rtm join %s", errorInfo.getErrorDescription()));
                                    if (null != callback)
                                        callback.onFailure(errorInfo);
                                }
                            }
                    );
                } catch (Exception e) {
                    CrashReporter.recordException(e);
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onUserToken(String token) {
            if (null != client) {
                try {
                    client.renewToken(token, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(tag, "renewToken success");
                        }

                        @Override
                        public void onFailure(ErrorInfo errorInfo) {
                            // Clearing the flag makes the next login call fetch a fresh token and
                            // log in again.
                            loggedIn = false;
                            CrashReporter.log(LogFormat.newBuilder("[RtmManager] renewToken onFailure ").append(errorInfo.getErrorDescription()).toString());
                            Log.e(tag, String.format("renewToken %s", errorInfo.getErrorDescription()));
                        }
                    });
                } catch (Exception e) {
                    CrashReporter.recordException(e);
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onRtcTokenWithChannel(String token, String channelId, String account) {

        }

        @Override
        public void onRoomToken(String token) {

        }
    };

    /** Callback for RTM messages */
    public RtmClientListener clientListener = new RtmClientListener() {
        @Override
        public void onPeersOnlineStatusChanged(Map<String, Integer> map) {
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            Log.d(tag, "Connection state changes to " + state + " reason: " + reason);

            // State and reason codes are passed on unchanged; nothing here reacts to them.
            if (null != eventListener)
                eventListener.onConnectionStateChanged(state, reason);
        }

        // Peer messages are reported with the id of the currently joined channel as their channel
        // id, or an empty id while no channel is joined.
        @Override
        public void onMessageReceived(RtmMessage rtmMessage, String peerId) {
            Log.i(tag, String.format("onPeerMessageReceived %s %s", rtmMessage.getText(), peerId));

            if (null != eventListener) {
                // Reads channel once into a local, so the null check and getId use the same
                // object.
                RtmChannel joined = channel;
                String channelId = null != joined ? joined.getId() : "";
                eventListener.onMessage(rtmMessage, peerId, channelId);
            }
        }

        @Override
        public void onTokenExpired() {
            Log.d(tag, "onTokenExpired");

            if (null != eventListener) {
                // The token is fetched through the manager that the listener returns; the new
                // token then arrives in that manager's tokenCallback.onUserToken, which renews it.
                RtmManager manager = eventListener.getRtmManager();
                String userId = eventListener.getUserId();
                if (null != manager.client)
                    manager.tokenClient.fetchUserToken(userId);
            }
        }
    };

    /** Callback for RTM channel messages */
    public RtmChannelListener channelListener = new RtmChannelListener() {
        @Override
        public void onMemberCountUpdated(int i) {
        }

        @Override
        public void onAttributesUpdated(List<RtmChannelAttribute> list) {
            CrashReporter.log("onAttributesUpdated");
            Log.i(tag, "onAttributesUpdated");
            // Live updates pass isEnd false, so seats and anchor are updated without the member
            // cleanup and init-ended script that the initial load triggers.
            handleChannelAttributes(RtmManager.this, list, false);
        }

        @Override
        public void onMessageReceived(RtmMessage rtmMessage, RtmChannelMember rtmChannelMember) {
            Log.i(tag, String.format("onChannelMessageReceived %s %s", rtmMessage.getText(), rtmChannelMember.getUserId()));

            if (null != eventListener) {
                String userId = rtmChannelMember.getUserId();
                String channelId = channel.getId();
                eventListener.onMessage(rtmMessage, userId, channelId);
            }
        }

        @Override
        public void onMemberJoined(RtmChannelMember rtmChannelMember) {
            String userId = rtmChannelMember.getUserId();
            Log.i(tag, String.format("onMemberJoined %s", userId));

            if (null != eventListener)
                eventListener.getRtcManager().activity.evaluateScript(
                        LogFormat.join("AndroidHandler.OnMemberJoined(", JSONObject.quote(userId), ")"), false
                );
        }

        @Override
        public void onMemberLeft(RtmChannelMember rtmChannelMember) {
            String userId = rtmChannelMember.getUserId();
            Log.i(tag, String.format("onMemberLeft %s", userId));

            if (null != eventListener) {
                // A seat is cleared only when the departing user holds one, and this happens
                // before the page is told that the member left.
                if (eventListener.getRtcManager().participants.indexOfUser(userId) > -1)
                    eventListener.getRtcManager().clearSeat(userId);
                eventListener.getRtcManager().activity.evaluateScript(
                        LogFormat.join("AndroidHandler.OnMemberLeft(", JSONObject.quote(userId), ")"), false
                );
            }
        }
    };

    /**
     * attempt counts earlier timeouts, and join starts it at 0. Each timeout retries with attempt
     * + 1 while attempt < 3, so one load makes at most four requests: timeouts at attempts 0, 1
     * and 2 retry, and a failure at attempt 3 is reported to the page. With no client, nothing is
     * requested and nothing is reported.
     */
    public final void getChannelAttributes(String channelId, final int attempt) {
        LogFormat.logValues("getChannelAttributes. channelId: ", channelId, tag);

        if (null != client) {
            Log.d(tag, "getChannelAttributes. mRtmClient is not null");
            client.getChannelAttributes(
                    channelId,
                    new ResultCallback<List<RtmChannelAttribute>>() {
                        @Override
                        public void onSuccess(List<RtmChannelAttribute> rtmChannelAttributes) {
                            // The initial snapshot uses isEnd true, so handleChannelAttributes
                            // also starts the member cleanup and signals the end of room init
                            // before eventListener receives the raw list.
                            handleChannelAttributes(RtmManager.this, rtmChannelAttributes, true);
                            if (null != eventListener) {
                                eventListener.onChannelAttributes(rtmChannelAttributes);
                            }
                        }

                        @Override
                        public void onFailure(ErrorInfo errorInfo) {
                            CrashReporter.log(LogFormat.newBuilder("[RtmManager] mRtmClient.getChannelAttributes onFailure ").append(errorInfo.getErrorDescription()).toString());

                            // retry when timeout
                            if (attempt < 3 && errorInfo.getErrorCode() == ATTRIBUTE_OPERATION_ERR.ATTRIBUTE_OPERATION_ERR_TIMEOUT.swigValue()) {
                                getChannelAttributes(channelId, attempt + 1);
                            } else {
                                // Reached for any error other than a timeout, or for a timeout at
                                // attempt 3; the page gets the numeric error code.
                                RtcManager rtcManager = eventListener.getRtcManager();
                                Log.d(rtcManager.managerTag, LogFormat.newBuilder("onChannelAttributesError() ").append(errorInfo.getErrorDescription()).toString());
                                rtcManager.activity.evaluateScript(
                                        LogFormat.newBuilder("AndroidHandler.onChannelAttributesError(").append(errorInfo.getErrorCode()).append(")").toString(), false
                                );
                            }

                            // Runs after either branch, so every failed request is logged, retried
                            // ones included.
                            Log.e(tag, String.format("getChannelAttributes %s", errorInfo.getErrorDescription()));
                        }
                    }
            );
        }
    }

    /**
     * Implemented on the app side. It supplies the peer RtcManager, an RtmManager and the current
     * user id, and it receives attribute lists, messages and connection changes.
     */
    public interface EventListener {
        void onChannelAttributes(List<RtmChannelAttribute> attributes);
        void onMessage(RtmMessage message, String peerId, String channelId);
        void onConnectionStateChanged(int state, int reason);
        RtmManager getRtmManager();
        RtcManager getRtcManager();
        String getUserId();
    }

    /**
     * Attributes are first copied into a map, so for a repeated key the last value wins, and keys
     * are applied in HashMap order rather than list order. isEnd is true only for the initial
     * snapshot from getChannelAttributes.
     */
    public static void handleChannelAttributes(RtmManager rtm, List<RtmChannelAttribute> attributes, boolean isEnd) {
        Log.d(rtm.tag, "processChannelAttributes. isInit: " + isEnd);

        if (null != attributes) {
            HashMap<String, String> m = new HashMap<>();
            for (RtmChannelAttribute a : attributes)
                m.put(a.getKey(), a.getValue());

            if (null != rtm.eventListener) {
                RtcManager rtcManager = rtm.eventListener.getRtcManager();
                for (Map.Entry<String, String> e : m.entrySet()) {
                    String key = e.getKey();
                    // anchorId goes to participants; every other key is matched against the seat
                    // keys.
                    switch (key) {
                        case "anchorId":
                            String value = e.getValue();
                            // setAnchorId reports whether the value changed; only a change is
                            // logged.
                            boolean changed = rtcManager.participants.setAnchorId(value);
                            if (changed) {
                                Log.i(rtcManager.managerTag, String.format("onChannelAttributesUpdated %s %s", key, value));
                            }
                            break;
                        default:
                            int seatIndex = -1;
                            // The seat index is the key's position in AttributeKeys.seatKeys. Keys not
                            // in that array are ignored.
                            for (int i = 0; i < AttributeKeys.seatKeys.length; ++i) {
                                if (TextUtils.equals(key, AttributeKeys.seatKeys[i])) {
                                    seatIndex = i;
                                    break;
                                }
                            }
                            if (seatIndex >= 0) {
                                value = e.getValue();
                                rtcManager.onSeatAttributeUpdated(key, value, isEnd, seatIndex);
                            }
                            break;
                    }
                }

                // The init-ended script is evaluated right after getMembers is issued and does not
                // wait for InitMembersCallback. That callback clears stale seats when the list
                // arrives. With no channel, the script still runs but no cleanup happens.
                if (isEnd) {
                    RtmManager manager = rtm.eventListener.getRtmManager();
                    Log.d(manager.tag, "getMemberTocleanMics");
                    if (null != manager.channel) {
                        Log.d(manager.tag, "getMemberTocleanMics: mRtmChannel is not null");
                        manager.channel.getMembers(new InitMembersCallback(manager));
                    }
                    rtm.eventListener.getRtcManager().activity.evaluateScript("AndroidHandler.OnInitRoomEnded()", false);
                }
            }
        }
    }
}
