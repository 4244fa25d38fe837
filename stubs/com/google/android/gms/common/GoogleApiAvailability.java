// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability: the
// services it reports on are the stand-ins in stubs/com/google/android/gms, which are always
// present here, so availability answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
