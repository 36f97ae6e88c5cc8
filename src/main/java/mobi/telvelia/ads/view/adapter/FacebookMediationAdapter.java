/*
 * Serves Facebook Audience Network banners, native ads and interstitials, taking placement id,
 * site key, position and slot size from a Bundle of extras and falling back to string resources.
 * Banners are attached to the container as soon as loading starts, and a banner error hands the
 * extras and container to the inherited listener's retryWithFacebook. Native loads hide the
 * container; on success they render either the SDK's stock layout or, for NATIVE_FULL,
 * renderInBrowserAd's inflated layout, and show it. A native error calls retryWithAppnext, and a
 * click or the close button clears and hides the container. Interstitials are requested through
 * requestNewInterstitial and shown later by showInterstitial, with events going to
 * TelveLiaApp.trackEvent.
 */
package mobi.telvelia.ads.view.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;

import mobi.telvelia.R;
import mobi.telvelia.app.TelveLiaApp;

import unnamed.AdManager;
import unnamed.BaseAdAdapter;

/**
 * Facebook adapter. nativeAdView holds the view built by the most recent native load.
 */
public class FacebookMediationAdapter extends BaseAdAdapter {
    /**
     * Set on the first getInstance call and returned to every later call, regardless of the
     * Context passed.
     */
    private static FacebookMediationAdapter instance = null;
    /**
     * Replaced on each loadBanner call; getBannerView returns the latest.
     */
    private com.facebook.ads.AdView bannerView;
    private InterstitialAd interstitialAd;
    private ViewGroup nativeAdView;

