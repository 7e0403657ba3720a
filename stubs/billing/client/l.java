package billing.client;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for Play Billing's SkuDetails: the product JSON (productId, type, price fields) and its parse. */
public class l {
    public final String a;
    public final JSONObject b;

    public l(String json) throws JSONException {
        a = json;
        b = new JSONObject(json);
    }

    public String a() {
        return b.optString("productId");
    }
}
