// Stand-in for com.google.android.gms.ads.AdRequest (+ Builder) of Google Mobile Ads (play-services-ads),
// which is not served here. The request carries nothing the stand-in uses.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * Not in the library: a test sets it to make every Admob load of this stand-in report
     * ERROR_CODE_NO_FILL. Nothing in the app sets it.
     */
    public static boolean noFill = false;

    private AdRequest() {
    }

    public static final class Builder {
        /**
         * The id is ignored; the library makes that device receive test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
