// Stand-in for Play services' API call (obfuscated d.c.a.d.d.n.p.d_2): a pending result that GoogleApiClient.execute starts.
package d.c.a.d.d.n.p;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BasePendingResult;

public abstract class d_2<R extends Result> extends BasePendingResult<R> {
    public abstract void start();
}
