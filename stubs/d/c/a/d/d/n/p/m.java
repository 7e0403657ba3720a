// Stand-in for Play services' OptionalPendingResult (obfuscated d.c.a.d.d.n.p.m) around the pending result a.
package d.c.a.d.d.n.p;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.concurrent.TimeUnit;

public final class m<R extends Result> {
    public final BasePendingResult<R> a;

    public m(BasePendingResult<R> pendingResult) {
        a = pendingResult;
    }

    public boolean e() {
        return a.isReady();
    }

    public boolean c() {
        return false;
    }

    public R b(long time, TimeUnit unit) {
        if (!a.isReady()) throw new IllegalStateException("Result is not available");
        return a.get();
    }
}
