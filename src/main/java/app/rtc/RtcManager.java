/*
 * Coordinates the voice room. It owns the RTC engine manager, the RTM manager, the session state
 * and the participant state, and wires the shared event callbacks into both managers. Joining logs
 * in to RTM with the session account, then fetches an RTC token on a new thread; when the RTC join
 * reports success, RtcEventCallback joins the RTM channel of the same name. Results reach the page
 * as JavaScript calls on the activity, with each argument escaped for the kind of literal it sits
 * in. Leaving clears the user's seat, both channels and all participant state, and release tears
 * everything down so a new instance can be built.
 */
package app.rtc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.crashreport.CrashReporter;

import com.google.gson.Gson;
import com.peldevan.MainActivity;

import io.agora.rtc.RtcEngine;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmMessage;

import java.util.Arrays;
import java.util.List;

public final class RtcManager extends SeatAttributeWriter {

    public static RtcManager instance;

    public RtcEngineManager engineManager;

    public RtmManager rtmManager;

    public SessionState session;

    public ParticipantState participants = new ParticipantState();

    public MainActivity activity;


    public final String managerTag = RtcManager.class.getSimpleName();

    public RtcListener listener;

    /**
     * The context must be the MainActivity, because it is cast and kept for running page scripts.
     * The rtcEventCallback and rtmEventListener fields are already set here: field initialisers
     * run after super() and before the rest of the constructor body.
     */
    public RtcManager(final Context context) {
        super();
        this.activity = (MainActivity) context;

        this.engineManager = RtcEngineManager.getInstance(context);
        this.engineManager.listener = rtcEventCallback;

        this.rtmManager = RtmManager.getInstance(context);
        this.rtmManager.eventListener = rtmEventListener;

        this.session = new SessionState();

    }

