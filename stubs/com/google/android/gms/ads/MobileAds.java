/*
 * Stand-in for the Mobile Ads SDK's start. There are no ad networks here: the start completes, and
 * the listener is told on the main thread, as the SDK tells it once its adapters are ready.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds
{
    public static void initialize(Context context, OnInitializationCompleteListener listener)
    {
        Log.i("ads", "initialize for " + context.getPackageName());
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }
}
