package billing.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import app.billing.BillingManager;
import billing.util.BillingUtil;

/**
 * A class that manages and handles BroadcastReceiver related to a certain BillingClient instance.
 */
public final class BillingBroadcastReceiver extends BroadcastReceiver {

   /**
    * The listener is cast to BillingManager, so any other PurchaseListener type throws
    * ClassCastException here.
    */
   @Override
   public final void onReceive(Context context, Intent intent) {

      // forward the broadcast result and purchases to the listener
      g_2 result = BillingUtil.getResult(intent, "BillingBroadcastManager");
      List<j_2> purchases = BillingUtil.getPurchases(intent.getExtras());

      ((BillingManager) listener).handlePurchases(result, purchases);
   }

   /**
    * Create a BillingBroadcastReceiver instance.
    *
    * @param manager  BillingBroadcastManager instance
    * @param listener purchaseListener instance
    */
   public BillingBroadcastReceiver(BillingBroadcastManager manager, PurchaseListener listener, BroadcastConfig config) {
      // config is not stored.
      this.manager = manager;
      this.listener = listener;
   }

   public final BillingBroadcastManager manager;
   public final PurchaseListener listener;
   /**
    * Starts false. unregister() reads it and resets it after unregistering.
    */
   public boolean registered;
}
