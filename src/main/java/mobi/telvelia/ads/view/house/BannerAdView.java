/*
 * Loads one Appnext ad for the placement id read from the extras and shows its title as a centred
 * strip, replacing whatever the frame held before. Construct it, set the listener, then call
 * loadAds. The listener hears either onAdLoaded with this view, or onError with the error text
 * wrapped in an Exception. getAd stays null until the first load succeeds.
 */
package mobi.telvelia.ads.view.house;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appnext.core.AppnextAPI;
import com.appnext.core.AppnextAd;
import com.appnext.core.AppnextAdRequest;

import java.util.ArrayList;

import unnamed.AdLoadable;
import unnamed.AppnextListener;
import unnamed.TelveLiaLog;

/**
 * A 50 dp banner filled with an Appnext ad for the placement in the extras' "id". It shows the
 * ad's title once loaded.
 */
public class BannerAdView extends FrameLayout implements AdLoadable {
    /**
     * Fixed strip height in dp, turned into pixels with the display density each time a title is
     * added.
     */
    private static final int HEIGHT_DP = 50;

    private String placementId;
    private AppnextListener adListener;
    private AppnextAd ad;

    public BannerAdView(Context context, Bundle extras) {
        super(context);
        // A missing bundle or a missing key leaves the placement id null, and it is passed to the
        // API as it is.
        placementId = extras != null ? extras.getString("id") : null;
    }

    public void setAdListener(AppnextListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The ad on show, null before it has loaded.
     */
    public AppnextAd getAd() {
        return ad;
    }

    @Override
    public void loadAds() {
        // Each call builds a new API object and listener, so calling again asks for a fresh ad and
        // replaces the shown one when it arrives.
        AppnextAPI api = new AppnextAPI(getContext(), placementId);
        api.setAdListener(new AppnextAPI.AppnextAdListener() {
            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> ads) {
                // Only the first ad of the batch is kept and shown.
                ad = ads.get(0);
                TextView title = new TextView(getContext());
                title.setText(ad.getAdTitle());
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.DKGRAY);
                title.setBackgroundColor(Color.LTGRAY);
                // Clears the previous title first, so repeated loads leave one strip instead of a
                // stack.
                removeAllViews();
                addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (HEIGHT_DP * getResources().getDisplayMetrics().density)));
                if (adListener != null) {
                    adListener.onAdLoaded(BannerAdView.this);
                }
            }

            @Override
            public void onError(String error) {
                TelveLiaLog.warn("BannerAdView", "Load failed: " + error);
                if (adListener != null) {
                    adListener.onError(BannerAdView.this, new Exception(error));
                }
            }
        });
        api.loadAds(new AppnextAdRequest());
    }
}
