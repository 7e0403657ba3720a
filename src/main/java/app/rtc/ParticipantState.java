/*
 * Holds the room's view of who is where: the anchor id, one seat slot per seat key, and a map from
 * each remote uid to its mute flag.
 */
package app.rtc;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ParticipantState {

    public String anchorId;

    public SeatInfo[] seats = new SeatInfo[AttributeKeys.seatKeys.length];

    public Map<String, Boolean> onlineStatus = new HashMap<>();

    /**
     * Returns whether the value changed.
     */
    public boolean setAnchorId(String value) {
        if (TextUtils.equals(anchorId, value)) {
            return false;
        }
        anchorId = value;
        return true;
    }

    /**
     * Scans the seats in order, skipping empty ones, and returns the first index whose user id
     * matches, or -1 when no seat matches.
     */
    public int indexOfUser(String uid) {
        for(int i = 0; i < seats.length; ++i) {
            if(seats[i] != null && TextUtils.equals(uid, seats[i].userId)) {
                return i;
            }
        }
        return -1;
    }

}
