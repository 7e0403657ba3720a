// Stand-in for Play services' LifecycleActivity: the activity a GoogleApiClient is managed with.
package com.google.android.gms.common.api.internal;

import android.app.Activity;

public final class LifecycleActivity {
    public final Activity activity;

    public LifecycleActivity(Activity activity) {
        this.activity = activity;
    }
}
