package com.android.billingclient.api;

/** The billing stand-in's switches, which only tests may set. */
public class TestStore
{
    public static void set(boolean paid, boolean productDetailsSupported)
    {
        BillingClient.paid = paid;
        BillingClient.productDetailsSupported = productDetailsSupported;
    }
}
