/*
 * Stand-in for the Mobile Ads SDK's rewarded ad. There is no ad network here: a load succeeds with
 * an ad for the requested unit, and showing it is taken as the user watching it to the end, so the
 * reward is earned and the ad then reports dismissed. An ad shows once; showing it again reports a
 * failure. Callbacks come on the main thread, as from the SDK.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd
{
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private boolean shown;

    private RewardedAd(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback)
    {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new RewardedAd(adUnitId)));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback)
    {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener)
    {
        final boolean again = shown;
        shown = true;
        Log.i("ads", "rewarded " + adUnitId + " shown on " + activity.getLocalClassName());
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (again)
            {
                if (callback != null)
                    callback.onAdFailedToShowFullScreenContent(new AdError("ad " + adUnitId + " was already shown"));
                return;
            }
            rewardListener.onUserEarnedReward(new RewardItem());
            if (callback != null)
                callback.onAdDismissedFullScreenContent();
        });
    }
}
