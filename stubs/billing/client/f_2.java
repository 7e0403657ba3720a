package billing.client;

/** Stand-in for Play Billing's BillingFlowParams; g is the product to buy. */
public class f_2 {
    public String a, b, c, d, e;
    public int f;
    public l g;
    public boolean h;
}
