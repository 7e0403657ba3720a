/*
 * One seat's occupant id and closed flag; a seat built from the flag alone has no userId.
 */
package app.rtc;

public class SeatInfo {
    public SeatInfo(String userId) {
        this.userId = userId;
        this.isClosed = false;
    }

    public SeatInfo(boolean isClosed) {
        this.isClosed = isClosed;
    }

    public String userId;
    public boolean isClosed;
}
