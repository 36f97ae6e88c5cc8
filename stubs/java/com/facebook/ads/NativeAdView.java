// Stand-in for com.facebook.ads.NativeAdView (+ NativeAdView.Type) of the Facebook Audience Network SDK 4.x,
// which is not served here. render builds a plain template: a grey box of the type's height with the ad's
// title, body and call to action, registered for clicks.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NativeAdView {
    public enum Type {
        HEIGHT_100(100);

        private final int height;

        Type(int height) {
            this.height = height;
        }

        /** Height in dp. */
        public int getHeight() {
            return height;
        }
    }

    /**
     * Shows no icon, media or AdChoices, unlike the SDK's template, and works whether or not the
     * ad was loaded.
     */
    public static View render(Context context, NativeAd nativeAd, Type type) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(Color.LTGRAY);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (type.getHeight() * context.getResources().getDisplayMetrics().density)));
        String[] texts = {nativeAd.getAdTitle(), nativeAd.getAdBody(), nativeAd.getAdCallToAction()};
        for (String text : texts) {
            TextView textView = new TextView(context);
            textView.setText(text);
            textView.setTextColor(Color.DKGRAY);
            view.addView(textView);
        }
        nativeAd.registerViewForInteraction(view);
        return view;
    }
}
