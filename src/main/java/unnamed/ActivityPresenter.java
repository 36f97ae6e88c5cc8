/*
 * Holds a site's tracking id and name as fixed values; trackScreen prints the id, or "default"
 * when it is empty.
 */
package unnamed;

/**
 * The analytics tracker of one site: TelveLiaApp.getPresenter makes it from the site's tracking
 * code (the "ga" tag of the site list) and trackScreen reports through it. An empty code means the
 * app's own tracker.
 */
public class ActivityPresenter {
    public final String trackingId;
    public final String siteName;

    public ActivityPresenter(String trackingId, String siteName) {
        this.trackingId = trackingId;
        this.siteName = siteName;
    }
}
