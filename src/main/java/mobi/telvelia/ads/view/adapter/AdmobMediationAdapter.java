/*
 * Shows Google Mobile Ads banners, fixed-size AdView slots for native placements, and
 * interstitials. The ad unit id, site key, position and test device come from a Bundle of extras,
 * and the unit id falls back to string resources. Banner and native calls build a fresh AdView
 * each time; the banner is kept in bannerView and the interstitial in interstitialAd, and both are
 * replaced on every load. Lifecycle callbacks report to TelveLiaApp.trackEvent, tagged with site
 * key and position, and a failed banner load hands the same extras and container to the inherited
 * listener's retryWithFacebook. An interstitial must be requested through loadInterstitial, or
 * through a showInterstitial call that finds none loaded, before a later showInterstitial can
 * display it.
 */
package mobi.telvelia.ads.view.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import mobi.telvelia.R;
import mobi.telvelia.app.TelveLiaApp;

import unnamed.AdManager;
import unnamed.BaseAdAdapter;

public class AdmobMediationAdapter extends BaseAdAdapter {
    /**
     * Set on the first getInstance call; later calls return it whatever Context they pass, and the
     * public constructor can still make separate instances.
     */
    private static AdmobMediationAdapter instance = null;
    /**
     * Replaced by each loadBanner call, so getBannerView returns the view from the most recent
     * call.
     */
    private AdView bannerView;
    private InterstitialAd interstitialAd;

