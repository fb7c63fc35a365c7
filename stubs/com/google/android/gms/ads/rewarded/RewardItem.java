/* Stand-in for the Mobile Ads SDK's reward earned by watching a rewarded ad. */
package com.google.android.gms.ads.rewarded;

public class RewardItem
{
}
