package billing.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Stand-in for Play Billing's owned purchases query: the store's owned purchases of one product type. */
public class t implements Callable<j_2.a_2> {
    private final String type;

    public t(d_2 client, String type) {
        this.type = type;
    }

    @Override
    public j_2.a_2 call() {
        List<j_2> found = new ArrayList<>();
        for (j_2 purchase : d_2.owned) {
            if (type.equals(d_2.typeOf(purchase.c.optString("productId")))) {
                found.add(purchase);
            }
        }
        return new j_2.a_2(new g_2(0, ""), found);
    }
}
