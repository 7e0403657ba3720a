// Stand-in for the Facebook SDK's GraphRequest: the "me" request, answered on the main looper from the token and the device's network state.
package com.facebook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Builds the answer on the main looper; the Facebook SDK runs the request on a background
     * thread.
     */
    public void executeAsync() {
        Log.d("FacebookSDK", "GraphRequest me " + parameters + " token " + accessToken);
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = execute();
            Log.d("FacebookSDK", "GraphResponse " + response.getJSONObject() + " error " + response.getError());
            callback.onCompleted(response.getJSONObject(), response);
        });
    }

    private GraphResponse execute() {
        Context context = FacebookSdk.getApplicationContext();
        NetworkInfo network = context == null ? null
                : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return new GraphResponse(null, new FacebookRequestError(-1, "No network connection"));
        }
        if (accessToken == null || accessToken.getToken() == null || accessToken.getToken().isEmpty() || accessToken.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError(190, "Error validating access token"));
        }
        // Ignores parameters and answers only the token's user id, where the SDK asks the Graph
        // API.
        try {
            return new GraphResponse(new JSONObject().put("id", accessToken.getUserId()), null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
