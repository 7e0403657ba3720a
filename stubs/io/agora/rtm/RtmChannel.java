// Stand-in for Agora's RTM channel (io.agora.rtm.RtmChannel): join, leave, members and messages between the clients
// of this process.
package io.agora.rtm;

import io.agora.cloud.AgoraCloud;

import java.util.ArrayList;
import java.util.List;

public class RtmChannel {
    final RtmClient client;
    final String id;
    final RtmChannelListener listener;
    private String member;

    RtmChannel(RtmClient client, String id, RtmChannelListener listener) {
        this.client = client;
        this.id = id;
        this.listener = listener;
    }

    public String getId() {
        return id;
    }

    private List<RtmChannel> members() {
        return RtmClient.joined.computeIfAbsent(id, k -> new ArrayList<>());
    }

    private void tellOthers(boolean joinedNow) {
        RtmChannelMember m = new RtmChannelMember(member, id);
        int count = members().size();
        for (RtmChannel c : members()) {
            if (c != this) AgoraCloud.post(() -> {
                if (joinedNow) c.listener.onMemberJoined(m);
                else c.listener.onMemberLeft(m);
                c.listener.onMemberCountUpdated(count);
            });
        }
    }

    public void join(ResultCallback<Void> cb) {
        synchronized (AgoraCloud.LOCK) {
            ErrorInfo error = client.userId == null ? new ErrorInfo(102, "not logged in")
                    : member != null ? new ErrorInfo(6, "already joined") : null;
            if (error == null) {
                member = client.userId;
                members().add(this);
                tellOthers(true);
            }
            RtmClient.reply(cb, null, error);
        }
    }

    public void leave(ResultCallback<Void> cb) {
        synchronized (AgoraCloud.LOCK) {
            if (member != null) {
                members().remove(this);
                tellOthers(false);
                member = null;
                // a channel's attributes go when its last member leaves
                if (members().isEmpty()) RtmClient.attributes.remove(id);
            }
            RtmClient.reply(cb, null, null);
        }
    }

    public void release() {
        synchronized (AgoraCloud.LOCK) {
            leave(null);
            client.channels.remove(this);
        }
    }

    public void getMembers(ResultCallback<List<RtmChannelMember>> cb) {
        synchronized (AgoraCloud.LOCK) {
            List<RtmChannelMember> list = new ArrayList<>();
            for (RtmChannel c : members()) list.add(new RtmChannelMember(c.member, id));
            RtmClient.reply(cb, list, member == null ? new ErrorInfo(102, "not in channel") : null);
        }
    }

    public void sendMessage(RtmMessage message, ResultCallback<Void> cb) {
        synchronized (AgoraCloud.LOCK) {
            if (member != null) {
                RtmChannelMember from = new RtmChannelMember(member, id);
                for (RtmChannel c : members()) {
                    if (c != this) AgoraCloud.post(() -> c.listener.onMessageReceived(message, from));
                }
            }
            RtmClient.reply(cb, null, member == null ? new ErrorInfo(5, "not in channel") : null);
        }
    }
}
