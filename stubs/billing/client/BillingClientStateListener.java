package billing.client;

/** Stand-in for Play Billing's BillingClientStateListener: the setup result. */
public interface BillingClientStateListener {
    void a(g_2 result);
}
