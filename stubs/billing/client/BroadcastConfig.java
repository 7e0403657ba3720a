package billing.client;

/** Stand-in for Play Billing's broadcast receiver config (BillingBroadcastReceiver takes one and ignores it). */
public class BroadcastConfig {
}
