package billing.client;

public final class ProductInfo {

   /**
    * Create a product; the fields are filled in by the caller.
    *
    * @param builder builder
    */
   public ProductInfo(SkuBuilder builder) {
   }

   /**
    * The constructor ignores its builder, so both fields stay null until assigned.
    */
   public String sku;

   public String skuType;
}
