/*
 * Serializes one seat's state to JSON with Gson and writes it as a single RTM channel attribute,
 * keyed by that seat's entry in AttributeKeys.seatKeys, through the rtmManager of the RtcManager
 * this object must be. clearSeat finds a user's seat in the participants list and writes a null
 * state there, ignoring the outcome.
 */
package app.rtc;

import android.util.Log;

import com.google.gson.Gson;

import io.agora.rtm.ChannelAttributeOptions;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannelAttribute;

import java.util.Collections;

/**
 * Writes seat state to RTM channel attributes. It casts itself to RtcManager, so only RtcManager
 * subclasses can use it.
 */
public abstract class SeatAttributeWriter {
    public final String tag = SeatAttributeWriter.class.getSimpleName();

    public final void addOrUpdateSeat(int seat, SeatInfo seatChange, ResultCallback<Void> callback) {
        Log.i(tag, "modifySeat : " + seat);
        // Out-of-range seats, negative or at least seatKeys.length, return before anything is
        // logged or sent, and the callback is never called.
        if (seat < 0 || seat >= AttributeKeys.seatKeys.length)
            return;
        RtmManager rtmManager = ((RtcManager) this).rtmManager;
        String key = AttributeKeys.seatKeys[seat];
        // Gson turns a null seatChange into the text null, which is what clearSeat stores.
        String value = new Gson().toJson(seatChange);
        Log.d(rtmManager.tag, String.format("addOrUpdateChannelAttributes starts %s %s", key, value));
        // The client and channel checks come after the start log, and these early returns also
        // leave the callback uncalled.
        if (rtmManager.client == null)
            return;
        if (rtmManager.channel == null) {
            Log.w(rtmManager.tag, "[addOrUpdateChannelAttributes] no rtmclient, no rtmchannel");
            return;
        }
        RtmChannelAttribute attribute = new RtmChannelAttribute(key, value);
        rtmManager.client.addOrUpdateChannelAttributes(rtmManager.channel.getId(),
                Collections.singletonList(attribute), new ChannelAttributeOptions(true),
                new AttributeUpdateCallback(rtmManager, key, value, callback));
    }

    public final void clearSeat(String userId) {
        int seatNum = ((RtcManager) this).participants.indexOfUser(userId);
        if (seatNum >= 0) {
            addOrUpdateSeat(seatNum, null, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void v) {
                    // result is ignored
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    // failure is ignored
                }
            });
        }
    }
}
