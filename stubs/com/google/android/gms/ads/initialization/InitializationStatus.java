// Stand-in for Google Mobile Ads (initialization.InitializationStatus, SDK 19.x surface): the
// status handed to OnInitializationCompleteListener. The code reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
