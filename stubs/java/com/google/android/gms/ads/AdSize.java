// Stand-in for com.google.android.gms.ads.AdSize of Google Mobile Ads (play-services-ads), which is not
// served here. Only the sizes the app asks for; the stand-in's AdView sizes its placeholder from them.
package com.google.android.gms.ads;

/**
 * SMART_BANNER's height is a fixed 50 here; the library reports -2, auto height.
 */
public final class AdSize {
    /** Full width, 50 dp high. */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Width in dp, -1 for the full width. */
    public int getWidth() {
        return width;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }
}
