/*
 * Receives the result of a consume request and reports it to Firebase Analytics. Every result
 * first logs a finish event and then one outcome event chosen by the response code. Both events
 * use the same bundle, which the billing manager builds from the code and the request. Each log
 * call is skipped when the activity has no analytics instance.
 */
package app.billing;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import billing.client.b_2;
import billing.client.g_2;
import billing.client.j_2;

public class PurchaseConsumeListener implements b_2 {
    public final BillingManager billingManager;
    public final j_2 consumeRequest;

    public PurchaseConsumeListener(BillingManager billingManager, j_2 consumeRequest) {
        this.billingManager = billingManager;
        this.consumeRequest = consumeRequest;
    }

    @Override
    public void a(g_2 response) {
        int responseCode = response.a;
        Bundle bundle = this.billingManager.buildResultBundle(responseCode, this.consumeRequest);
        if (this.billingManager.activity.analytics != null) {
            this.billingManager.activity.analytics.logEvent("purchase_consume_finish", bundle);
        }
        // Code 0 logs the ok event and code 6 logs the error event; any other code, for example 1,
        // falls through to the failed event.
        switch (responseCode) {
            case 0:
                if (this.billingManager.activity.analytics != null) {
                    this.billingManager.activity.analytics.logEvent("purchase_consume_ok", bundle);
                }
                break;
            case 6:
                if (this.billingManager.activity.analytics != null) {
                    this.billingManager.activity.analytics.logEvent("purchase_consume_error", bundle);
                }
                break;
            default:
                if (this.billingManager.activity.analytics != null) {
                    this.billingManager.activity.analytics.logEvent("purchase_consume_failed", bundle);
                }
        }
    }
}
