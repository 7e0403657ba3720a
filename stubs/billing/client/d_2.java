package billing.client;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;

/**
 * Stand-in for the Play Billing client and the store behind it. The store answers unpaid: setup answers
 * setupCode (OK unless a test sets another), the catalogue and the owned purchases stay empty unless a test's
 * own call fills them, and no payment completes by itself: purchase results come only as the store's broadcast
 * com.android.vending.billing.PURCHASES_UPDATED, which the client listens to while connected.
 */
public class d_2 extends BillingClient {
    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    /** The store: setup answer, products (SkuDetails JSON with productId and type) and owned purchases. */
    public static volatile int setupCode = 0;
    public static final List<l> catalogue = new CopyOnWriteArrayList<>();
    public static final List<j_2> owned = new CopyOnWriteArrayList<>();

    private final Context context;
    private final BillingBroadcastManager broadcasts;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile ExecutorService worker;

    public d_2(String version, boolean pending, int childDirected, Context context, PurchaseListener listener, int underAge) {
        this.context = context;
        broadcasts = new BillingBroadcastManager(context, listener);
    }

    static String typeOf(String productId) {
        for (l product : catalogue) {
            if (product.a().equals(productId)) {
                return product.b.optString("type");
            }
        }
        return null;
    }

    static j_2 ownedByToken(String token) {
        for (j_2 purchase : owned) {
            if (purchase.c().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    void post(Runnable r) {
        main.post(r);
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        g_2 result = new g_2(setupCode, setupCode == 0 ? "" : "Billing setup failed.");
        if (setupCode == 0 && worker == null) {
            worker = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "billing-store");
                thread.setDaemon(true);
                return thread;
            });
            IntentFilter filter = new IntentFilter(ACTION_PURCHASES_UPDATED);
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(broadcasts.receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(broadcasts.receiver, filter);
            }
            broadcasts.receiver.registered = true;
        }
        post(() -> listener.a(result));
    }

    @Override
    public boolean isReady() {
        return worker != null;
    }

    @Override
    public void endConnection() {
        if (worker != null) {
            broadcasts.unregister();
            worker.shutdownNow();
            worker = null;
        }
    }

    @Override
    public g_2 launchBillingFlow(Activity activity, f_2 params) {
        if (!isReady()) {
            return z.n;
        }
        String productId = params.g.a();
        if (typeOf(productId) == null) {
            return new g_2(4, "Item is not available for purchase.");
        }
        for (j_2 purchase : owned) {
            if (productId.equals(purchase.c.optString("productId"))) {
                return new g_2(7, "Item is already owned.");
            }
        }
        return new g_2(0, "");
    }

    @Override
    public void querySkuDetailsAsync(ProductInfo params, m listener) {
        if (g(new e0(this, params.skuType, Collections.singletonList(params.sku), null, listener), 30000L, new g0(listener)) == null) {
            listener.a(i(), null);
        }
    }

    /** Acknowledge: marks the owned purchase with the token acknowledged, else ITEM_NOT_OWNED. */
    @Override
    public void a(a_2 params, b_2 listener) {
        Future<Void> task = g(() -> {
            j_2 purchase = ownedByToken(params.b);
            g_2 result = new g_2(8, "Item is not owned by the user.");
            if (purchase != null) {
                try {
                    owned.set(owned.indexOf(purchase), new j_2(purchase.c.put("acknowledged", true).toString(), purchase.b));
                    result = new g_2(0, "");
                } catch (JSONException e) {
                    result = z.j;
                }
            }
            g_2 answer = result;
            post(() -> listener.a(answer));
            return null;
        }, 30000L, () -> listener.a(z.o));
        if (task == null) {
            listener.a(i());
        }
    }

    /** Runs a store call on the worker; onTimeout (if any) answers on the main looper when it takes too long. */
    public <T> Future<T> g(Callable<T> call, long timeout, Runnable onTimeout) {
        ExecutorService executor = worker;
        if (executor == null) {
            return null;
        }
        final Future<T> future;
        try {
            future = executor.submit(call);
        } catch (RuntimeException e) {
            return null;
        }
        if (onTimeout != null) {
            main.postDelayed(() -> {
                if (!future.isDone()) {
                    future.cancel(true);
                    onTimeout.run();
                }
            }, timeout);
        }
        return future;
    }

    /** The result for a call that could not be submitted. */
    public g_2 i() {
        return isReady() ? z.j : z.n;
    }
}
