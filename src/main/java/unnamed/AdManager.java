/*
 * Singleton that turns a site and a slot into a Bundle of extras and hands it to one of three
 * adapter singletons, registering itself as their listener each time. The chosen network and the
 * site's fallback codes travel in the Bundle. A retry callback can therefore rebuild the request
 * for the next network from the extras alone. It stops when the network that just failed is
 * already the last one in its chain.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import mobi.telvelia.ads.view.adapter.AdmobMediationAdapter;
import mobi.telvelia.ads.view.adapter.AppnextMediationAdapter;
import mobi.telvelia.ads.view.adapter.FacebookMediationAdapter;

/**
 * Picks the ad network for each slot and passes it the slot's extras. A site's codes from the
 * site list name its unit on each network: adCode Admob, amnAdCode Appnext, fbAdCode Facebook
 * banners, fnAdCode Facebook natives. An empty code leaves the network's default unit.
 *
 * Banners go to the first network the site has a code for, in the order Admob, Appnext, Facebook
 * (Admob when it has none); interstitials the same, leaving out Appnext, which serves none. Natives
 * of 300 and full size go to Facebook (the sizes its templates draw), smaller ones to Admob. A
 * failed banner moves on to Facebook and a failed native to Appnext, as the adapters report them;
 * a network that fails its own retry ends the chain.
 */
public class AdManager implements BaseAdAdapter.MediationListener {
    private static final String TAG = "AdManager";

    private static final String ADMOB = "Admob";
    private static final String APPNEXT = "Appnext";
    private static final String FACEBOOK = "Facebook";

    // Release builds mark no test device.
    private static final String TEST_DEVICE = "";

    /**
     * Created on first use and kept for the rest of the process.
     */
    private static AdManager instance = null;
    private Context context;

    public enum AdSlotSize {
        BANNER_50, NATIVE_100, NATIVE_300, NATIVE_FULL;

        /**
         * The size with this name, ignoring case; NATIVE_300 for an unknown name.
         */
        public static AdSlotSize getEnum(String name) {
            // For example "native_100" gives NATIVE_100, while null or "large" gives NATIVE_300.
            for (AdSlotSize size : values()) {
                if (size.name().equalsIgnoreCase(name)) {
                    return size;
                }
            }
            return NATIVE_300;
        }
    }

    public enum AdPosition {
        List, Detail
    }

