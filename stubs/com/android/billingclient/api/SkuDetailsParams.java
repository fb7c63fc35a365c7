/* Stand-in for the Play billing library: which SKUs to describe, in the older form. */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams
{
    final List<String> skusList;
    final String type;

    private SkuDetailsParams(List<String> skusList, String type)
    {
        this.skusList = skusList;
        this.type = type;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private List<String> skusList;
        private String type;

        public Builder setSkusList(List<String> skusList)
        {
            this.skusList = skusList;
            return this;
        }

        public Builder setType(String type)
        {
            this.type = type;
            return this;
        }

        public SkuDetailsParams build()
        {
            return new SkuDetailsParams(skusList, type);
        }
    }
}
