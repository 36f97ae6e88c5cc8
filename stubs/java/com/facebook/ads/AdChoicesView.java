// Stand-in for com.facebook.ads.AdChoicesView of the Facebook Audience Network SDK 4.x, which is not served
// here: an empty view where the SDK puts its AdChoices icon.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdChoicesView extends RelativeLayout {
    /**
     * Both arguments are ignored; the SDK shows the given ad's AdChoices icon here.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
