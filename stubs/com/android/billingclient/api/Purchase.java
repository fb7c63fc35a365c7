/* Stand-in for the Play billing library: a purchase the store made, with its token. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase
{
    public static final class PurchaseState
    {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final List<String> products;
    private final String purchaseToken;

    Purchase(List<String> products, String purchaseToken)
    {
        this.products = products;
        this.purchaseToken = purchaseToken;
    }

    public int getPurchaseState()
    {
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts()
    {
        return products;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    @Override
    public String toString()
    {
        return "Purchase " + products + " " + purchaseToken;
    }
}
