// Stand-in for Google Mobile Ads (initialization.OnInitializationCompleteListener, SDK 19.x
// surface): told by MobileAds.initialize when initialisation is done.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
