package billing.client;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing's Purchase: the store's purchase JSON, its signature and its parse.
 * The JSON's purchaseState follows the store: 0 purchased, 2 pending; b() answers 1 purchased, 2 pending, else 0.
 */
public class j_2 {
    public final String a;
    public final String b;
    public final JSONObject c;

    public j_2(String json, String signature) throws JSONException {
        a = json;
        b = signature;
        c = new JSONObject(json);
    }

    /** Developer payload. */
    public String a() {
        return c.optString("developerPayload");
    }

    /** Purchase state. */
    public int b() {
        int state = c.optInt("purchaseState", 0);
        return state == 0 ? 1 : (state == 2 ? 2 : 0);
    }

    /** Purchase token. */
    public String c() {
        return c.optString("purchaseToken");
    }

    /** Stand-in for Purchase.PurchasesResult: the owned purchases and the result. */
    public static class a_2 {
        public final List<j_2> a;
        public final g_2 b;

        public a_2(g_2 result, List<j_2> purchases) {
            b = result;
            a = purchases;
        }
    }
}
