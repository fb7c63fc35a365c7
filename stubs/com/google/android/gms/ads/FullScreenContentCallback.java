/* Stand-in for the Mobile Ads SDK's callback of a full-screen ad being shown; each event does nothing unless overridden. */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback
{
    public void onAdFailedToShowFullScreenContent(AdError adError)
    {
    }

    public void onAdDismissedFullScreenContent()
    {
    }
}
