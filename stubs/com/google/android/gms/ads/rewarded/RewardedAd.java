// Stand-in for Google Mobile Ads (rewarded.RewardedAd, SDK 19.x surface): a rewarded ad. The ad
// service is not here and nothing ever fills: every load reports failure, isLoaded() stays false,
// show() shows nothing and no reward is ever granted.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {

    private final Context context;
    private final String adUnitId;

    public RewardedAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /** The failure is posted on the main looper, as the SDK reports on the main thread. */
    public void loadAd(AdRequest adRequest, final RewardedAdLoadCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /** No load ever succeeds. */
    public boolean isLoaded() {
        return false;
    }

    /** There is never a loaded ad: the callback hears that showing failed, and no reward. */
    public void show(Activity activity, final RewardedAdCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdFailedToShow(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
