/*
 * Starts an ad load; results come back later through the unit's own listener.
 */
package unnamed;

/**
 * An Appnext ad unit (BannerAdView, AppnextNativeAd) that loads itself and reports to an
 * AppnextListener.
 */
public interface AdLoadable {
    public void loadAds();
}
