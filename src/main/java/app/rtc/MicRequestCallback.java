/*
 * After a successful request, switches engineManager to client role 1. handler must be an
 * RtcManager, because it is cast to one.
 */
package app.rtc;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;

public class MicRequestCallback implements ResultCallback<Void> {
    public final SeatAttributeWriter handler;

    public MicRequestCallback(SeatAttributeWriter handler) {
        this.handler = handler;
    }

    @Override
    public void onSuccess(Void aVoid) {
        ((RtcManager) handler).engineManager.setClientRole(1);
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {

    }
}