    /**
     * The context from the first call is the one kept; later contexts are ignored until release
     * clears the instance.
     */
    public static RtcManager getInstance(final Context context) {
        if (instance == null) {
            synchronized (RtcManager.class) {
                if (instance == null) {
                    instance = new RtcManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Clears the static instances of both managers and of this class, so the next getInstance
     * calls build fresh objects. Token listeners are cleared before the fetchers are dropped, so a
     * token from a fetch thread still running is not delivered.
     */
    public void release() {
        RtcEngineManager rtc = engineManager;
        if (rtc.context != null) {
            rtc.context = null;
        }
        TokenFetcher rtcTokenFetcher = rtc.tokenServer;
        if (rtcTokenFetcher != null) {
            rtcTokenFetcher.listener = null;
            rtc.tokenServer = null;
        }
        if (RtcEngineManager.instance != null) {
            RtcEngineManager.instance = null;
        }
        if (rtc.listener != null) {
            rtc.listener = null;
        }
        if (rtc.rtcEngine != null) {
            // destroy is static and tears down the engine's shared instance; the field is nulled
            // so later null checks treat the engine as gone.
            RtcEngine.destroy();
            rtc.rtcEngine = null;
        }

        RtmManager rtm = rtmManager;
        if (rtm.channel != null) {
            rtm.leaveChannel();
        }
        RtmClient rtmClient = rtm.client;
        if (rtmClient != null) {
            try {
                rtmClient.release();
            } catch (NullPointerException e) {
                // the client may already be torn down
            }
            rtm.client = null;
        }
        if (rtm.context != null) {
            rtm.context = null;
        }
        if (rtm.eventListener != null) {
            rtm.eventListener = null;
        }
        TokenFetcher rtmTokenFetcher = rtm.tokenClient;
        if (rtmTokenFetcher != null) {
            rtmTokenFetcher.listener = null;
            rtm.tokenClient = null;
        }
        if (RtmManager.instance != null) {
            RtmManager.instance = null;
        }

        listener = null;
        activity = null;
        instance = null;
    }

    public RtcEngineManager getEngineManager() {
        return this.engineManager;
    }

    /**
     * session.account must be set before this call, because it serves both as the RTM login id and
     * as the user in the RTC token request.
     */
    public void joinChannel(final String channel) {
        Log.d(managerTag,"joinChannel : " + channel + ", account: " + session.account);
        rtmManager.login(this.session.account, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                Log.d(managerTag,"joinChannel onSuccess");
                RtcEngineManager rtc = engineManager;
                String account = session.account;
                TokenFetcher fetcher = rtc.tokenServer;
                // Without a token server the join is reported as failed with result -1 through the
                // engine listener; for RtcEventCallback, that calls OnJoinChannelFailure and
                // clears session.channel.
                if (fetcher != null) {
                    new Thread(new JoinRtcTokenTask(fetcher, account, channel)).start();
                } else {
                    CrashReporter.log("[RtcManager] joinChannelWithUserAccount : mRtcEngine is null");
                    RtcEngineManager.EventListener rtcListener = rtc.listener;
                    if (rtcListener != null) {
                        rtcListener.onJoinChannelResult(-1, channel);
                    }
                }
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.w(managerTag,"joinChannel onFailure");
                // A failed login takes the same -1 path, calling rtcEventCallback directly.
                rtcEventCallback.onJoinChannelResult(-1, channel);
            }
        });
    }

    /**
     * The seat is cleared first, while session.account still names the local user. The method then
     * leaves the RTC channel at role 2, leaves RTM and resets all participant state.
     */
    public void leaveChannel() {
        clearSeat(session.account);
        RtcEngineManager rtc = engineManager;
        RtcEngine engine = rtc.rtcEngine;
        if (engine != null) {
            engine.leaveChannel();
            setClientRole(2);
        } else {
            CrashReporter.log("[RtcManager] leaveChannel - mRtcEngine is null");
        }
        rtmManager.leaveChannel();
        participants.anchorId = null;
        // Seats are nulled in place rather than replaced, so the array keeps one slot per seat
        // key.
        Arrays.fill(participants.seats, 0, participants.seats.length, null);
        participants.onlineStatus.clear();
        session.channel = null;
    }

    /**
     * session.clientRole changes only when the engine returns 0, so a rejected change leaves the
     * recorded role as it was.
     */
    public void setClientRole(int role) {
        Log.i(managerTag,"setClientRole " + role);
        int ret = engineManager.setClientRole(role);
        if(ret == 0) {
            session.clientRole = role;
        }
    }

    /**
     * Stores the seat parsed from its attribute value ("null" empties it). The local user returns
     * to audience when it loses its seat.
     */
    public void onSeatAttributeUpdated(String key, String value, boolean isEnd, int seatIndex) {
        Log.i(managerTag, String.format("onSeatAttributeUpdated %s %s %b", key, value, isEnd));
        // Gson returns null for the text "null", which empties the slot; seatIndex must lie within
        // the seats array.
        SeatInfo seat = new Gson().fromJson(value, SeatInfo.class);
        SeatInfo old = participants.seats[seatIndex];
        participants.seats[seatIndex] = seat;
        // Example: if the slot held the local account and the new value is null or another user,
        // the local user drops to role 2. Taking a seat it did not hold changes no role.
        if (old != null && TextUtils.equals(old.userId, session.account)
                && (seat == null || !TextUtils.equals(seat.userId, session.account))) {
            setClientRole(2);
        }
    }

    public void setListener(final RtcListener listener) {
        this.listener = listener;
    }

    // Escapes text placed inside a JavaScript template literal
    static String escapeTemplateLiteral(String text) {
        // Backslashes are escaped first so that the ones added for backticks and ${ are not
        // doubled again; for example a`b becomes a\`b.
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${");
    }

    // Escapes text placed inside a single-quoted JavaScript string literal
    static String escapeSingleQuoted(String text) {
        // Line breaks and U+2028/U+2029 are escaped as well, since any of them would end a
        // single-quoted literal; for example it's becomes it\'s.
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    // ================================================
    // 콜백 모음

    public RtcEngineManager.EventListener rtcEventCallback = new RtcEventCallback(this);

    /**
     * Text messages go to the page with peer and channel in single-quoted literals and the text in
     * a template literal. Attribute and connection-state events are only logged. The getters let
     * RTM code reach this manager, the RTM manager and the current account.
     */
    public RtmManager.EventListener rtmEventListener = new RtmManager.EventListener() {
        @Override
        public void onMessage(RtmMessage rtmMessage, String peerId, String channelId) {
            Log.d(managerTag, "onMessageReceived".concat(rtmMessage.toString()));
            RtcManager.this.activity.evaluateScript("AndroidHandler.OnAgoraMessageReceived('" + escapeSingleQuoted(peerId) + "' , `" + escapeTemplateLiteral(rtmMessage.getText()) + "` , '" + escapeSingleQuoted(channelId) + "')", false);
        }

        @Override
        public void onChannelAttributes(List<RtmChannelAttribute> attributes) {
            Log.d(managerTag, "onChannelAttributes: " + attributes.size());
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            Log.d(managerTag, "onConnectionStateChanged: " + state + ", reason: " + reason);
        }

        @Override
        public RtmManager getRtmManager() {
            return rtmManager;
        }

        @Override
        public RtcManager getRtcManager() {
            return RtcManager.this;
        }

        @Override
        public String getUserId() {
            return session.account;
        }
    };

}
