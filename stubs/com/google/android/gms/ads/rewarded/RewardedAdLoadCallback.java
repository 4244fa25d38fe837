// Stand-in for Google Mobile Ads (rewarded.RewardedAdLoadCallback, SDK 19.x surface): the result of
// RewardedAd.loadAd. Nothing ever fills, so only onRewardedAdFailedToLoad is ever called.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {

    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
