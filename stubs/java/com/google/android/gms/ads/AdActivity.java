// Stand-in for com.google.android.gms.ads.AdActivity of Google Mobile Ads (play-services-ads), which is not
// served here: the screen an interstitial opens (declared in the app's manifest). It shows a full-screen
// placeholder box that says it is an ad; a tap or Back closes it.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always the same box; the library's AdActivity shows the ad it is given.
        TextView box = AdView.placeholder(this, -1, -1, "Quảng cáo Admob");
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(box);
    }
}
