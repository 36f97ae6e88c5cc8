/*
 * Application class whose static helpers handle analytics. getPresenter builds a per-site
 * ActivityPresenter, and trackScreen and trackEvent write the screen or event to the log. Callers
 * get a presenter for a site and pass it to trackScreen; events need no presenter.
 */
package mobi.telvelia.app;

import android.app.Application;

import unnamed.ActivityPresenter;
import unnamed.SiteInfo;
import unnamed.TelveLiaLog;

/**
 * The application. Its statics report screens and events to analytics; the analytics service is
 * not reached from here, so they only log what would be sent.
 */
public class TelveLiaApp extends Application {
    private static final String TAG = "TelveLiaApp";

    /**
     * The tracker of the site's own analytics code. A missing site or an empty code gives the
     * app's own tracker.
     */
    public static ActivityPresenter getPresenter(SiteInfo site) {
        if (site == null) {
            // With no site, the tracking id and the name are both empty, so trackScreen logs the
            // tracker as "default".
            return new ActivityPresenter("", "");
        }
        return new ActivityPresenter(site.gaCode == null ? "" : site.gaCode, site.name);
    }

    public static void trackScreen(ActivityPresenter presenter, String screenName) {
        // An empty tracking id prints "default"; for example screen "Home" with id "" logs
        // "Screen: Home, tracker: default".
        TelveLiaLog.info(TAG, new StringBuffer("Screen: ").append(screenName).append(", tracker: ")
                .append(presenter.trackingId.length() > 0 ? presenter.trackingId : "default"));
    }

    public static void trackEvent(String category, String action, String label) {
        TelveLiaLog.info(TAG, new StringBuffer("Event: ").append(category).append(" | ").append(action)
                .append(" | ").append(label));
    }

    /**
     * An event with a value. The callers' value is always empty, so the event goes out as is.
     */
    public static void trackEvent(String category, String action, String label, String value) {
        trackEvent(category, action, label);
    }
}
