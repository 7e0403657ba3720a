package billing.client;

import java.util.List;

/** Stand-in for Play Billing's PurchasesUpdatedListener. */
public interface PurchaseListener {
    void handlePurchases(g_2 result, List<j_2> purchases);
}
