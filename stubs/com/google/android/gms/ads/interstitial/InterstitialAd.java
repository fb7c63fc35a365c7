/*
 * Stand-in for the Mobile Ads SDK's interstitial ad. There is no ad network here: a load succeeds
 * with an ad for the requested unit, and showing it is taken as the user watching and closing it,
 * so the ad reports dismissed. An ad shows once; showing it again reports a failure. Callbacks come
 * on the main thread, as from the SDK.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd
{
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private boolean shown;

    private InterstitialAd(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback)
    {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd(adUnitId)));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback)
    {
        this.callback = callback;
    }

    public void show(Activity activity)
    {
        final boolean again = shown;
        shown = true;
        Log.i("ads", "interstitial " + adUnitId + " shown on " + activity.getLocalClassName());
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (callback == null)
                return;
            if (again)
                callback.onAdFailedToShowFullScreenContent(new AdError("ad " + adUnitId + " was already shown"));
            else
                callback.onAdDismissedFullScreenContent();
        });
    }
}
