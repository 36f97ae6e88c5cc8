// Stand-in for com.appnext.core.AppnextAd of the Appnext SDK (native ads API), which is not served here: one
// ad as the API hands it over. The stand-in's ads carry fixed texts that say they are ads.
package com.appnext.core;

public class AppnextAd {
    private final String adId;
    private final String adTitle;
    private final String adDescription;

    AppnextAd(String adId, String adTitle, String adDescription) {
        this.adId = adId;
        this.adTitle = adTitle;
        this.adDescription = adDescription;
    }

    public String getAdId() {
        return adId;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdDescription() {
        return adDescription;
    }
}
