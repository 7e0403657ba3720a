// Stand-in for Agora's RTC engine (io.agora.rtc.RtcEngine): channels, roles, mutes, volume reports, audio mixing and
// token checks, shared by every engine in this process through AgoraCloud.
package io.agora.rtc;

import android.content.Context;

import io.agora.cloud.AgoraCloud;
import io.agora.rtc.models.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

public class RtcEngine {
    public static final int MIXING_PLAYING = 710, MIXING_PAUSED = 711, MIXING_STOPPED = 713, MIXING_FAILED = 714;
    public static final int MIXING_REASON_CAN_NOT_OPEN = 701;

    private static final Map<String, List<RtcEngine>> channels = new HashMap<>();
    private static RtcEngine instance;

    private final IRtcEngineEventHandler handler;
    private final Set<Integer> mutedRemote = new HashSet<>();
    private ScheduledFuture<?> reports;
    private long joinedAt;
    private int profile;

    // State a test may read; inputLevel is what this user's microphone picks up (0-255), set by a test.
    public String channel, account, token;
    public int uid, role = 2, playbackVolume = 100, inputLevel;
    public boolean localMuted, allRemoteMuted;
    public String mixingPath;
    public int mixingState = MIXING_STOPPED, mixingVolume = 100;

    /** A second engine in the same process, for a test's other user. */
    public RtcEngine(Context context, String appId, IRtcEngineEventHandler handler) {
        if (appId == null || appId.isEmpty()) throw new IllegalArgumentException("no app id");
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        synchronized (AgoraCloud.LOCK) {
            if (instance == null) instance = new RtcEngine(context, appId, handler);
            return instance;
        }
    }

    public static void destroy() {
        RtcEngine e;
        synchronized (AgoraCloud.LOCK) {
            e = instance;
            instance = null;
        }
        if (e != null) {
            e.leaveChannel();
            e.enableAudioVolumeIndication(0, 3, false);
        }
    }

    private void emit(Consumer<IRtcEngineEventHandler> event) {
        AgoraCloud.post(() -> event.accept(handler));
    }

    /** In live broadcasting (profile 1) only hosts are seen by the others. */
    private boolean visible() {
        return profile != 1 || role == 1;
    }

    private List<RtcEngine> others() {
        List<RtcEngine> list = new ArrayList<>(channels.get(channel));
        list.remove(this);
        return list;
    }

    public int setChannelProfile(int profile) {
        synchronized (AgoraCloud.LOCK) {
            if (channel != null) return -1;
            this.profile = profile;
            return 0;
        }
    }

    /**
     * Both values are only range-checked and never applied.
     */
    public int setAudioProfile(int profile, int scenario) {
        return profile < 0 || scenario < 0 ? -2 : 0;
    }

