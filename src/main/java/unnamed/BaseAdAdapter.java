/*
 * Base of the per-network ad adapters. Each adapter keeps the context it was built with and a
 * MediationListener set afterwards, and implements the banner, native and interstitial entry
 * points. The interstitial methods take only extras, because they have no container to draw into.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * One ad network. AdManager hands it a slot's extras ("id", "site_key", "ad_position", "ad_size",
 * "test_device") and container; a failed load goes back to the listener, which tries the next
 * network.
 */
public abstract class BaseAdAdapter {
    protected Context context;
    /**
     * Null until setListener runs.
     */
    protected MediationListener listener;

    /**
     * Where an adapter sends a failed load, with the extras and container it was given.
     */
    public interface MediationListener {
        public void retryWithFacebook(Bundle extras, ViewGroup adContainer);

        public void retryWithAppnext(Bundle extras, ViewGroup adContainer);
    }

    public BaseAdAdapter(Context context) {
        this.context = context;
    }

    public void setListener(MediationListener listener) {
        this.listener = listener;
    }

    public abstract void showBanner(Bundle extras, ViewGroup adContainer);

    public abstract void loadInterstitial(Bundle extras);

    public abstract void showNative(Bundle extras, ViewGroup adContainer);

    public abstract void showInterstitial(Bundle extras);
}
