// Stand-in for Firebase's FirebaseInstanceId: one random instance id and token per process.
package com.google.firebase.iid;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final InstanceIdResult result;

    private FirebaseInstanceId() {
        // A new id each process, whereas the real id survives app restarts.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        result = new InstanceIdResult(id, id + ":" + UUID.randomUUID().toString().replace("-", ""));
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        Log.d("FirebaseInstanceId", "getInstanceId " + result.getId());
        return new Task<>(result);
    }
}
