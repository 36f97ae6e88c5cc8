// Stand-in for com.appnext.core.AppnextAPI of the Appnext SDK (native ads API), which is not served here.
// loadAds hands one ad with fixed texts to onAdsLoaded on the main thread; with noFill set (tests only) it
// reports onError("No Ads") instead.
package com.appnext.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class AppnextAPI {
    public static final String NO_ADS = "No Ads";

    /**
     * Not in the SDK: a test sets it to make every load of this stand-in report NO_ADS. Nothing in the
     * app sets it.
     */
    public static boolean noFill = false;

    private final Context context;
    private final String placementId;
    private AppnextAdListener adListener;

    public interface AppnextAdListener {
        void onAdsLoaded(ArrayList<AppnextAd> ads);

        void onError(String error);
    }

    public AppnextAPI(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(AppnextAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The request and placement are never sent anywhere. Unlike the Appnext SDK, which fetches ads
     * from its servers, this stub always answers with one fixed ad.
     */
    public void loadAds(AppnextAdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (noFill) {
                    adListener.onError(NO_ADS);
                    return;
                }
                ArrayList<AppnextAd> ads = new ArrayList<AppnextAd>();
                ads.add(new AppnextAd(placementId + "-1", "Quảng cáo Appnext", "Nội dung quảng cáo"));
                adListener.onAdsLoaded(ads);
            }
        });
    }
}
