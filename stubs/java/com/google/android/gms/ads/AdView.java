// Stand-in for com.google.android.gms.ads.AdView of Google Mobile Ads (play-services-ads), which is not
// served here. loadAd fills the view with a plain placeholder box that says it is an ad and reports
// onAdLoaded on the main thread; with AdRequest.noFill set (tests only) it reports
// onAdFailedToLoad(ERROR_CODE_NO_FILL) instead.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The ad unit id is stored but never read, and loadAd works with neither size nor unit id set
 * (SMART_BANNER is the default), whereas the library's loadAd throws IllegalStateException when
 * either is missing.
 */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize = AdSize.SMART_BANNER;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AdRequest.noFill) {
                    if (adListener != null) {
                        adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    }
                    return;
                }
                removeAllViews();
                addView(placeholder(getContext(), adSize.getWidth(), adSize.getHeight(), "Quảng cáo Admob"));
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    /** A solid grey box of the given size in dp (-1 = full width) that says it is an ad. */
    static TextView placeholder(Context context, int widthDp, int heightDp, String text) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView box = new TextView(context);
        box.setText(text);
        box.setGravity(Gravity.CENTER);
        box.setTextColor(Color.DKGRAY);
        box.setBackgroundColor(Color.LTGRAY);
        box.setLayoutParams(new FrameLayout.LayoutParams(
                widthDp < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (widthDp * density),
                heightDp < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (heightDp * density),
                Gravity.CENTER));
        return box;
    }
}
