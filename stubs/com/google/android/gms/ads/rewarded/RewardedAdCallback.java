// Stand-in for Google Mobile Ads (rewarded.RewardedAdCallback, SDK 19.x surface): the callbacks of
// a shown rewarded ad. No rewarded ad ever loads, so only onRewardedAdFailedToShow can be called
// and no reward is ever earned.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {

    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
