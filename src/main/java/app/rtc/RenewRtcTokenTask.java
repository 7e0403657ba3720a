/*
 * Fetches a fresh RTC token for one user and room from the token server and hands it to the
 * fetcher's listener as a room token.
 */
package app.rtc;

public class RenewRtcTokenTask implements Runnable {

    public final TokenFetcher fetcher;
    public final String userId;
    public final String channel;

    public RenewRtcTokenTask(TokenFetcher fetcher, String userId, String channel) {
        this.fetcher = fetcher;
        this.userId = userId;
        this.channel = channel;
    }


    @Override
    public void run() {
        // userId "u1" and channel "r9" give <baseUrl>/rtctoken?userId=u1&roomId=r9.
        String getURL = fetcher.baseUrl + "/rtctoken?userId=" + userId + "&roomId=" + channel;
        String token = TokenFetcher.requestToken(fetcher, getURL);

        if(fetcher.listener != null) {
            fetcher.listener.onRoomToken(token);
        }
    }

}
