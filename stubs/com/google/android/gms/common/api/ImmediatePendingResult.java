// Stand-in for Play services' immediate pending result.
package com.google.android.gms.common.api;

import com.google.android.gms.common.api.internal.BasePendingResult;

public final class ImmediatePendingResult<R extends Result> extends BasePendingResult<R> {
    public ImmediatePendingResult(GoogleApiClient client) {
    }
}
