/*
 * Fetches a token for one user from the /rtmtoken path on a background thread and passes it to the
 * listener's onUserToken, skipping delivery once the listener is cleared.
 */
package app.rtc;

public class FetchUserTokenTask implements Runnable {

    public final TokenFetcher fetcher;
    public final String userId;

    public FetchUserTokenTask(TokenFetcher fetcher, String userId) {
        this.fetcher = fetcher;
        this.userId = userId;
    }

    @Override
    public void run() {
        String getURL = fetcher.baseUrl + "/rtmtoken?userId=" + userId;
        String token = TokenFetcher.requestToken(fetcher, getURL);

        if(fetcher.listener != null) {
            fetcher.listener.onUserToken(token);
        }
    }
}
