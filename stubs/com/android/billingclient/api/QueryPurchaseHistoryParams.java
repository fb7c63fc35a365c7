/* Stand-in for the Play billing library: the type of the purchase history to list. */
package com.android.billingclient.api;

public class QueryPurchaseHistoryParams
{
    final String productType;

    private QueryPurchaseHistoryParams(String productType)
    {
        this.productType = productType;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private String productType;

        public Builder setProductType(String productType)
        {
            this.productType = productType;
            return this;
        }

        public QueryPurchaseHistoryParams build()
        {
            return new QueryPurchaseHistoryParams(productType);
        }
    }
}