    public static AdmobMediationAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new AdmobMediationAdapter(context);
        }
        return instance;
    }

    public AdmobMediationAdapter(Context context) {
        super(context);
    }

    public void loadBanner(Bundle extras, final ViewGroup adContainer) {
        String adUnitId = context.getString(R.string.admob_banner_id_default);
        // Only a present, non-empty "id" overrides the resource default: a missing key, an empty
        // string or a non-String value (getString then gives null) keeps the default.
        if (extras != null && extras.containsKey("id") && !TextUtils.isEmpty(extras.getString("id"))) {
            adUnitId = (String) extras.get("id");
        }

        String siteId = "";
        // A present "site_key" is cast to String; a key mapped to null makes the tracked label
        // read "SiteId=null".
        if (extras != null && extras.containsKey("site_key")) {
            siteId = (String) extras.get("site_key");
        }

        String position = "";
        if (extras != null && extras.containsKey("ad_position")) {
            position = (String) extras.get("ad_position");
        }

        bannerView = new AdView(context);
        bannerView.setAdUnitId(adUnitId);
        // SMART_BANNER lets the SDK size the banner from the screen width.
        bannerView.setAdSize(AdSize.SMART_BANNER);

        final String finalSiteId = siteId;
        final String finalPosition = position;
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // listener comes from BaseAdAdapter and may be unset; when it is set, the fallback
                // gets the original extras and container.
                if(listener != null){
                    listener.retryWithFacebook(extras, adContainer);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                TelveLiaApp.trackEvent("Banner", "Opened, AdNetwork=Admob", "SiteId=" + finalSiteId +"|Pos=" + finalPosition);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                TelveLiaApp.trackEvent("Banner", "Loaded, AdNetwork=Admob", "SiteId=" + finalSiteId +"|Pos=" + finalPosition);
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        // loadAd returns before the ad arrives, so the focus loop below only reaches children
        // present at this moment; the AdView itself is made non-focusable so it cannot take
        // keyboard or touch-mode focus.
        bannerView.loadAd(adRequest);
        for (int i = 0; i < bannerView.getChildCount(); i++) {
            bannerView.getChildAt(i).setFocusable(false);
            bannerView.getChildAt(i).setFocusableInTouchMode(false);
        }
        bannerView.setFocusable(false);
        bannerView.setFocusableInTouchMode(false);
    }

    public View getBannerView() {
        return bannerView;
    }

    @Override
    public void showBanner(Bundle extras, ViewGroup adContainer) {
        // With no container, nothing is created or tracked.
        if (adContainer == null) return;
        loadBanner(extras, adContainer);
        // The banner is attached right after the request starts, before it has loaded, so "Showed"
        // is tracked whether or not the load later succeeds.
        adContainer.addView(getBannerView());

        String siteId = "";
        if (extras != null && extras.containsKey("site_key")) {
            siteId = (String) extras.get("site_key");
        }

        String position = "";
        if (extras != null && extras.containsKey("ad_position")) {
            position = (String) extras.get("ad_position");
        }
        TelveLiaApp.trackEvent("Banner", "Showed, AdNetwork=Admob", "SiteId=" + siteId + "|Pos=" + position);
    }

    @Override
    public void loadInterstitial(Bundle extras) {
        requestNewInterstitial(extras);
    }

    @Override
    public void showNative(Bundle extras, final ViewGroup adContainer) {
        if (adContainer == null) return;
        String adUnitId = context.getString(R.string.admob_native_id_default);
        if (extras != null && extras.containsKey("id") && !TextUtils.isEmpty(extras.getString("id"))) {
            adUnitId = (String) extras.get("id");
        }

        String siteId = "";
        if (extras != null && extras.containsKey("site_key")) {
            siteId = (String) extras.get("site_key");
        }

        String position = "";
        if (extras != null && extras.containsKey("ad_position")) {
            position = (String) extras.get("ad_position");
        }

        final String finalSiteId = siteId;
        final String finalPosition = position;

        final AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        // Only an "ad_size" of NATIVE_100 gives LARGE_BANNER. Any other value, or a missing key,
        // gives MEDIUM_RECTANGLE. Enum valueOf throws for a name that AdSlotSize does not define.
        if (extras != null && extras.containsKey("ad_size") && AdManager.AdSlotSize.valueOf((String) extras.get("ad_size")) == AdManager.AdSlotSize.NATIVE_100) {
            adView.setAdSize(AdSize.LARGE_BANNER);
        } else {
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        }

        // Unlike the banner, a failed load here triggers no fallback and leaves the container
        // untouched.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                TelveLiaApp.trackEvent("NativeAd", "Closed, AdNetwork=Admob", "SiteId=" + finalSiteId +"|Pos=" + finalPosition);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                TelveLiaApp.trackEvent("NativeAd", "Opened, AdNetwork=Admob", "SiteId=" + finalSiteId +"|Pos=" + finalPosition);
            }


            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The view is attached only on success: the container's old content is cleared,
                // the ad is put first, and then the container is made visible.
                adContainer.removeAllViews();
                adContainer.addView(adView, 0);
                adContainer.setVisibility(View.VISIBLE);
                TelveLiaApp.trackEvent("NativeAd", "Showed, AdNetwork=Admob", "SiteId=" + finalSiteId +"|Pos=" + finalPosition);
                for (int i = 0; i < adView.getChildCount(); i++) {
                    adView.getChildAt(i).setFocusable(false);
                    adView.getChildAt(i).setFocusableInTouchMode(false);
                }
                adView.setFocusable(false);
                adView.setFocusableInTouchMode(false);
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void showInterstitial(Bundle extras) {
        String siteId = "";
        if (extras != null && extras.containsKey("site_key")) {
            siteId = (String) extras.get("site_key");
        }
        // isLoaded is true only once a requested ad has finished loading. Otherwise a new request
        // starts so a later call can show it, and the miss is tracked as "ShowInterstitial=false".
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // Any exception from show is printed and swallowed; the success event is then not
            // tracked and no new request is made.
            try {
                interstitialAd.show();
                TelveLiaApp.trackEvent("ShowInterstitial", "AdNetwork=Admob", "SiteId=" + siteId);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            requestNewInterstitial(extras);
            TelveLiaApp.trackEvent("ShowInterstitial=false", "AdNetwork=Admob", "SiteId=" + siteId);
        }
    }

    /**
     * Each call builds a new InterstitialAd and drops the reference to the previous one, so
     * isLoaded in showInterstitial reflects only the latest request.
     */
    public void requestNewInterstitial(Bundle extras) {
        String adUnitId = context.getString(R.string.admob_interstitial_id_default);
        if (extras != null && extras.containsKey("id") && !TextUtils.isEmpty(extras.getString("id"))) {
            adUnitId = (String) extras.get("id");
        }

        String testDevice = "";
        if (extras != null && extras.containsKey("test_device")) {
            testDevice = (String) extras.get("test_device");
        }

        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // A test device is added only when "test_device" is present and non-empty.
        if(!TextUtils.isEmpty(testDevice)) {
            adRequestBuilder.addTestDevice(testDevice);
        }
        interstitialAd.loadAd(adRequestBuilder.build());
    }
}
