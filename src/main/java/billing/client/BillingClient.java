package billing.client;

import android.app.Activity;

/**
 * Abstract billing connection. Connection changes and SKU query results arrive through the passed
 * listeners, not return values.
 */
public abstract class BillingClient {

   public abstract void endConnection();

   public abstract boolean isReady();

   public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

   public abstract void querySkuDetailsAsync(ProductInfo params, SkuDetailsResponseListener listener);

   public abstract void startConnection(BillingClientStateListener listener);
}
