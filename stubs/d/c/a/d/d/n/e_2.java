// Stand-in for Play services' GoogleApiClient (obfuscated d.c.a.d.d.n.e_2), its builder a_2 and callbacks b_2/c_2.
package d.c.a.d.d.n;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import d.c.a.d.d.n.p.d_2;

public class e_2 {
    public interface b_2 {
        void g(Bundle connectionHint);

        void e(int cause);
    }

    public interface c_2 {
        void i(ConnectionResult result);
    }

    private final Context context;
    private final Map<d.c.a.d.d.n.a_2.Key<?>, Object> clients = new HashMap<>();
    private final ArrayList<b_2> callbacks;
    private boolean connected;

    e_2(Context context, Map<d.c.a.d.d.n.a_2, Object> apis, ArrayList<b_2> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
        for (Map.Entry<d.c.a.d.d.n.a_2, Object> api : apis.entrySet()) {
            clients.put(api.getKey().key, api.getKey().a.build(api.getValue()));
        }
    }

    public Context j() {
        return context;
    }

    @SuppressWarnings("unchecked")
    public <C> C i(d.c.a.d.d.n.a_2.Key<C> key) {
        return (C) clients.get(key);
    }

    public <T extends d_2> T g(T call) {
        if (!connected) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        call.start();
        return call;
    }

    void connect() {
        Log.d("GoogleSignIn", "GoogleApiClient connected");
        connected = true;
        for (b_2 callback : new ArrayList<>(callbacks)) {
            callback.g(null);
        }
    }

    public static final class a_2 {
        public final Context context;
        public int i = -1;
        public c_2 j;
        public d.c.a.d.d.n.p.h_2 h;
        public final Map<d.c.a.d.d.n.a_2, Object> g = new LinkedHashMap<>();
        public final Set<Object> a = new HashSet<>();
        public final Set<Object> b = new HashSet<>();
        public final ArrayList<b_2> n = new ArrayList<>();
        public final ArrayList<c_2> o = new ArrayList<>();

        public a_2(Context context) {
            this.context = context;
        }

        /** With a lifecycle activity (h) the client connects by itself on the main looper. */
        public e_2 a() {
            final e_2 client = new e_2(context, g, n);
            if (h != null) {
                new Handler(Looper.getMainLooper()).post(client::connect);
            }
            return client;
        }
    }
}
