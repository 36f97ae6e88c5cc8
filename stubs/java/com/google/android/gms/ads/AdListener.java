// Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads (play-services-ads), which is not
// served here. As in the library, every callback is a no-op that subclasses override.
package com.google.android.gms.ads;

/**
 * The library's AdListener has further callbacks, such as onAdClicked, that this stub lacks.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
