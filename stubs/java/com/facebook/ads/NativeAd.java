// Stand-in for com.facebook.ads.NativeAd (+ NativeAd.Image) of the Facebook Audience Network SDK 4.x, which is
// not served here. loadAd reports onAdLoaded on the main thread with fixed texts that say it is an ad; with
// AdError.noFill set (tests only) it reports onError(NO_FILL) instead. Images are plain grey boxes; a click on
// the registered view reports onAdClicked.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {
    private final Context context;
    private final String placementId;
    private AdListener adListener;
    private View registeredView;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (AdError.noFill) {
                    adListener.onError(NativeAd.this, AdError.NO_FILL);
                } else {
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    /**
     * Fixed even before any load; the SDK returns the loaded ad's own title, and the same holds
     * for body and call to action.
     */
    public String getAdTitle() {
        return "Quảng cáo Facebook";
    }

    public String getAdBody() {
        return "Nội dung quảng cáo";
    }

    public String getAdCallToAction() {
        return "Xem";
    }

    public Image getAdIcon() {
        return new Image();
    }

    public Image getAdCoverImage() {
        return new Image();
    }

    public void registerViewForInteraction(View view) {
        registeredView = view;
        // Only the listener hears of the click; the SDK also opens the ad's destination.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    /** Shows the image as a plain grey box; nothing is downloaded. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        imageView.setImageDrawable(null);
        imageView.setBackgroundColor(Color.LTGRAY);
    }

    public static class Image {
    }
}
