/* Stand-in for the Play billing library: what a purchase flow buys (product or SKU details). */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams
{
    private final SkuDetails skuDetails;
    private final List<ProductDetailsParams> productDetailsParamsList;

    private BillingFlowParams(SkuDetails skuDetails, List<ProductDetailsParams> productDetailsParamsList)
    {
        this.skuDetails = skuDetails;
        this.productDetailsParamsList = productDetailsParamsList;
    }

    /** The id of the product bought. */
    String productId()
    {
        return skuDetails != null ? skuDetails.getSku() : productDetailsParamsList.get(0).productDetails.getProductId();
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private SkuDetails skuDetails;
        private List<ProductDetailsParams> productDetailsParamsList;

        public Builder setSkuDetails(SkuDetails skuDetails)
        {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList)
        {
            this.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams(skuDetails, productDetailsParamsList);
        }
    }

    public static class ProductDetailsParams
    {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails)
        {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder()
        {
            return new Builder();
        }

        public static class Builder
        {
            private ProductDetails productDetails;

            public Builder setProductDetails(ProductDetails productDetails)
            {
                this.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build()
            {
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}
