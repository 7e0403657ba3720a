/*
 * Fetches an RTC token for one user and room on a background thread, then passes token, channel
 * and user to the listener's onRtcTokenWithChannel. RtcManager.joinChannel starts this task after
 * RTM login succeeds.
 */
package app.rtc;

public class JoinRtcTokenTask implements Runnable {

    public final TokenFetcher fetcher;
    public final String userId;
    public final String channel;

    public JoinRtcTokenTask(TokenFetcher fetcher, String userId, String channel) {
        this.fetcher = fetcher;
        this.userId = userId;
        this.channel = channel;
    }


    @Override
    public void run() {
        // For user u1 and room r1 the request goes to baseUrl followed by
        // /rtctoken?userId=u1&roomId=r1.
        String getURL = fetcher.baseUrl + "/rtctoken?userId=" + userId + "&roomId=" + channel;
        String token = TokenFetcher.requestToken(fetcher, getURL);

        if(fetcher.listener != null) {
            fetcher.listener.onRtcTokenWithChannel(token, channel, userId);
        }
    }
}
