package billing.client;

import android.content.Context;

import billing.util.BillingUtil;

/**
 * Owns the purchase broadcast receiver and unregisters it.
 */
public final class BillingBroadcastManager {

   /**
    * Create a BillingBroadcastManager instance.
    *
    * @param context  context
    * @param listener listener
    */
   public BillingBroadcastManager(Context context, PurchaseListener listener) {
      this.context = context;
      // No config is passed, and the receiver keeps only this manager and the listener.
      receiver = new BillingBroadcastReceiver(this, listener, null);
   }

   /**
    * Unregister broadcast.
    */
   public final void unregister() {

      // check if registered
      if (receiver.registered) {
         // receiver.manager is this instance, so this unregisters the receiver built in the
         // constructor. A second call only logs a warning.
         context.unregisterReceiver(receiver.manager.receiver);
         receiver.registered = false;
      } else {
         BillingUtil.logWarning("BillingBroadcastManager", "Receiver is not registered.");
      }
   }

   public final Context context;
   public final BillingBroadcastReceiver receiver;
}
