package billing.client;

/** Stand-in for Play Billing's ConsumeResponseListener. */
public interface i_2 {
    void a(g_2 result, String purchaseToken);
}
