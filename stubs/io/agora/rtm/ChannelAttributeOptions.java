// Stand-in for Agora RTM's io.agora.rtm.ChannelAttributeOptions.
package io.agora.rtm;

public class ChannelAttributeOptions {
    final boolean notify;

    public ChannelAttributeOptions(boolean enableNotificationToChannelMembers) {
        this.notify = enableNotificationToChannelMembers;
    }
}
