package billing.client;

/** Stand-in for Play Billing's fixed results. */
public final class z {
    public static final g_2 g = new g_2(5, "Invalid SKU type.");
    public static final g_2 j = new g_2(6, "An internal error occurred.");
    public static final g_2 n = new g_2(-1, "Service disconnected.");
    public static final g_2 o = new g_2(-3, "Timeout communicating with service.");
}
