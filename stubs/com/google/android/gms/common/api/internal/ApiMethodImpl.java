// Stand-in for Play services' ApiMethodImpl, the API call: a pending result that GoogleApiClient.execute starts.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Result;

public abstract class ApiMethodImpl<R extends Result> extends BasePendingResult<R> {
    public abstract void start();
}
