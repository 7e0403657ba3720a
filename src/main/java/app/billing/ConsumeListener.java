/*
 * Handles the result of consuming one purchase: it logs the outcome to Firebase Analytics and, on
 * success for a product listed in the manager's inappDetails, sends an AppsFlyer af_purchase event
 * with price and currency. The purchase and manager come from the constructor, and the manager's
 * activity and inappDetails are read when a runs.
 */
package app.billing;

import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import billing.client.g_2;
import billing.client.i_2;
import billing.client.j_2;
import billing.client.l;

import app.crashreport.CrashReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * 消耗用监听器
 */
public class ConsumeListener implements i_2 {
    // 购买产品
    public final j_2 purchase;
    // BillingManager 本体
    public final BillingManager manager;

    @Override
    public void a(g_2 billingResult, String token) {
        int billingResponseCode = billingResult.a;
        // 用于分析
        Bundle data = manager.buildResultBundle(billingResponseCode, purchase);
        final FirebaseAnalytics firebaseAnalytics = manager.activity.analytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("purchase_consume_finish", data);
        }

        // Code 0 adds purchase_consume_ok to the finish event, code 6 logs purchase_consume_error,
        // and every other code logs purchase_consume_failed.
        if (billingResponseCode == 0) {
            // 成功
            final FirebaseAnalytics firebaseAnalytics1 = manager.activity.analytics;
            if (firebaseAnalytics1 != null) {
                firebaseAnalytics1.logEvent("purchase_consume_ok", data);
            }

            try {
                String sku = purchase.c.optString("productId");
                
                // 只对 inapp 商品发送
                l skuDetails = manager.inappDetails.get(sku);
                // Subscriptions and IDs missing from inappDetails return here, so revenue is only
                // sent for inapp products.
                if (skuDetails == null) {
                    return;
                }
                String currency = skuDetails.b.optString("price_currency_code");
                // price_amount_micros is divided by 1,000,000, so 1,990,000 gives 1.99; a missing
                // key gives 0 and the event is still sent with revenue 0.0 and an empty currency.
                double price = (double) skuDetails.b.optLong("price_amount_micros") / 1000000;

                // 发送 af_purchase
                try {
                    Map<String, Object> eventValue = new HashMap<>();
                    eventValue.put("af_revenue", price);
                    eventValue.put("af_content_id", sku);
                    eventValue.put("af_currency", currency);

                    // The inner try keeps a tracking failure from reaching the outer catch, and
                    // both record the exception the same way.
                    AppsFlyerLib.getInstance().trackEvent(manager.activity, "af_purchase", eventValue);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                    CrashReporter.recordException(e);
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
                CrashReporter.recordException(e);
            }
        }
        else if (billingResponseCode == 6) {
            // 错误终止
            final FirebaseAnalytics firebaseAnalytics1 = manager.activity.analytics;
            if (firebaseAnalytics1 != null) {
                firebaseAnalytics1.logEvent("purchase_consume_error", data);
            }
        }
        else {
            // 其它错误
            final FirebaseAnalytics firebaseAnalytics2 = manager.activity.analytics;
            if (firebaseAnalytics2 != null) {
                firebaseAnalytics2.logEvent("purchase_consume_failed", data);
            }
        }
    }
    
    /**
     * 构造器
     * @param billingManager
     * @param purchase
     */
    public ConsumeListener(BillingManager billingManager, j_2 purchase) {
        this.manager = billingManager;
        this.purchase = purchase;
    }
}
