package billing.client;

/** Stand-in for Play Billing's AcknowledgePurchaseParams: a the developer payload, b the purchase token. */
public class a_2 {
    public String a, b;

    public a_2(Object unused) {
    }
}
