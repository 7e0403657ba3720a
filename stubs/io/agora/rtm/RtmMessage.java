// Stand-in for Agora RTM's io.agora.rtm.RtmMessage: a text message.
package io.agora.rtm;

public class RtmMessage {
    private final String text;

    RtmMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "{text: " + text + "}";
    }
}
