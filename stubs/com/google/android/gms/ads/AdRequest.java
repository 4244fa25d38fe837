// Stand-in for Google Mobile Ads (AdRequest, SDK 19.x surface): a request for an ad. The ad
// service is not here, so no request is ever filled.
package com.google.android.gms.ads;

public class AdRequest {

    /** The error code every load reports: the service had no ad for the request. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
