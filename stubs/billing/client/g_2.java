package billing.client;

/** Stand-in for Play Billing's BillingResult: a response code and a debug message. */
public class g_2 {
    public final int a;
    public final String b;

    public g_2(int code, String message) {
        a = code;
        b = message;
    }
}
