package app.rtc;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ParticipantState {

    public String anchorId;

    public SeatInfo[] members = new SeatInfo[AttributeKeys.seatKeys.length];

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

    public int indexOfUser(String uid) {
        for(int i = 0; i < members.length; ++i) {
            if(members[i] != null && TextUtils.equals(uid, members[i].userId)) {
                return i;
            }
        }
        return -1;
    }

}
