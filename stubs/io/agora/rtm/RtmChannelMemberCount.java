// Stand-in for Agora RTM's io.agora.rtm.RtmChannelMemberCount.
package io.agora.rtm;

public class RtmChannelMemberCount {
    private final String channelId;
    private final int count;

    RtmChannelMemberCount(String channelId, int count) {
        this.channelId = channelId;
        this.count = count;
    }

    public String getChannelID() {
        return channelId;
    }

    public int getMemberCount() {
        return count;
    }
}
