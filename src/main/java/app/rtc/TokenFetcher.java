/*
 * Requests tokens from a token server over HTTP GET. Each fetch method starts a new thread running
 * a task that builds a URL from baseUrl, calls requestToken and hands the result to the listener.
 * Results therefore arrive on that worker thread, not on the thread that made the call.
 */
package app.rtc;

import android.util.Log;

import com.google.gson.JsonParser;

import io.agora.rtm.ResultCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TokenFetcher {
    public String baseUrl = null;
    public TokenListener listener;

    public TokenFetcher(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void fetchRTMToken(String userId, ResultCallback<Void> cb) {
        new Thread(new FetchRtmTokenTask(this, userId, cb)).start();
    }

    public void fetchUserToken(String userId) {
        new Thread(new FetchUserTokenTask(this, userId)).start();
    }

    public interface TokenListener {
        void onRtcTokenWithChannel(String token, String channel, String account);

        void onRtmTokenWithCallback(String token, String account, ResultCallback<Void> callback);

        void onUserToken(String token);

        void onRoomToken(String token);
    }

    // 토큰 발급 요청
    public static String requestToken(TokenFetcher fetcher, String getURL) {

        HttpURLConnection conn = null;
        String token = null;
        try {
            URL url = new URL(getURL);
            conn = (HttpURLConnection) url.openConnection();

            InputStream in = conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String data;
            // Lines are joined with newlines; JSON parsing later ignores these line breaks.
            while ((data = br.readLine()) != null) {

                sb.append(data);
                sb.append("\n");
            }

            token = sb.toString();
            Log.d("[BRBR] TokenListener", "getToken(): " + token);
        } catch (Exception e) {
            // a failed request leaves the token null
        } finally {
            // The disconnect runs in finally, so the connection is released whether reading
            // succeeded or failed.
            if (conn != null) {
                conn.disconnect();
            }

        }
        // Single quotes are turned into double quotes so that a body like {'token':'abc'} parses
        // as JSON, and the value of its token field, here abc, is returned. A null token skips
        // parsing and is returned as null.
        if (token != null) {
            token = token.replace("'", "\"");

            token = new JsonParser().parse(token).getAsJsonObject().get("token").getAsString();
        }

        return  token;
    }
}
