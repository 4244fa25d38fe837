// Stand-in for Google Mobile Ads (rewarded.RewardItem, SDK 19.x surface): the reward of a watched
// rewarded ad. No rewarded ad is ever shown here, so none is ever made.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {

    int getAmount();
}
