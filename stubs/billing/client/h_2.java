package billing.client;

/** Stand-in for Play Billing's ConsumeParams: a the purchase token, b the developer payload. */
public class h_2 {
    public String a, b;

    public h_2(Object unused) {
    }
}
