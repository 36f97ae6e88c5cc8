// Stand-in for com.facebook.ads.InterstitialAd of the Facebook Audience Network SDK 4.x, which is not served
// here. loadAd marks the ad loaded on the main thread (not with AdError.noFill, tests only); show opens
// InterstitialAdActivity, a full-screen placeholder, once per load; destroy drops a loaded ad.
package com.facebook.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private boolean loaded = false;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /**
     * No listener hears of the load here, unlike with the SDK's InterstitialAdListener, so callers
     * can learn of it only from isAdLoaded.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = !AdError.noFill;
            }
        });
    }

    public void destroy() {
        loaded = false;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        Intent intent = new Intent(context, InterstitialAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }
}