    /**
     * One shared instance. It keeps the application context, so the adapters it creates outlive
     * any one screen.
     */
    public static AdManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context counts; later contexts are ignored.
            instance = new AdManager(context.getApplicationContext());
        }
        return instance;
    }

    private AdManager(Context context) {
        this.context = context;
    }

    public void showBanner(SiteInfo site, ViewGroup adContainer, AdPosition position) {
        // For example, a site with an empty adCode but both an amnAdCode and an fbAdCode gets
        // Appnext here. Its Facebook code still travels as fbad for the fallback.
        String network = pickNetwork(site, true);
        // A slot holds one banner: the screens ask again for the same slot (a new category, the
        // hot news tab again), and the adapters add theirs to what is there
        adContainer.removeAllViews();
        getAdapter(network).showBanner(
                buildExtras(site, network, siteCode(site, network), AdSlotSize.BANNER_50, position), adContainer);
    }

    public void showNative(SiteInfo site, ViewGroup adContainer, AdSlotSize adSize, AdPosition position) {
        // Facebook renders only the 300 and full sizes
        if (adSize == AdSlotSize.NATIVE_300 || adSize == AdSlotSize.NATIVE_FULL) {
            // The Facebook native unit is the site's fnAdCode. A null site gives an empty code,
            // which means no id and the network's default unit.
            getAdapter(FACEBOOK).showNative(
                    buildExtras(site, FACEBOOK, site == null ? "" : site.fnAdCode, adSize, position), adContainer);
        } else {
            // Admob natives always go out with no id, so they use the adapter's default unit.
            getAdapter(ADMOB).showNative(buildExtras(site, ADMOB, "", adSize, position), adContainer);
        }
    }

    /**
     * Interstitials use the network's own interstitial unit, so no "id" is passed.
     */
    public void loadInterstitial(SiteInfo site) {
        // Appnext is left out here, so a site whose only code is for Appnext gets Admob.
        String network = pickNetwork(site, false);
        getAdapter(network).loadInterstitial(buildExtras(site, network, null, null, null));
    }

    public void showInterstitial(SiteInfo site) {
        String network = pickNetwork(site, false);
        // Show picks its network with the same rule as load, so it reaches the adapter that loaded
        // as long as the site's codes are unchanged.
        getAdapter(network).showInterstitial(buildExtras(site, network, null, null, null));
    }

    /**
     * The exit dialog's ad items are the house ads of the startup answer (SiteData.adList, filled
     * by the controller), so there is nothing to ask for here; the count is logged.
     */
    public void fetchAdItems() {
        TelveLiaLog.info(TAG, new StringBuffer("Ad items: ").append(
                SiteData.adList == null ? 0 : SiteData.adList.size()));
    }

    @Override
    public void retryWithFacebook(Bundle extras, ViewGroup adContainer) {
        // ad_network names the network that just failed; when that is already Facebook, the chain
        // stops here.
        if (FACEBOOK.equals(extras.getString("ad_network"))) {
            TelveLiaLog.info(TAG, "No banner from any network.");
            return;
        }
        // The copy keeps the slot size, position and site key. Only the id and the network change,
        // so the id becomes the site's Facebook banner code, or none.
        Bundle retry = new Bundle(extras);
        putId(retry, extras.getString("fbad"));
        retry.putString("ad_network", FACEBOOK);
        // The failed network's view goes
        adContainer.removeAllViews();
        getAdapter(FACEBOOK).showBanner(retry, adContainer);
    }

    @Override
    public void retryWithAppnext(Bundle extras, ViewGroup adContainer) {
        if (APPNEXT.equals(extras.getString("ad_network"))) {
            TelveLiaLog.info(TAG, "No native ad from any network.");
            return;
        }
        Bundle retry = new Bundle(extras);
        // The id becomes the site's Appnext code, or none for the default unit, and the network
        // mark stops a second Appnext retry.
        putId(retry, extras.getString("amnad"));
        retry.putString("ad_network", APPNEXT);
        getAdapter(APPNEXT).showNative(retry, adContainer);
    }

    private String pickNetwork(SiteInfo site, boolean withAppnext) {
        // The order matters: a site with both an adCode and an fbAdCode never reaches Facebook
        // here, only through the retry.
        if (site == null || !TextUtils.isEmpty(site.adCode)) {
            return ADMOB;
        } else if (withAppnext && !TextUtils.isEmpty(site.amnAdCode)) {
            return APPNEXT;
        } else if (!TextUtils.isEmpty(site.fbAdCode)) {
            return FACEBOOK;
        }
        // With no code for any network the site still gets Admob, and siteCode then gives an empty
        // or null id, so no id is sent.
        return ADMOB;
    }

    private String siteCode(SiteInfo site, String network) {
        if (site == null) {
            return "";
        } else if (APPNEXT.equals(network)) {
            return site.amnAdCode;
        } else if (FACEBOOK.equals(network)) {
            return site.fbAdCode;
        }
        return site.adCode;
    }

    private BaseAdAdapter getAdapter(String network) {
        BaseAdAdapter adapter;
        if (APPNEXT.equals(network)) {
            adapter = AppnextMediationAdapter.getInstance(context);
        } else if (FACEBOOK.equals(network)) {
            adapter = FacebookMediationAdapter.getInstance(context);
        } else {
            adapter = AdmobMediationAdapter.getInstance(context);
        }
        // Set on every fetch, so the shared adapter reports its failures to this manager on every
        // request.
        adapter.setListener(this);
        return adapter;
    }

    /**
     * The extras the adapters read, plus the network asked ("ad_network") and the units the
     * fallbacks use ("fbad", "amnad"). A null size or position is left out.
     */
    private Bundle buildExtras(SiteInfo site, String network, String id, AdSlotSize adSize, AdPosition position) {
        Bundle extras = new Bundle();
        putId(extras, id);
        // The site's numeric id as text, or empty when there is no site.
        extras.putString("site_key", site == null ? "" : String.valueOf(site.id));
        if (position != null) {
            extras.putString("ad_position", position.name());
        }
        if (adSize != null) {
            extras.putString("ad_size", adSize.name());
        }
        extras.putString("test_device", TEST_DEVICE);
        // The retry methods read this back to learn which network failed.
        extras.putString("ad_network", network);
        // Both fallback codes go with every request, whichever network is asked first, so a retry
        // needs no SiteInfo.
        extras.putString("fbad", site == null ? "" : site.fbAdCode);
        extras.putString("amnad", site == null ? "" : site.amnAdCode);
        return extras;
    }

    /**
     * The unit "id", or none for an empty code: Appnext takes an "id" as it is, so only a missing
     * one gives its default unit.
     */
    private void putId(Bundle extras, String id) {
        if (TextUtils.isEmpty(id)) {
            // Removal matters for the retry copies, which start out holding the failed network's
            // id; without it Facebook would receive an Appnext id, for example.
            extras.remove("id");
        } else {
            extras.putString("id", id);
        }
    }
}
