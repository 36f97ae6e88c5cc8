/*
 * Serves Appnext banners and native ads, reading site key, position and placement id from a Bundle
 * of extras and reporting each outcome to TelveLiaApp.trackEvent. showBanner builds a BannerAdView
 * from the extras, starts loading it and attaches it at once; a banner error passes the extras and
 * container to the inherited listener's retryWithFacebook. showNative hides and clears the
 * container and loads an AppnextNativeAd. On success it renders the ad and shows the container; on
 * error it calls retryWithAppnext and shows the message in a Toast. The interstitial methods do
 * nothing, and getInstance lazily creates one shared instance.
 */
package mobi.telvelia.ads.view.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import mobi.telvelia.R;
import mobi.telvelia.ads.view.appnext.AN_NativeAdView;
import mobi.telvelia.ads.view.house.BannerAdView;
import mobi.telvelia.app.TelveLiaApp;

import unnamed.AdLoadable;
import unnamed.AppnextListener;
import unnamed.AppnextNativeAd;
import unnamed.BaseAdAdapter;

public class AppnextMediationAdapter extends BaseAdAdapter {
    private static AppnextMediationAdapter instance = null;
    /**
     * Replaced by each loadBanner call; getBannerView returns the latest one.
     */
    private BannerAdView bannerAdView;

    public static AppnextMediationAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new AppnextMediationAdapter(context);
        }
        return instance;
    }

    public AppnextMediationAdapter(Context context) {
        super(context);
    }

    public void loadBanner(Bundle extras, final ViewGroup adContainer) {
        String siteId = "";
        if (extras != null && extras.containsKey("site_key")) {
            siteId = (String) extras.get("site_key");
        }

        String position = "";
        if (extras != null && extras.containsKey("ad_position")) {
            position = (String) extras.get("ad_position");
        }

        // Unlike the native path, no placement id is picked here; the whole extras Bundle is
        // handed to BannerAdView.
        bannerAdView = new BannerAdView(context, extras);
        final String finalSiteId = siteId;
        final String finalPosition = position;
        bannerAdView.setAdListener(new AppnextListener() {
            @Override
            public void onError(AdLoadable adLoadable, Exception e) {
                // Fires only when listener, inherited from BaseAdAdapter, is set; nothing is
                // tracked for a banner error.
                if(listener != null){
                    listener.retryWithFacebook(extras, adContainer);
                }
            }

            @Override
            public void onAdLoaded(AdLoadable adLoadable) {
                try{
                    if(adLoadable instanceof BannerAdView){
                        ((BannerAdView)adLoadable).getAd().getAdId();
                    }
                }catch (Exception e){}
                TelveLiaApp.trackEvent("Banner", "Loaded, AdNetwork=Appnext", "SiteId=" + finalSiteId + "|Pos=" + finalPosition);
            }

            @Override
            public void onAdClicked(AdLoadable adLoadable) {
                try{
                    if(adLoadable instanceof BannerAdView){
                        ((BannerAdView)adLoadable).getAd().getAdId();
                    }
                }catch (Exception e){}
                TelveLiaApp.trackEvent("Banner", "Clicked, AdNetwork=Appnext", "SiteId=" + finalSiteId + "|Pos=" + finalPosition);
            }

            @Override
            public void onAdClosed(AdLoadable adLoadable) {
            }
        });
        bannerAdView.loadAds();
    }

    public View getBannerView() {
        return bannerAdView;
    }

    @Override
    public void showBanner(Bundle extras, final ViewGroup adContainer) {
        // A null container ends the call before any banner is created. Otherwise the banner is
        // added while still loading, so "Showed" is tracked before the outcome is known.
        if (adContainer == null) return;
        loadBanner(extras, adContainer);
        adContainer.addView(getBannerView());

        String siteId = "";
        if (extras != null && extras.containsKey("site_key")) {
            siteId = (String) extras.get("site_key");
        }

        String position = "";
        if (extras != null && extras.containsKey("ad_position")) {
            position = (String) extras.get("ad_position");
        }

        TelveLiaApp.trackEvent("Banner", "Showed, AdNetwork=Appnext", "SiteId=" + siteId + "|Pos=" + position);
    }

    /**
     * No-op: Appnext interstitials are neither loaded nor shown here.
     */
    @Override
    public void loadInterstitial(Bundle extras) {

    }

    @Override
    public void showInterstitial(Bundle extras) {

    }


    @Override
    public void showNative(Bundle extras, final ViewGroup adContainer) {
        loadNativeAd(extras, adContainer);
    }


    public void loadNativeAd(final Bundle extras, final ViewGroup adContainer) {
        String siteId = "";
        if (extras != null && extras.containsKey("site_key")) {
            siteId = (String) extras.get("site_key");
        }

        String position = "";
        if (extras != null && extras.containsKey("ad_position")) {
            position = (String) extras.get("ad_position");
        }

        // Any present "id" is used, even an empty one; only a missing key or null extras falls
        // back to the resource placement.
        String placementId = (extras != null && extras.containsKey("id") ? (String) extras.get("id") : context.getString(R.string.appnext_ad_native_default));

        final String finalSiteId = siteId;
        final String finalPosition = position;
        // This request event always reports Pos=Detail, while the later events use the ad_position
        // value.
        TelveLiaApp.trackEvent("NativeAd", "Show, AdNetwork=Appnext", "SiteId=" + finalSiteId + "|Pos=Detail");

        // adContainer must not be null here, since it is used without a check. Hiding and clearing
        // it first keeps the old ad off screen until the new one renders.
        adContainer.setVisibility(View.GONE);
        adContainer.removeAllViews();

        final AppnextNativeAd appNativeAd = new AppnextNativeAd(context, placementId);
        appNativeAd.setListener(new AppnextListener() {
            @Override
            public void onError(AdLoadable adLoadable, Exception e) {
                TelveLiaApp.trackEvent("NativeAd", "Error, AdNetwork=Appnext", "SiteId=" + finalSiteId + "|Pos=" + finalPosition);
                // The failure is tracked before the fallback runs, and the fallback receives the
                // same extras and container.
                if (listener != null) {
                    listener.retryWithAppnext(extras, adContainer);
                }

                // A Toast with the exception message is shown only when an exception object is
                // supplied.
                if (e != null) {
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAdLoaded(AdLoadable adLoadable) {

                // Rendering happens only on success, at the fixed HEIGHT_300 size, and replaces
                // whatever the container holds.
                View adView = AN_NativeAdView.render(context, appNativeAd, AppnextNativeAd.AdHeight.HEIGHT_300);
                adContainer.removeAllViews();
                adContainer.addView(adView, 0);
                // The container is made non-focusable and cleared of focus before it becomes
                // visible.
                adContainer.setFocusable(false);
                adContainer.setFocusableInTouchMode(false);
                adContainer.clearFocus();
                adContainer.setVisibility(View.VISIBLE);
                TelveLiaApp.trackEvent("NativeAd", "Showed, AdNetwork=Appnext", "SiteId=" + finalSiteId + "|Pos=" + finalPosition);

            }

            @Override
            public void onAdClicked(AdLoadable adLoadable) {
                TelveLiaApp.trackEvent("NativeAd", "Clicked, AdNetwork=Appnext", "SiteId=" + finalSiteId + "|Pos=" + finalPosition);
            }

            @Override
            public void onAdClosed(AdLoadable adLoadable) {
            }
        });
        appNativeAd.loadAds();

    }
}
