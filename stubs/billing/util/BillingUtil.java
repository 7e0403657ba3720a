package billing.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import billing.client.g_2;
import billing.client.j_2;

/**
 * Stand-in for Play Billing's internal util: logs warnings and reads the store's PURCHASES_UPDATED extras
 * (RESPONSE_CODE, DEBUG_MESSAGE, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST).
 */
public final class BillingUtil {
    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static g_2 getResult(Intent intent, String tag) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            logWarning(tag, "Unexpected null bundle received!");
            return new g_2(6, "An internal error occurred.");
        }
        return new g_2(extras.getInt("RESPONSE_CODE", 6), extras.getString("DEBUG_MESSAGE", ""));
    }

    public static List<j_2> getPurchases(Bundle bundle) {
        ArrayList<String> data = bundle == null ? null : bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (data == null) {
            return null;
        }
        ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        List<j_2> purchases = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            try {
                purchases.add(new j_2(data.get(i), signatures != null && i < signatures.size() ? signatures.get(i) : null));
            } catch (Exception e) {
                logWarning("BillingUtil", "Got an exception trying to decode the purchase: " + e);
            }
        }
        return purchases;
    }
}
