/*
 * Runs on its own thread to fetch an RTM token for one user from the token server. It passes the
 * token, the user and the caller's callback to the fetcher's listener.
 */
package app.rtc;

import io.agora.rtm.ResultCallback;

public class FetchRtmTokenTask implements Runnable {

    public final TokenFetcher fetcher;
    public final String userId;
    public final ResultCallback callback;

    public FetchRtmTokenTask(TokenFetcher fetcher, String userId, ResultCallback callback) {
        this.fetcher = fetcher;
        this.userId = userId;
        this.callback = callback;
    }


    @Override
    public void run() {
        String getURL = fetcher.baseUrl + "/rtmtoken?userId=" + userId;
        String token = TokenFetcher.requestToken(fetcher, getURL);

        // The listener gets null if the request failed; nothing is delivered once release has
        // cleared the listener.
        if(fetcher.listener != null) {
            fetcher.listener.onRtmTokenWithCallback(token, userId, callback);
        }
    }
}
