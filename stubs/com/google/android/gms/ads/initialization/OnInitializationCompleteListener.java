/* Stand-in for the Mobile Ads SDK's listener told when its start is complete. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener
{
    void onInitializationComplete(InitializationStatus initializationStatus);
}
