/*
 * Wraps one Appnext placement. loadAds builds a fresh AppnextAPI for the stored context and
 * placement, registers an anonymous SDK listener and sends an empty request. The SDK answer either
 * stores the first returned ad in the ad field and reports onAdLoaded, or logs the error text and
 * reports onError with that text wrapped in an Exception. The listener has to be set before the
 * answer arrives, because a null listener means the event is not passed on.
 */
package unnamed;

import android.content.Context;

import com.appnext.core.AppnextAPI;
import com.appnext.core.AppnextAd;
import com.appnext.core.AppnextAdRequest;

import java.util.ArrayList;

/**
 * One Appnext native ad for a placement. loadAds fetches it; AN_NativeAdView.render draws it once
 * the listener has heard onAdLoaded.
 */
public class AppnextNativeAd implements AdLoadable {
    /** Heights of the rendered ad, in dp. */
    public enum AdHeight {
        HEIGHT_300(300);

        private final int height;

        AdHeight(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }

    private Context context;
    private String placementId;
    private AppnextListener listener;
    /**
     * Written only from the SDK success callback, so it stays null until a load succeeds and is
     * replaced by each later successful load.
     */
    private AppnextAd ad;

    public AppnextNativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setListener(AppnextListener listener) {
        this.listener = listener;
    }

    /**
     * The ad the last load brought, null before it arrives.
     */
    public AppnextAd getAd() {
        return ad;
    }

    @Override
    public void loadAds() {
        // A new API object is made on every call, so each loadAds call sends its own request with
        // its own callback.
        AppnextAPI api = new AppnextAPI(context, placementId);
        api.setAdListener(new AppnextAPI.AppnextAdListener() {
            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> ads) {
                // Only the first ad is shown
                ad = ads.get(0);
                if (listener != null) {
                    listener.onAdLoaded(AppnextNativeAd.this);
                }
            }

            @Override
            public void onError(String error) {
                TelveLiaLog.warn("AppnextNativeAd", "Load failed: " + error);
                if (listener != null) {
                    listener.onError(AppnextNativeAd.this, new Exception(error));
                }
            }
        });
        api.loadAds(new AppnextAdRequest());
    }
}
