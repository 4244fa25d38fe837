// Stand-in for Google Mobile Ads (InterstitialAd, SDK 19.x surface): a full-screen ad. The ad
// service is not here and nothing ever fills: every load reports failure, isLoaded() stays false
// and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The failure is posted on the main looper and goes to the listener set by then, so a
     * listener set right after loadAd still hears it.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No load ever succeeds. */
    public boolean isLoaded() {
        return false;
    }

    /** There is never a loaded ad, so there is nothing to show. */
    public void show() {
    }
}
