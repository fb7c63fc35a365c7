/* Stand-in for the Play billing library: hears the purchase history. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener
{
    void onPurchaseHistoryResponse(BillingResult billingResult, List<Purchase> purchaseHistory);
}
