// Stand-in for Agora's RTM client (io.agora.rtm.RtmClient): login with checked tokens, channels, channel attributes
// and member counts, shared by every client in this process through AgoraCloud.
package io.agora.rtm;

import android.content.Context;

import io.agora.cloud.AgoraCloud;
import io.agora.rtm.jni.ATTRIBUTE_OPERATION_ERR;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RtmClient {
    static final Map<String, List<RtmChannel>> joined = new HashMap<>();
    static final Map<String, Map<String, String>> attributes = new HashMap<>();

    final RtmClientListener listener;
    final List<RtmChannel> channels = new ArrayList<>();
    /** The logged-in user and the token in use; null while logged out. */
    public String userId, token;

    private RtmClient(RtmClientListener listener) {
        this.listener = listener;
    }

    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) throws Exception {
        if (appId == null || appId.isEmpty()) throw new IllegalArgumentException("no app id");
        return new RtmClient(listener);
    }

    static <T> void reply(ResultCallback<T> cb, T value, ErrorInfo error) {
        if (cb == null) return;
        AgoraCloud.post(() -> {
            if (error == null) cb.onSuccess(value);
            else cb.onFailure(error);
        });
    }

    private ErrorInfo notLoggedIn() {
        return userId == null ? new ErrorInfo(ATTRIBUTE_OPERATION_ERR.ATTRIBUTE_OPERATION_ERR_USER_NOT_LOGGED_IN.swigValue(), "not logged in") : null;
    }

    public int setLogFileSize(int size) {
        return size < 0 ? -2 : 0;
    }

    public int setLogFile(String path) {
        return path == null ? -2 : 0;
    }

    public void login(String token, String userId, ResultCallback<Void> cb) {
        synchronized (AgoraCloud.LOCK) {
            AgoraCloud.Token t = AgoraCloud.valid(token, "rtm", userId, null);
            ErrorInfo error = this.userId != null ? new ErrorInfo(8, "already logged in")
                    : t == null ? new ErrorInfo(5, "invalid token") : null;
            if (error == null) {
                this.userId = userId;
                this.token = token;
                expireAt(t);
            }
            AgoraCloud.post(() -> listener.onConnectionStateChanged(error == null ? 3 : 1, error == null ? 2 : 3));
            reply(cb, null, error);
        }
    }

    private void expireAt(AgoraCloud.Token t) {
        AgoraCloud.at(t.expiresAt, () -> {
            boolean current;
            synchronized (AgoraCloud.LOCK) {
                current = t.value.equals(token);
            }
            if (current) listener.onTokenExpired();
        });
    }

    public void renewToken(String token, ResultCallback<Void> cb) {
        synchronized (AgoraCloud.LOCK) {
            AgoraCloud.Token t = userId == null ? null : AgoraCloud.valid(token, "rtm", userId, null);
            if (t != null) {
                this.token = token;
                expireAt(t);
            }
            reply(cb, null, t == null ? new ErrorInfo(2, "invalid token") : null);
        }
    }

    public void release() {
        synchronized (AgoraCloud.LOCK) {
            for (RtmChannel c : new ArrayList<>(channels)) c.release();
            userId = null;
            token = null;
        }
    }

    public RtmMessage createMessage(String text) {
        return new RtmMessage(text);
    }

    public RtmChannel createChannel(String channelId, RtmChannelListener listener) {
        if (channelId == null || channelId.isEmpty()) return null;
        synchronized (AgoraCloud.LOCK) {
            RtmChannel c = new RtmChannel(this, channelId, listener);
            channels.add(c);
            return c;
        }
    }

    static List<RtmChannelAttribute> attributesOf(String channelId) {
        List<RtmChannelAttribute> list = new ArrayList<>();
        Map<String, String> map = attributes.get(channelId);
        if (map != null) for (Map.Entry<String, String> e : map.entrySet()) list.add(new RtmChannelAttribute(e.getKey(), e.getValue()));
        return list;
    }

    public void getChannelAttributes(String channelId, ResultCallback<List<RtmChannelAttribute>> cb) {
        synchronized (AgoraCloud.LOCK) {
            reply(cb, attributesOf(channelId), notLoggedIn());
        }
    }

    public void addOrUpdateChannelAttributes(String channelId, List<RtmChannelAttribute> list, ChannelAttributeOptions options, ResultCallback<Void> cb) {
        synchronized (AgoraCloud.LOCK) {
            ErrorInfo error = notLoggedIn();
            if (error == null) {
                Map<String, String> map = attributes.computeIfAbsent(channelId, k -> new LinkedHashMap<>());
                for (RtmChannelAttribute a : list) map.put(a.getKey(), a.getValue());
                if (options != null && options.notify && joined.containsKey(channelId)) {
                    for (RtmChannel c : joined.get(channelId)) {
                        List<RtmChannelAttribute> all = attributesOf(channelId);
                        AgoraCloud.post(() -> c.listener.onAttributesUpdated(all));
                    }
                }
            }
            reply(cb, null, error);
        }
    }

    public void getChannelMemberCount(List<String> channelIds, ResultCallback<List<RtmChannelMemberCount>> cb) {
        synchronized (AgoraCloud.LOCK) {
            List<RtmChannelMemberCount> counts = new ArrayList<>();
            // Counts cover only clients in this process, unlike Agora's service, which counts
            // members on every device.
            for (String id : channelIds) counts.add(new RtmChannelMemberCount(id, joined.containsKey(id) ? joined.get(id).size() : 0));
            reply(cb, counts, notLoggedIn());
        }
    }
}
