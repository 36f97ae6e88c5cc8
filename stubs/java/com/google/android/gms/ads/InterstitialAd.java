// Stand-in for com.google.android.gms.ads.InterstitialAd of Google Mobile Ads (play-services-ads), which is
// not served here. loadAd marks the ad loaded on the main thread (not with AdRequest.noFill, tests only);
// show opens AdActivity, a full-screen placeholder, once per load.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * show() opens AdActivity even when nothing is loaded, where the library shows nothing; the ad
 * unit id goes unread.
 */
public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = !AdRequest.noFill;
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        Intent intent = new Intent(context, AdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
