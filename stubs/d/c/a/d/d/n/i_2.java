// Stand-in for Play services' immediate pending result (obfuscated d.c.a.d.d.n.i_2).
package d.c.a.d.d.n;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BasePendingResult;

public final class i_2<R extends Result> extends BasePendingResult<R> {
    public i_2(GoogleApiClient client) {
    }
}
