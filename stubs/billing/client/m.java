package billing.client;

import java.util.List;

/** Stand-in for Play Billing's SkuDetailsResponseListener. */
public interface m {
    void a(g_2 result, List<l> details);
}
