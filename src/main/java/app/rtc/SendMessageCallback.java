/*
 * After a channel message is sent, echoes it to the page through OnAgoraMessageReceived as if
 * received from the local account in the current channel, so the sender sees its own message. On
 * failure, the error's text goes to OnSendMessageError.
 */
package app.rtc;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;

public class SendMessageCallback implements ResultCallback<Void> {
    public final RtcManager manager;
    public final String text;

    public SendMessageCallback(RtcManager manager, String text) {
        this.manager = manager;
        this.text = text;
    }

    @Override
    public void onSuccess(Void responseInfo) {
        manager.activity.evaluateScript("AndroidHandler.OnAgoraMessageReceived('" + manager.session.account + "' , `" + RtcManager.escapeTemplateLiteral(text) + "` , '" + RtcManager.escapeSingleQuoted(manager.session.channel) + "')", false);
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {
        manager.activity.evaluateScript("AndroidHandler.OnSendMessageError('" + errorInfo.toString() + "')", false);
    }
}