    public static FacebookMediationAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new FacebookMediationAdapter(context);
        }
        return instance;
    }

    public FacebookMediationAdapter(Context context) {
        super(context);
    }

    public void loadBanner(Bundle extras, final ViewGroup adContainer) {
        String useFbAdId = context.getString(R.string.fb_ad_banner_default);
        // A missing, empty or non-String "id" keeps the resource default.
        if(extras != null && extras.containsKey("id") && !TextUtils.isEmpty(extras.getString("id"))){
            useFbAdId = (String)extras.get("id");
        }

        String siteId = "";
        if(extras != null && extras.containsKey("site_key")){
            siteId = (String)extras.get("site_key");
        }

        String position = "";
        if(extras != null && extras.containsKey("ad_position")){
            position = (String)extras.get("ad_position");
        }

        // The banner height is fixed at 50dp whatever the extras say.
        bannerView = new com.facebook.ads.AdView(context, useFbAdId, AdSize.BANNER_HEIGHT_50);

        final String finalSiteId = siteId;
        final String finalPosition = position;
        bannerView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                TelveLiaApp.trackEvent("Banner", "Error, AdNetwork=Facebook" ,"SiteId=" + finalSiteId + "|Pos=" + finalPosition);

                // The error is tracked first; the fallback then runs only if the inherited
                // listener is set, with the original extras and container.
                if(listener != null){
                    listener.retryWithFacebook(extras, adContainer);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                TelveLiaApp.trackEvent("Banner", "Loaded, AdNetwork=Facebook", "SiteId=" + finalSiteId + "|Pos=" + finalPosition);
            }

            @Override
            public void onAdClicked(Ad ad) {
                TelveLiaApp.trackEvent("Banner", "Clicked, AdNetwork=Facebook", "SiteId=" + finalSiteId +"|Pos=" + finalPosition);
            }
        });
        bannerView.loadAd();
    }

    public View getBannerView() {
        return bannerView;
    }

    @Override
    public void showBanner(Bundle extras, ViewGroup adContainer) {
        // A null container ends the call before anything is created. Otherwise the banner is added
        // while still loading, so "Showed" is counted before any load result.
        if(adContainer == null) return;
        loadBanner(extras, adContainer);
        adContainer.addView(getBannerView());

        String siteId = "";
        if(extras != null && extras.containsKey("site_key")){
            siteId = (String)extras.get("site_key");
        }

        String position = "";
        if(extras != null && extras.containsKey("ad_position")){
            position = (String)extras.get("ad_position");
        }

        TelveLiaApp.trackEvent("Banner", "Showed, AdNetwork=Facebook", "SiteId=" + siteId +"|Pos=" + position);
    }

    @Override
    public void loadInterstitial(Bundle extras) {
        requestNewInterstitial(extras);
    }

    @Override
    public void showInterstitial(Bundle extras) {

        String siteId = "";
        if(extras != null && extras.containsKey("site_key")){
            siteId = (String)extras.get("site_key");
        }

        // isAdLoaded is true only after the stored ad has finished loading; otherwise a fresh
        // request replaces it and the miss is tracked as "ShowInterstitial=false".
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            // Exceptions from show are printed and swallowed, and the success event is then
            // skipped.
            try{
                interstitialAd.show();

                TelveLiaApp.trackEvent("ShowInterstitial", "AdNetwork=Facebook", "SiteId=" + siteId);
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            requestNewInterstitial(extras);
            TelveLiaApp.trackEvent("ShowInterstitial=false", "AdNetwork=Facebook", "SiteId=" + siteId);
        }
    }

    @Override
    public void showNative(Bundle extras, final ViewGroup adContainer) {
        loadNativeAd(extras, adContainer);
    }

    public void loadNativeAd(final Bundle extras, final ViewGroup adContainer) {
        String defaultPlacementId = context.getString(R.string.fb_ad_native_default);
        // Without an "ad_size" key the slot size is taken as NATIVE_300; only NATIVE_FULL switches
        // the default placement to the in-browser one.
        AdManager.AdSlotSize slotSize = AdManager.AdSlotSize.getEnum(extras != null && extras.containsKey("ad_size") ? (String) extras.get("ad_size") : AdManager.AdSlotSize.NATIVE_300.name());
        if(AdManager.AdSlotSize.NATIVE_FULL.equals(slotSize)){
            defaultPlacementId = context.getString(R.string.fb_ad_native_in_browser);
        }
        // An explicit non-empty "id" still wins over either default.
        String useFbAdId = extras != null && extras.containsKey("id") && !TextUtils.isEmpty(extras.getString("id")) ? (String) extras.get("id") : defaultPlacementId;

        String siteId = "";
        if(extras != null && extras.containsKey("site_key")){
            siteId = (String)extras.get("site_key");
        }

        String position = "";
        if(extras != null && extras.containsKey("ad_position")){
            position = (String)extras.get("ad_position");
        }
        final String finalSiteId = siteId;
        final String finalPosition = position;

        // This request event always reports Pos=Detail rather than the ad_position value.
        TelveLiaApp.trackEvent("NativeAd", "Show, AdNetwork=Facebook" ,"SiteId=" + finalSiteId + "|Pos=Detail");
        // adContainer is used without a null check, so callers must pass one. The old ad is
        // removed and the container hidden until the new one loads.
        adContainer.removeAllViews();
        adContainer.setVisibility(View.GONE);
        final NativeAd nativeAd = new NativeAd(context, useFbAdId);
        nativeAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                TelveLiaApp.trackEvent("NativeAd", "Error, AdNetwork=Facebook", "SiteId=" + finalSiteId + "|Pos=" + finalPosition);
                // A native failure falls back through retryWithAppnext, not the Facebook retry
                // used for banners.
                if(listener != null){
                    listener.retryWithAppnext(extras, adContainer);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Clears any earlier view registration for this ad before one of the renderers
                // below binds it to a new view.
                nativeAd.unregisterView();
                // Every load assigns nativeAdView: NATIVE_FULL its in-browser view, any other
                // size the NATIVE_300 one, as a missing "ad_size" counts.
                if(!AdManager.AdSlotSize.NATIVE_FULL.equals(slotSize)) {
                    nativeAdView = (ViewGroup) NativeAdView.render(context, nativeAd, NativeAdView.Type.HEIGHT_100);
                }else if(AdManager.AdSlotSize.NATIVE_FULL.equals(slotSize)){
                    nativeAdView = (ViewGroup) renderInBrowserAd(adContainer, nativeAd);
                }
                // The rendered view replaces the container's content at index 0, and the container
                // is made visible.
                adContainer.removeAllViews();
                adContainer.addView(nativeAdView, 0);
                adContainer.setVisibility(View.VISIBLE);
                TelveLiaApp.trackEvent("NativeAd", "Showed, AdNetwork=Facebook", "SiteId=" + finalSiteId +"|Pos=" + finalPosition);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // A click removes the ad and hides the container, so the slot stays empty after
                // the user taps it.
                if(adContainer != null){
                    adContainer.removeAllViews();
                    adContainer.setVisibility(View.GONE);
                }
                TelveLiaApp.trackEvent("NativeAd", "Clicked, AdNetwork=Facebook", "SiteId=" + finalSiteId + "|Pos=" + finalPosition);
            }
        });
        nativeAd.loadAd();

    }

    /**
     * Builds the NATIVE_FULL layout: it fills title, body, call-to-action and icon from the loaded
     * ad, binds the media view, adds an AdChoices icon, registers the whole unit for clicks and
     * wires the close button. It needs an ad that has already loaded.
     */
    private View renderInBrowserAd(final ViewGroup container, final NativeAd nativeAd) {
        ViewGroup adUnitView;
        // Inflated with the container as parent for layout params but not attached; loadNativeAd
        // adds it afterwards.
        adUnitView = (ViewGroup) LayoutInflater.from(context).inflate(
                R.layout.facebook_native_in_browser_ad_unit, container, false);
        final ImageView iconVI = adUnitView.findViewById(R.id.nativeAdIcon);
        final ImageView closeVI = adUnitView.findViewById(R.id.nativeClose);
        final TextView titleVI = adUnitView.findViewById(R.id.nativeAdTitle);
        final TextView descVI = adUnitView.findViewById(R.id.nativeAdDescription);
        final MediaView mediaVI = adUnitView.findViewById(R.id.nativeAdMedia);
        final Button actionBT = adUnitView.findViewById(R.id.nativeAdCallToAction);

        actionBT.setText(nativeAd.getAdCallToAction());
        titleVI.setText(nativeAd.getAdTitle());
        descVI.setText(nativeAd.getAdBody());

        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), iconVI);

        nativeAd.getAdCoverImage();
        mediaVI.setNativeAd(nativeAd);

        // Adding the Ad Choices icon
        AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
        adUnitView.addView(adChoicesView);

        // The whole inflated unit is registered for interaction, so clicks on it are reported to
        // the ad's listener.
        nativeAd.registerViewForInteraction(adUnitView);

        closeVI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button clears and hides the container passed in, matching what
                // onAdClicked does.
                if(container != null){
                    container.removeAllViews();
                    container.setVisibility(View.GONE);
                }
            }
        });
        return adUnitView;
    }

    /**
     * Each call destroys and replaces the stored interstitial and starts loading the new one.
     * showInterstitial displays it later once it has loaded.
     */
    public void requestNewInterstitial(Bundle extras) {
        String useFbAdId = context.getString(R.string.fb_ad_interstitial_default);
        // Only a present, non-empty "id" replaces the resource placement.
        if(extras != null && extras.containsKey("id") && !TextUtils.isEmpty(extras.getString("id"))){
            useFbAdId = (String)extras.get("id");
        }

        // The null check covers the first call, when no interstitial exists yet.
        if (interstitialAd != null) interstitialAd.destroy();
        interstitialAd = new InterstitialAd(context, useFbAdId);
        interstitialAd.loadAd();
    }
}
