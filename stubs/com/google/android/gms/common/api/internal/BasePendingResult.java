// Stand-in for Play services' BasePendingResult: a result set once (setResult) and handed to its callback (setResultCallback) on the main looper.
package com.google.android.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

public abstract class BasePendingResult<R extends Result> {
    private R result;
    private ResultCallback callback;

    /**
     * A second call overwrites the result, where the real class throws IllegalStateException.
     */
    public final synchronized void setResult(R result) {
        this.result = result;
        deliver();
    }

    public final synchronized void setResultCallback(ResultCallback callback) {
        this.callback = callback;
        deliver();
    }

    public final synchronized boolean isReady() {
        return result != null;
    }

    public final synchronized R get() {
        return result;
    }

    private void deliver() {
        if (result == null || callback == null) return;
        final ResultCallback cb = callback;
        final R r = result;
        callback = null;
        new Handler(Looper.getMainLooper()).post(() -> cb.onResult(r));
    }
}
