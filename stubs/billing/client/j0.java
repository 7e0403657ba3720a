package billing.client;

import java.util.concurrent.Callable;

/** Stand-in for Play Billing's consume call: removes the owned purchase with the token, else ITEM_NOT_OWNED. */
public class j0 implements Callable<Void> {
    private final d_2 client;
    private final h_2 params;
    private final i_2 listener;

    public j0(d_2 client, h_2 params, i_2 listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() {
        j_2 purchase = d_2.ownedByToken(params.a);
        boolean consumed = purchase != null && d_2.owned.remove(purchase);
        g_2 result = consumed ? new g_2(0, "") : new g_2(8, "Item is not owned by the user.");
        client.post(() -> listener.a(result, params.a));
        return null;
    }
}
