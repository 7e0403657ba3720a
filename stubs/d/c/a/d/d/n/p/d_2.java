// Stand-in for Play services' API call (obfuscated d.c.a.d.d.n.p.d_2): a pending result that GoogleApiClient.g starts.
package d.c.a.d.d.n.p;

import com.google.android.gms.common.api.internal.BasePendingResult;

import d.c.a.d.d.n.m;

public abstract class d_2<R extends m> extends BasePendingResult<R> {
    public abstract void start();
}
