/*
 * Abstract contract for a billing connection: starting, checking and ending it, launching a
 * purchase flow from an activity, and querying product details asynchronously.
 */
package billing.client;

import android.app.Activity;

public abstract class BillingClient {

   public abstract void endConnection();

   public abstract boolean isReady();

   public abstract g_2 launchBillingFlow(Activity activity, f_2 params);

   public abstract void querySkuDetailsAsync(ProductInfo params, m listener);

   public abstract void startConnection(BillingClientStateListener listener);

   public abstract void a(a_2 params, b_2 listener);
}
