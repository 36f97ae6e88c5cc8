/*
 * Builds a plain vertical box for a native ad that has already loaded. The box holds the ad's
 * title and then its description, both in dark grey text on a light grey background. It fills the
 * parent's width, and its height is the requested ad height multiplied by the display density.
 */
package mobi.telvelia.ads.view.appnext;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appnext.core.AppnextAd;

import unnamed.AppnextNativeAd;

/**
 * Draws a loaded Appnext native ad: its title and description on a box of the given height.
 */
public class AN_NativeAdView {

    public static View render(Context context, AppnextNativeAd nativeAd, AppnextNativeAd.AdHeight adHeight) {
        AppnextAd ad = nativeAd.getAd();
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.LTGRAY);
        // The height is treated as dp and scaled to pixels; for example a height of 100 at density
        // 2.0 gives 200 pixels, and the int cast truncates any fraction.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (adHeight.getHeight() * context.getResources().getDisplayMetrics().density)));

        TextView title = new TextView(context);
        title.setText(ad.getAdTitle());
        title.setTextColor(Color.DKGRAY);
        view.addView(title);

        TextView description = new TextView(context);
        description.setText(ad.getAdDescription());
        description.setTextColor(Color.DKGRAY);
        view.addView(description);
        return view;
    }
}
