/*
 * Two callbacks that mark the start and the end of loading a details page.
 */
package unnamed;

/**
 * Told how far the reader has got on a news details page (see NewsDetailsScroll).
 */
public interface PageLoadListener {
    public void onLoadStart();

    public void onLoadComplete();
}
