package billing.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Stand-in for Play Billing's SKU details query: the store's products of the type and ids asked for. */
public class e0 implements Callable<Void> {
    private final d_2 client;
    private final String type;
    private final List<String> skus;
    private final m listener;

    public e0(d_2 client, String type, List<String> skus, Object unused, m listener) {
        this.client = client;
        this.type = type;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Void call() {
        List<l> found = new ArrayList<>();
        for (l product : d_2.catalogue) {
            if (type.equals(product.b.optString("type")) && skus.contains(product.a())) {
                found.add(product);
            }
        }
        // Always answers code 0; Play Billing's real query asks the Play Store and can fail.
        client.post(() -> listener.a(new g_2(0, ""), found));
        return null;
    }
}
