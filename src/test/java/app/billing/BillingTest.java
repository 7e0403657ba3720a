/*
 * Drives the billing manager through the JavaScript bridge the way the page does, using the static
 * d_2 fields: they are reset before each test and filled as a test needs. start() builds the
 * activity and waits on the main looper until the product queries report ready. It then swaps in a
 * RecordingPage and a fresh bridge, so only scripts sent after setup are recorded. Results are
 * checked through those scripts, through the billing manager's fields, and through messages in
 * ShadowLog. storeAnswers sends the PURCHASES_UPDATED broadcast that completes or fails a
 * purchase.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.peldevan.MainActivity;
import com.peldevan.R;
import com.peldevan.Start;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import billing.client.BillingClient;
import billing.client.d_2;
import billing.client.j_2;
import billing.client.l;

/** In-app purchases against the unpaid store stand-in, driven through the bridge as the page does. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Tests compare product details and serialized lists against these exact strings, so the JSON
     * must stay character for character the same.
     */
    static final String COIN = "{\"productId\":\"br_acoin_100\",\"type\":\"inapp\",\"price\":\"$1.99\","
            + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}";
    static final String SUBS = "{\"productId\":\"br_asubs_12000\",\"type\":\"subs\",\"price\":\"$9.99\","
            + "\"price_amount_micros\":9990000,\"price_currency_code\":\"USD\"}";
    /**
     * Both are purchased (state 0) and not yet acknowledged.
     */
    static final String COIN_BOUGHT = purchase("br_acoin_100", "tok-coin", 0, false);
    static final String SUBS_BOUGHT = purchase("br_asubs_12000", "tok-subs", 0, false);

    ActivityController<MainActivity> controller;
    MainActivity activity;
    BillingManager billing;
    AndWebViewJsInterface bridge;
    RecordingPage page;
    String err;

    /**
     * state and acknowledged are written unquoted; tests use state 2 for a pending purchase.
     * Example: purchase("x", "t", 0, false) gives orderId "GPA.t" and developerPayload "pay-t".
     */
    static String purchase(String sku, String token, int state, boolean acknowledged) {
        return "{\"orderId\":\"GPA." + token + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":" + state + ",\"developerPayload\":\"pay-" + token + "\",\"acknowledged\":"
                + acknowledged + "}";
    }

    @Before
    public void device() {
        Start.prepareDevice();
        // These fields are static, so they are reset to setup code 0 with empty lists to keep one
        // test's data out of the next.
        d_2.setupCode = 0;
        d_2.catalogue.clear();
        d_2.owned.clear();
    }

    /** Fills the store's catalogue, starts the app, waits for its product queries and loads the page. */
    void start(String... products) throws Exception {
        // Products are added in the order given.
        for (String product : products) {
            d_2.catalogue.add(new l(product));
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        billing = activity.serviceHelper;
        // The condition needs inapp ready exactly when there is at least one product, and subs
        // ready exactly when there are two or more. With start(COIN) that means inapp true and
        // subs false; with start() both stay false, so the condition holds at the first check.
        settle(() -> billing.inappReady == (products.length > 0) && billing.subsReady == (products.length > 1));
        page = new RecordingPage(activity);
        // Replacing the page after setup, then running the first script and clearing, leaves
        // page.scripts holding only what the test itself causes.
        activity.mWebView = page;
        bridge = new AndWebViewJsInterface(activity);
        bridge.runFirstScript();
        page.scripts.clear();
        // Error scripts are this localized text followed by a code in parentheses.
        err = activity.getString(R.string.billing_error);
    }

    /** Runs the main looper until done (the store's worker posts its answers there), at most 2 s. */
    static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of idle plus a 20 ms sleep, about 2 s. On timeout it returns without
        // failing, so the assertions that follow report the problem.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Lets the store's worker answer when nothing visible is expected. */
    static void pause() throws InterruptedException {
        // A fixed ten rounds, about 200 ms, with no condition to stop early.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The store's PURCHASES_UPDATED broadcast. */
    void storeAnswers(int code, String... purchases) throws InterruptedException {
        Intent intent = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        intent.putExtra("RESPONSE_CODE", code);
        // With no purchases only the response code is sent. Signatures are named sig0, sig1 and so
        // on by list index, so the first purchase always pairs with sig0.
        if (purchases.length > 0) {
            ArrayList<String> signatures = new ArrayList<>();
            for (int i = 0; i < purchases.length; i++) {
                signatures.add("sig" + i);
            }
            intent.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(purchases)));
            intent.putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", signatures);
        }
        activity.sendBroadcast(intent);
        // Idling runs the broadcast receiver before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String complete(String type, String json, String sig, boolean restore) {
        // Each double quote in the JSON becomes a backslash and quote, so an expected script
        // matches the app's output character for character.
        return "AndroidHandler.OnBillingCompleteAndroid('" + type + "', '" + json.replace("\"", "\\\"") + "', '"
                + sig + "', " + restore + ")";
    }

    String error(String msg) {
        return "AndroidHandler.OnBillingError('" + msg + "')";
    }

    /** True when a stand-in logged a message naming the event and every part. */
    static boolean logged(String event, String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A null message counts as empty, so contains does not throw.
            String msg = item.msg == null ? "" : item.msg;
            // The event and every part must all appear in the same message.
            if (msg.contains(event) && Arrays.stream(parts).allMatch(msg::contains)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unpaidStoreAtStartHasNoProducts() throws Exception {
        start();
        pause();
        // The client connects even with an empty catalogue, but neither ready flag is set and
        // product info reads as an empty string.
        assertTrue(billing.billingClient.isReady());
        assertFalse(billing.inappReady);
        assertFalse(billing.subsReady);
        assertEquals("", bridge.getProductInfo());
        assertEquals("", bridge.getSubsProductInfo());

        bridge.buyCoin("br_acoin_100", "p");
        bridge.subscribe("br_asubs_12000", "t");
        bridge.getSubsPurchaseInfo();
        bridge.consumePurchasedProduct();
        pause();
        // buyCoin and subscribe each give E002, getSubsPurchaseInfo gives null, and
        // consumePurchasedProduct adds no script.
        assertEquals(Arrays.asList(error(err + " (E002)"), error(err + " (E002)"),
                "AndroidHandler.OnReceivedSubsPurchaseInfo(null)"), page.scripts);
    }

    @Test
    public void startQueriesProductsAndDestroyEndsConnection() throws Exception {
        start(COIN, SUBS);
        assertTrue(billing.inappReady);
        assertTrue(billing.subsReady);
        // The a field of each details entry holds the product JSON exactly as given.
        assertEquals(COIN, billing.inappDetails.get("br_acoin_100").a);
        assertEquals(SUBS, billing.subsDetails.get("br_asubs_12000").a);
        assertEquals(COIN, new JSONArray(billing.inappSerialized).getString(0));
        assertEquals(1, new JSONArray(billing.inappSerialized).length());
        assertEquals(SUBS, new JSONArray(billing.subsSerialized).getString(0));

        BillingClient client = billing.billingClient;
        // The client captured before destroy is the one checked, so this shows that destroying the
        // activity ends that connection.
        controller.pause().stop().destroy();
        assertFalse(client.isReady());
    }

    @Test
    public void productInfoAsksTheStoreAgainWhenNotReady() throws Exception {
        start();
        d_2.catalogue.add(new l(COIN));
        d_2.catalogue.add(new l(SUBS));
        // Empty now, but these calls start a new query, which the settle below waits for.
        assertEquals("", bridge.getProductInfo());
        assertEquals("", bridge.getSubsProductInfo());
        settle(() -> billing.inappReady && billing.subsReady);
        assertEquals(COIN, new JSONArray(bridge.getProductInfo()).getString(0));
        assertEquals(SUBS, new JSONArray(bridge.getSubsProductInfo()).getString(0));
    }

    @Test
    public void buyAndSubscribeCompleteThroughTheStoreBroadcast() throws Exception {
        start(COIN, SUBS);
        bridge.buyCoin("br_acoin_100", "payload-1");
        pause();
        // Starting a purchase sends nothing to the page; the result arrives only with the store
        // broadcast.
        assertTrue(page.scripts.isEmpty());
        assertTrue(logged("purchase_start", "product=br_acoin_100", "payload=payload-1"));

        storeAnswers(0, COIN_BOUGHT);
        bridge.subscribe("br_asubs_12000", "token-1");
        storeAnswers(0, SUBS_BOUGHT);
        // Each broadcast carries one purchase, so both pair with sig0, and restore is false.
        assertEquals(Arrays.asList(complete("inapp", COIN_BOUGHT, "sig0", false),
                complete("subs", SUBS_BOUGHT, "sig0", false)), page.scripts);
        assertTrue(logged("purchase_finished", "response=0", "orderId=GPA.tok-subs"));
    }

    @Test
    public void buyErrorsByStateAndStoreAnswer() throws Exception {
        start(COIN, SUBS);
        // The store's service went away: E003 -1, and the client is rebuilt but not ready for products yet.
        BillingClient lost = billing.billingClient;
        // After the connection ends, the first buy gives E003 code -1 and replaces the client. The
        // next buy and subscribe come before the new client is ready and each give E001.
        lost.endConnection();
        bridge.buyCoin("br_acoin_100", "p");
        assertNotSame(lost, billing.billingClient);
        assertFalse(billing.inappReady);
        bridge.buyCoin("br_acoin_100", "p");
        bridge.subscribe("br_asubs_12000", "t");
        settle(() -> billing.inappReady && billing.subsReady);
        assertTrue(billing.billingClient.isReady());

        // Already owned: nothing; gone from the store: E003 with the store's code.
        d_2.owned.add(new j_2(COIN_BOUGHT, "sig"));
        bridge.buyCoin("br_acoin_100", "p");
        d_2.catalogue.clear();
        bridge.subscribe("br_asubs_12000", "t");
        bridge.buyCoin(null, "p");
        assertEquals(Arrays.asList(error(err + " (E003, code: -1)"), error(err + " (E001)"), error(err + " (E001)"),
                error(err + " (E003, code: 4)"), error(err + " (E002)")), page.scripts);
    }

    @Test
    public void purchaseResultErrorsAndPendingState() throws Exception {
        start(COIN);
        // Code 1 gives an empty error text, code 6 gives E003 code 6, and a pending purchase
        // (state 2) adds no script but logs a failure with response 3.
        storeAnswers(1);
        storeAnswers(6);
        storeAnswers(0, purchase("br_acoin_100", "tok-wait", 2, false));
        assertEquals(Arrays.asList(error(""), error(err + " (E003, code: 6)")), page.scripts);
        assertTrue(logged("purchase_usercancel", "response=1"));
        assertTrue(logged("purchase_consume_failed", "response=3"));
    }

    @Test
    public void consumeUsesUpTheCoinsAndReportsRevenue() throws Exception {
        start(COIN);
        d_2.owned.add(new j_2(COIN_BOUGHT, "sig"));
        // A consumed coin leaves the owned list; settle waits for both the removal and the log
        // line.
        bridge.consumeProduct("inapp", COIN_BOUGHT, "sig");
        settle(() -> d_2.owned.isEmpty() && logged("purchase_consume_ok"));
        assertTrue(d_2.owned.isEmpty());
        assertTrue(logged("purchase_consume_ok", "response=0", "orderId=GPA.tok-coin"));
        // Revenue and currency match COIN's price of $1.99 in USD.
        assertTrue(logged("af_purchase", "af_revenue=1.99", "af_currency=USD", "af_content_id=br_acoin_100"));
    }

    @Test
    public void consumeAcknowledgesASubscription() throws Exception {
        start(COIN, SUBS);
        d_2.owned.add(new j_2(SUBS_BOUGHT, "sig"));
        bridge.consumeProduct("subs", SUBS_BOUGHT, "sig");
        // A subscription stays in the owned list; only its acknowledged flag turns true.
        settle(() -> d_2.owned.get(0).c.optBoolean("acknowledged"));
        assertTrue(d_2.owned.get(0).c.optBoolean("acknowledged"));
        settle(() -> logged("purchase_consume_ok"));
        assertTrue(logged("purchase_consume_ok", "response=0", "orderId=GPA.tok-subs"));
    }

    @Test
    public void consumeRejectsBadInput() throws Exception {
        start(COIN);
        // The type "coins" is neither inapp nor subs, so response 4 is logged. Non-JSON input
        // gives 6, and a pending purchase gives 3.
        bridge.consumeProduct("coins", COIN_BOUGHT, "sig");
        assertTrue(logged("purchase_consume_failed", "response=4"));
        ShadowLog.clear();
        bridge.consumeProduct("inapp", "not json", "sig");
        assertTrue(logged("purchase_consume_failed", "response=6"));
        ShadowLog.clear();
        bridge.consumeProduct("inapp", purchase("br_acoin_100", "tok-wait", 2, false), "sig");
        assertTrue(logged("purchase_consume_failed", "response=3"));
        ShadowLog.clear();
        // Not owned in the store: the store answers ITEM_NOT_OWNED (8).
        bridge.consumeProduct("inapp", COIN_BOUGHT, "sig");
        settle(() -> logged("purchase_consume_failed"));
        assertTrue(logged("purchase_consume_failed", "response=8", "orderId=GPA.tok-coin"));
        assertFalse(logged("af_purchase"));
    }

    @Test
    public void restoreSendsOwnedPurchases() throws Exception {
        start(COIN, SUBS);
        // Nothing is owned yet, so this call answers with null.
        bridge.getSubsPurchaseInfo();
        d_2.owned.add(new j_2(COIN_BOUGHT, "sig-coin"));
        d_2.owned.add(new j_2(SUBS_BOUGHT, "sig-subs"));
        // The owned coin is sent as a completed inapp purchase with restore true.
        bridge.consumePurchasedProduct();
        // Only the owned subscription goes into the JSON array.
        bridge.getSubsPurchaseInfo();
        pause();
        String subsInfo = new JSONArray().put(new JSONObject(SUBS_BOUGHT)).toString();
        assertEquals(Arrays.asList("AndroidHandler.OnReceivedSubsPurchaseInfo(null)",
                complete("inapp", COIN_BOUGHT, "sig-coin", true),
                "AndroidHandler.OnReceivedSubsPurchaseInfo('" + subsInfo + "')"), page.scripts);
    }
}
