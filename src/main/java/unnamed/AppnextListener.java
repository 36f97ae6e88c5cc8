/*
 * Callback contract between an ad unit, such as AppnextNativeAd, and its owner, covering load
 * results, clicks and closing.
 */
package unnamed;

/**
 * Events of an Appnext ad unit. Every call passes the unit it came from.
 */
public interface AppnextListener {
    public void onError(AdLoadable adLoadable, Exception e);

    public void onAdLoaded(AdLoadable adLoadable);

    public void onAdClicked(AdLoadable adLoadable);

    public void onAdClosed(AdLoadable adLoadable);
}
