package billing.client;

/** Stand-in for Play Billing's SkuDetailsParams builder (ProductInfo takes one and ignores it). */
public class SkuBuilder {
}
