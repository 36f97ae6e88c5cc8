// Stand-in for com.facebook.ads.MediaView of the Facebook Audience Network SDK 4.x, which is not served here.
// setNativeAd shows a plain placeholder box that says it is an ad in place of the ad's media.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
        removeAllViews();
        addView(AdView.placeholder(getContext(), 150, nativeAd.getAdTitle()));
    }
}
