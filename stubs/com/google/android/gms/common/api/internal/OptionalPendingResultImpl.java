// Stand-in for Play services' OptionalPendingResultImpl around a pending result.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Result;

import java.util.concurrent.TimeUnit;

public final class OptionalPendingResultImpl<R extends Result> {
    public final BasePendingResult<R> pendingResult;

    public OptionalPendingResultImpl(BasePendingResult<R> pendingResult) {
        this.pendingResult = pendingResult;
    }

    public boolean isDone() {
        return pendingResult.isReady();
    }

    public boolean isCanceled() {
        return false;
    }

    /**
     * Ignores the timeout: throws at once unless ready, where the real await waits.
     */
    public R await(long time, TimeUnit unit) {
        if (!pendingResult.isReady()) throw new IllegalStateException("Result is not available");
        return pendingResult.get();
    }
}
