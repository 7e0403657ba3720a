// Stand-in for Agora's RTC event handler (io.agora.rtc.IRtcEngineEventHandler): the events the app overrides.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
        public int vad;
        public String channelId;
    }

    /**
     * Keeps only two fields of the Agora SDK's RtcStats.
     */
    public static class RtcStats {
        public int totalDuration;
        public int users;

        @Override
        public String toString() {
            return "RtcStats{totalDuration=" + totalDuration + ", users=" + users + "}";
        }
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onLeaveChannel(RtcStats stats) {}
    public void onUserJoined(int uid, int elapsed) {}
    public void onUserOffline(int uid, int reason) {}
    public void onClientRoleChanged(int oldRole, int newRole) {}
    public void onUserMuteAudio(int uid, boolean muted) {}
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {}
    public void onTokenPrivilegeWillExpire(String token) {}
    public void onAudioMixingStateChanged(int state, int reason) {}
}
