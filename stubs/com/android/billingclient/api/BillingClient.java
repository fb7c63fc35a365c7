/*
 * Stand-in for the Play billing library's client. There is no Play Store here: the store is this
 * client. It connects at once, serves the products of its catalogue (catalogue.txt beside it:
 * id|formatted price|title|description per line) and answers every purchase flow unpaid, with
 * USER_CANCELED to the purchases listener. Only a test may set paid (package-private, from test
 * code in this package); then a flow ends in a PURCHASED purchase of the product with a token made
 * here, which this client keeps as owned (the project never consumes) and in its history.
 * Listeners are answered on the main thread, after the call returns.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient
{
    /** Purchases are paid only when a test sets this. */
    static boolean paid = false;
    /** The SKU path is used only when a test clears this. */
    static boolean productDetailsSupported = true;

    private static final int FEATURE_NOT_SUPPORTED = -2;

    public static final class BillingResponseCode
    {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class FeatureType
    {
        public static final String PRODUCT_DETAILS = "productDetails";
    }

    public static final class ProductType
    {
        public static final String INAPP = "inapp";
    }

    public static final class SkuType
    {
        public static final String INAPP = "inapp";
    }

    public static class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Purchase> owned = new ArrayList<Purchase>();
    private final List<Purchase> history = new ArrayList<Purchase>();

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener)
    {
        main.post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public BillingResult isFeatureSupported(String feature)
    {
        if (feature.equals(FeatureType.PRODUCT_DETAILS) && !productDetailsSupported)
            return new BillingResult(FEATURE_NOT_SUPPORTED, feature + " is not supported");
        return ok();
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener)
    {
        List<ProductDetails> found = new ArrayList<ProductDetails>();
        for (QueryProductDetailsParams.Product product : params.productList)
        {
            String[] item = find(product.productId);
            if (item != null)
                found.add(new ProductDetails(item[0], product.productType, item[1], item[2], item[3]));
        }
        main.post(() -> responseListener.onProductDetailsResponse(ok(), found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener)
    {
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (String sku : params.skusList)
        {
            String[] item = find(sku);
            if (item != null)
                found.add(new SkuDetails(item[0], params.type, item[1], item[2], item[3]));
        }
        main.post(() -> responseListener.onSkuDetailsResponse(ok(), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (!paid)
        {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "the user did not pay"), null));
            return ok();
        }
        Purchase purchase = new Purchase(Collections.singletonList(params.productId()), UUID.randomUUID().toString());
        owned.add(purchase);
        history.add(purchase);
        main.post(() -> listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase)));
        return ok();
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener)
    {
        List<Purchase> found = new ArrayList<Purchase>(owned);
        main.post(() -> responseListener.onQueryPurchasesResponse(ok(), found));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener responseListener)
    {
        List<Purchase> found = new ArrayList<Purchase>(history);
        main.post(() -> responseListener.onPurchaseHistoryResponse(ok(), found));
    }

    private static BillingResult ok()
    {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** The catalogue line of this id (id, formatted price, title, description), or null. */
    private static String[] find(String id)
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8)))
        {
            for (String line; (line = in.readLine()) != null; )
            {
                String[] item = line.split("\\|");
                if (item.length == 4 && item[0].equals(id))
                    return item;
            }
            return null;
        }
        catch (java.io.IOException e)
        {
            throw new IllegalStateException("catalogue.txt", e);
        }
    }
}
