// Stand-in for Play services' LifecycleActivity (obfuscated d.c.a.d.d.n.p.h_2): the activity a GoogleApiClient is managed with.
package d.c.a.d.d.n.p;

import android.app.Activity;

public final class h_2 {
    public final Activity activity;

    public h_2(Activity activity) {
        this.activity = activity;
    }
}
