// Stand-in for the Facebook SDK's AccessToken: the process-wide current token (none at start).
package com.facebook;

import android.util.Log;

import java.util.Date;

public final class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Holds the token in memory only; the Facebook SDK also caches it and broadcasts the change.
     */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        Log.d("FacebookSDK", "setCurrentAccessToken " + token);
        current = token;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "{AccessToken user:" + userId + " expires:" + expires.getTime() + "}";
    }
}