    /**
     * The smooth and reportVad arguments are ignored; only interval chooses whether the periodic
     * reports run.
     */
    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        synchronized (AgoraCloud.LOCK) {
            if (reports != null) reports.cancel(false);
            reports = interval > 0 ? AgoraCloud.every(interval, this::reportVolumes) : null;
            return 0;
        }
    }

    /**
     * Local and remote speakers go out together in one callback, while the Agora SDK reports the
     * local user and the remote users in separate callbacks.
     */
    private void reportVolumes() {
        List<IRtcEngineEventHandler.AudioVolumeInfo> speakers = new ArrayList<>();
        int total = 0;
        synchronized (AgoraCloud.LOCK) {
            if (channel == null) return;
            for (RtcEngine e : channels.get(channel)) {
                if (!e.visible() || e.localMuted || e.inputLevel <= 0) continue;
                if (e != this && (allRemoteMuted || mutedRemote.contains(e.uid))) continue;
                IRtcEngineEventHandler.AudioVolumeInfo info = new IRtcEngineEventHandler.AudioVolumeInfo();
                info.uid = e == this ? 0 : e.uid;
                info.volume = e.inputLevel;
                // vad is 1 for every listed speaker, whereas the Agora SDK gives 0 for remote
                // users and reports it for the local user only when reportVad is on.
                info.vad = 1;
                info.channelId = channel;
                speakers.add(info);
                // totalVolume is taken as the loudest single level, not the volume of the mixed
                // streams as in the Agora SDK.
                total = Math.max(total, e.inputLevel);
            }
        }
        handler.onAudioVolumeIndication(speakers.toArray(new IRtcEngineEventHandler.AudioVolumeInfo[0]), total);
    }

    public int joinChannelWithUserAccount(String token, String channelId, String userAccount) {
        synchronized (AgoraCloud.LOCK) {
            if (channel != null) return -17;
            if (channelId == null || channelId.isEmpty() || userAccount == null || userAccount.isEmpty()) return -2;
            AgoraCloud.Token t = AgoraCloud.valid(token, "rtc", userAccount, channelId);
            if (t == null) return -110;
            this.channel = channelId;
            this.account = userAccount;
            this.token = token;
            this.uid = AgoraCloud.uidOf(userAccount);
            this.joinedAt = System.currentTimeMillis();
            List<RtcEngine> members = channels.computeIfAbsent(channelId, k -> new ArrayList<>());
            int me = uid;
            // The elapsed argument of each join event is always 0 here, where the Agora SDK passes
            // the milliseconds since the join call.
            emit(h -> h.onJoinChannelSuccess(channelId, me, 0));
            for (RtcEngine o : members) {
                int other = o.uid;
                if (o.visible()) emit(h -> h.onUserJoined(other, 0));
                if (visible()) o.emit(h -> h.onUserJoined(me, 0));
            }
            members.add(this);
            warnBeforeExpiry(t);
            return 0;
        }
    }

    private void warnBeforeExpiry(AgoraCloud.Token t) {
        AgoraCloud.at(t.warnAt(), () -> {
            boolean current;
            synchronized (AgoraCloud.LOCK) {
                current = channel != null && t.value.equals(token);
            }
            if (current) handler.onTokenPrivilegeWillExpire(t.value);
        });
    }

    public int renewToken(String token) {
        synchronized (AgoraCloud.LOCK) {
            if (channel == null) return -3;
            AgoraCloud.Token t = AgoraCloud.valid(token, "rtc", account, channel);
            if (t == null) return -110;
            this.token = token;
            warnBeforeExpiry(t);
            return 0;
        }
    }

    public int leaveChannel() {
        synchronized (AgoraCloud.LOCK) {
            if (channel == null) return 0;
            for (RtcEngine o : others()) {
                int me = uid;
                if (visible()) o.emit(h -> h.onUserOffline(me, 0));
            }
            channels.get(channel).remove(this);
            IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.totalDuration = (int) ((System.currentTimeMillis() - joinedAt) / 1000);
            stats.users = channels.get(channel).size() + 1;
            emit(h -> h.onLeaveChannel(stats));
            channel = null;
            token = null;
            mutedRemote.clear();
            return 0;
        }
    }

    public int setClientRole(int role) {
        if (role != 1 && role != 2) return -2;
        synchronized (AgoraCloud.LOCK) {
            int old = this.role;
            this.role = role;
            if (channel != null && old != role) {
                emit(h -> h.onClientRoleChanged(old, role));
                if (profile == 1) {
                    int me = uid;
                    for (RtcEngine o : others()) {
                        if (role == 1) o.emit(h -> h.onUserJoined(me, 0));
                        else o.emit(h -> h.onUserOffline(me, 2));
                    }
                }
            }
            return 0;
        }
    }

    public int getUserInfoByUid(int uid, UserInfo userInfo) {
        String account = AgoraCloud.accountOf(uid);
        if (account == null) return -2;
        userInfo.uid = uid;
        userInfo.userAccount = account;
        return 0;
    }

    public int getUserInfoByUserAccount(String userAccount, UserInfo userInfo) {
        Integer uid = userAccount == null ? null : AgoraCloud.knownUid(userAccount);
        if (uid == null) return -2;
        userInfo.uid = uid;
        userInfo.userAccount = userAccount;
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        synchronized (AgoraCloud.LOCK) {
            boolean changed = localMuted != muted;
            localMuted = muted;
            if (changed && channel != null && visible()) {
                int me = uid;
                for (RtcEngine o : others()) o.emit(h -> h.onUserMuteAudio(me, muted));
            }
            return 0;
        }
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        synchronized (AgoraCloud.LOCK) {
            if (muted) mutedRemote.add(uid);
            else mutedRemote.remove(uid);
            return 0;
        }
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        allRemoteMuted = muted;
        return 0;
    }

    public int adjustPlaybackSignalVolume(int volume) {
        if (volume < 0 || volume > 400) return -2;
        playbackVolume = volume;
        return 0;
    }

    private int mixing(int from, int to, int reason) {
        synchronized (AgoraCloud.LOCK) {
            if (from != 0 && mixingState != from) return 0;
            if (to == MIXING_STOPPED && mixingState != MIXING_PLAYING && mixingState != MIXING_PAUSED) return 0;
            mixingState = to;
            emit(h -> h.onAudioMixingStateChanged(to, reason));
            return 0;
        }
    }

    /**
     * The loopback, replace and cycle arguments are ignored and no audio is played, so the state
     * only moves through these calls and no stop event follows the end of the file as in the Agora
     * SDK.
     */
    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        if (filePath == null || filePath.isEmpty()) return -2;
        mixingPath = filePath;
        boolean readable = new File(filePath).isFile() || filePath.startsWith("http");
        return readable ? mixing(0, MIXING_PLAYING, 0) : mixing(0, MIXING_FAILED, MIXING_REASON_CAN_NOT_OPEN);
    }

    public int pauseAudioMixing() {
        return mixing(MIXING_PLAYING, MIXING_PAUSED, 0);
    }

    public int resumeAudioMixing() {
        return mixing(MIXING_PAUSED, MIXING_PLAYING, 0);
    }

    public int stopAudioMixing() {
        return mixing(0, MIXING_STOPPED, 0);
    }

    public int adjustAudioMixingVolume(int volume) {
        if (volume < 0 || volume > 100) return -2;
        mixingVolume = volume;
        return 0;
    }
}
