// Stand-in for com.facebook.ads.AdView of the Facebook Audience Network SDK 4.x, which is not served here.
// loadAd fills the view with a plain placeholder box that says it is an ad and reports onAdLoaded on the
// main thread; with AdError.noFill set (tests only) it reports onError(NO_FILL) instead.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;
    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * placementId is never used to fetch anything, unlike the SDK, which requests an ad for it
     * from Facebook's servers.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AdError.noFill) {
                    if (adListener != null) {
                        adListener.onError(AdView.this, AdError.NO_FILL);
                    }
                    return;
                }
                removeAllViews();
                addView(placeholder(getContext(), adSize.getHeight(), "Quảng cáo Facebook"));
                if (adListener != null) {
                    adListener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    /** A solid grey full-width box, the given height in dp (-1 = full height), that says it is an ad. */
    static TextView placeholder(Context context, int heightDp, String text) {
        TextView box = new TextView(context);
        box.setText(text);
        box.setGravity(Gravity.CENTER);
        box.setTextColor(Color.DKGRAY);
        box.setBackgroundColor(Color.LTGRAY);
        box.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                heightDp < 0 ? ViewGroup.LayoutParams.MATCH_PARENT
                        : (int) (heightDp * context.getResources().getDisplayMetrics().density)));
        return box;
    }
}
