/* Stand-in for the Mobile Ads SDK's listener told when the user earns the reward of a rewarded ad. */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener
{
    void onUserEarnedReward(RewardItem rewardItem);
}
