// Stand-in for com.facebook.ads.InterstitialAdActivity of the Facebook Audience Network SDK 4.x, which is not
// served here: the screen an interstitial opens (declared in the app's manifest). It shows a full-screen
// placeholder box that says it is an ad; a tap or Back closes it.
package com.facebook.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class InterstitialAdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView box = AdView.placeholder(this, -1, "Quảng cáo Facebook");
        // A tap only closes the screen; in the SDK it counts as an ad click.
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(box);
    }
}
