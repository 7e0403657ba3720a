// Stand-in for Play services' GoogleApiClient, its Builder and callbacks ConnectionCallbacks/OnConnectionFailedListener.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.ApiMethodImpl;
import com.google.android.gms.common.api.internal.LifecycleActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final Map<Api.ClientKey<?>, Object> clients = new HashMap<>();
    private final ArrayList<ConnectionCallbacks> callbacks;
    private boolean connected;

    GoogleApiClient(Context context, Map<Api, Object> apis, ArrayList<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
        for (Map.Entry<Api, Object> api : apis.entrySet()) {
            clients.put(api.getKey().key, api.getKey().clientBuilder.build(api.getValue()));
        }
    }

    public Context getContext() {
        return context;
    }

    @SuppressWarnings("unchecked")
    public <C> C getClient(Api.ClientKey<C> key) {
        return (C) clients.get(key);
    }

    public <T extends ApiMethodImpl> T execute(T call) {
        if (!connected) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        call.start();
        return call;
    }

    /**
     * Package-private here, unlike the public connect() of the real client, so only a client built
     * with a lifecycle activity ever connects.
     */
    void connect() {
        Log.d("GoogleSignIn", "GoogleApiClient connected");
        connected = true;
        for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
            callback.onConnected(null);
        }
    }

    public static final class Builder {
        public final Context context;
        public int clientId = -1;
        public OnConnectionFailedListener unresolvedConnectionFailedListener;
        public LifecycleActivity lifecycleActivity;
        public final Map<Api, Object> apis = new LinkedHashMap<>();
        public final Set<Object> scopes = new HashSet<>();
        public final Set<Object> impliedScopes = new HashSet<>();
        public final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        public final ArrayList<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** With a lifecycle activity the client connects by itself on the main looper. */
        public GoogleApiClient build() {
            // Scopes, client id and failure listeners are not passed on, so no failure listener is
            // ever called, unlike the real client.
            final GoogleApiClient client = new GoogleApiClient(context, apis, connectionCallbacks);
            if (lifecycleActivity != null) {
                new Handler(Looper.getMainLooper()).post(client::connect);
            }
            return client;
        }
    }
}
