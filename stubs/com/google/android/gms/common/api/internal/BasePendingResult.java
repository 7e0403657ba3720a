// Stand-in for Play services' BasePendingResult: a result set once (i) and handed to its callback (d) on the main looper.
package com.google.android.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;

import d.c.a.d.d.n.m;
import d.c.a.d.d.n.n;

public abstract class BasePendingResult<R extends m> {
    private R result;
    private n callback;

    public final synchronized void i(R result) {
        this.result = result;
        deliver();
    }

    public final synchronized void d(n callback) {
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
        final n cb = callback;
        final R r = result;
        callback = null;
        new Handler(Looper.getMainLooper()).post(() -> cb.a(r));
    }
}
