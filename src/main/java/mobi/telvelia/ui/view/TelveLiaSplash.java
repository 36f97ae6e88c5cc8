/*
 * Reads stored display settings, sizes the logo and text to the screen, and starts the
 * registration service when Google Play services are available. onResume fetches ads, loads
 * keywords after 111 ms and checks the package name; on a mismatch it opens a web page and exits.
 * Otherwise, after 888 ms, it measures the screen and either opens the next screen at once or
 * calls TelveLiaController.initialize. The "reciever.main" broadcast also opens the next screen,
 * which is either the front page or the main screen, and the splash then finishes.
 */
package mobi.telvelia.ui.view;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import mobi.telvelia.R;
import mobi.telvelia.frontpage.TelveLiaFrontpage;
import mobi.telvelia.services.RegistrationIntentService;

import unnamed.AdManager;
import unnamed.TelveLiaController;
import unnamed.TelveLiaLog;
import unnamed.BuildInfo;
import unnamed.AppHelper;
import unnamed.SiteData;
import unnamed.ServerSession;

/**
 * TelveLia android app Splash screen, load settings and show welcome image.
 */
public class TelveLiaSplash extends TelveLiaActivity {

  /**
   * Pixel sizes of the logo side, the text box and the logo's top margin, computed in onCreate
   * from the shorter screen side.
   */
  int logoSize;
  int textWidth;
  int textHeight;
  int logoTopMargin;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Load user settings
    SharedPreferences settings = getSharedPreferences("BnStore", 0);
    // Settings are applied to TelveLiaController before super.onCreate runs.
    TelveLiaController.fullScreen = settings.getBoolean("isFullScreen", TelveLiaController.fullScreen);
    // Settings come from the BnStore preferences in mode 0; the theme defaults to 0, and full
    // screen keeps its current value when unset.
    TelveLiaController.layoutMode = settings.getInt("selectedTheme", 0);

    super.onCreate(savedInstanceState);
    // Rotation stays locked while the splash is up and is released in onStop.
    TelveLiaController.rotationLocked = true;

    // Get screen and display metrics, calculate logo size
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    TelveLiaController.screenDensity = dm.densityDpi;

    // Sizes scale from the shorter side: in portrait with width 720 and height 1280, logoSize is
    // 360, textWidth is 480, textHeight is 97, and the top margin is (1280 - 360 - 194) / 2 = 363.
    // Landscape also subtracts 50 dp and keeps the margin at no less than 6 dp.
    if (screenWidth > screenHeight) {
      this.logoSize = screenHeight * 240 / 480;
      this.textWidth = screenHeight * 320 / 480;
      this.textHeight = textWidth * 65 / 320;
      this.logoTopMargin = (screenHeight - logoSize - textHeight * 2 - AppHelper.dpToPx(50)) / 2;
      if (logoTopMargin < AppHelper.dpToPx(6)) {
        logoTopMargin = AppHelper.dpToPx(6);
      }
    } else {
      this.logoSize = screenWidth * 240 / 480;
      this.textWidth = screenWidth * 320 / 480;
      this.textHeight = textWidth * 65 / 320;
      this.logoTopMargin = (screenHeight - logoSize - textHeight * 2) / 2;
    }

    // Show splash layout
    TelveLiaLog.info(getClass().getName(), "Start TelveLia android..");
    TelveLiaLog.info(getClass().getName(), BuildInfo.describe());
    setContentView(R.layout.telvelia_splash);

    RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(this.logoSize, this.logoSize);
    logoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    logoParams.topMargin = this.logoTopMargin;
    findViewById(R.id.splashLogo).setLayoutParams(logoParams);

    View viewText = findViewById(R.id.splashText);
    viewText.getLayoutParams().width = this.textWidth;
    viewText.getLayoutParams().height = this.textHeight;

    // Register local broadcast listener, also when already initialized: the check in onResume may
    // still initialize again and wait for "reciever.main"
    TelveLiaLog.debug(getClass().getName(), "Register local broadcast..");
    IntentFilter filter = new IntentFilter();
    filter.addAction("reciever.main");
    listenForBroadcasts(filter);
    TelveLiaLog.info(getClass().getName(), "TelveLiaSplash is created!");

    // Start registration service
    if (isPlayServicesAvailable()) {
      Intent intent = new Intent(this, RegistrationIntentService.class);
      startService(intent);
    }
  }

  @Override
  protected void handleBroadcast(final Intent broadcast) {
    TelveLiaLog.debug(getClass().getSimpleName(),
        "TelveLiaSplash - Receive broadcast message, update splash view for action: ".concat(broadcast.getAction()));
    if (broadcast.getAction().equals("reciever.main")) {
      openMainScreen();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Fetch advertisement data
    try {
      // A failure while fetching ads is swallowed, so the splash goes on to the keyword load and
      // the screen check.
      AdManager.getInstance(this).fetchAdItems();
    } catch (Exception ignore) {
      // Ignore.
    }

    // Load keyword database
    new Handler().postDelayed(new LoadKeywordThread(), 111);

    // Check if package name has been changed.
    String packageName = getApplicationContext().getPackageName();
    // When the package name differs, a toast shows the message, and after 5 seconds a web page
    // opens and the process exits.
    if (!packageName.equals("mobi.telvelia")) {
      TelveLiaLog.error(tag, "Telvelia package name is wrong. Exit now!!!: " + packageName);
      final String msg = getResources().getString(R.string.wrong_package);
      showToast(msg, 8000);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news-app.example"));
          startActivity(websiteIntent);
          System.exit(0);
        }
      }, 5000);

    } else {
      // Measure the screen and continue after 888 millis
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // Back may have closed the splash meanwhile
          if (isFinishing()) {
            return;
          }

          // Get display metrics
          DisplayMetrics dm = new DisplayMetrics();
          getWindowManager().getDefaultDisplay().getMetrics(dm);

          // Width always holds the shorter side and height the longer, whatever the orientation.
          if (dm.widthPixels > dm.heightPixels) {
            TelveLiaController.screenWidth = dm.heightPixels;
            TelveLiaController.screenHeight = dm.widthPixels;
          } else {
            TelveLiaController.screenWidth = dm.widthPixels;
            TelveLiaController.screenHeight = dm.heightPixels;
          }
          // The offset is the splash layout's height minus the display height; a 1230 px layout on
          // a 1280 px display gives -50.
          TelveLiaController.screenHeightOffset = findViewById(R.id.telveliaSplashLayout).getHeight() - dm.heightPixels;
          TelveLiaController.screenDensity = dm.densityDpi;
          TelveLiaLog.info("TelveLiaSplash", new StringBuffer("Calculate telvelia real screen height = ").append(TelveLiaController.screenHeight));

          // Initialization is skipped only when the controller reports it is initialized and both
          // the icon and a non-empty site list exist; otherwise initialize runs and the screen
          // waits for the "reciever.main" broadcast.
          if (TelveLiaController.isInitialized() && TelveLiaController.iconBitmap != null && SiteData.siteList != null && SiteData.siteList.size() > 0) {
            TelveLiaLog.info("TelveLiaSplash", "TelveLia already intialize, show main activity now..");
            openMainScreen();

          } else {
            TelveLiaController.initialize(currentActivity);
            ServerSession.logCount++;
          }
        }
      }, 888);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    TelveLiaController.rotationLocked = false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Back also shuts the controller down before the splash finishes.
    TelveLiaController.shutdown();
    finish();
  }

  /**
   * Open main screen activity
   */
  private void openMainScreen() {
    // The front page opens only when frontpageShowOption is 1 and a network is connected;
    // newsLoadingFlag records which of the two screens was chosen.
    if (TelveLiaController.frontpageShowOption == 1 && TelveLiaController.isNetworkConnected()) {
      TelveLiaController.newsLoadingFlag = true;
      TelveLiaLog.debug(getClass().getSimpleName(), "Start telvelia frontpage...");
      openActivity(TelveLiaFrontpage.class);

    } else {
      TelveLiaController.newsLoadingFlag = false;
      TelveLiaLog.debug(getClass().getSimpleName(), "Start telvelia main screen...");
      openActivity(TelveLiaMain.class);
    }

    // The splash finishes after either screen opens, so it does not stay on the back stack.
    this.finish();
  }

  /**
   * Load keyword database.
   */
  class LoadKeywordThread implements Runnable {

    @Override
    public void run() {
      TelveLiaLog.info(tag, "Start load keyword database..");
      SiteData.loadKeywords(currentActivity);
    }
  }

  /**
   * Check whether Google Play Services is available on the device.
   */
  private boolean isPlayServicesAvailable() {
    GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
    int resultCode = instance.isGooglePlayServicesAvailable(this);
    // Any result other than success returns false, and a message is logged only for errors the
    // user cannot resolve.
    if (resultCode != ConnectionResult.SUCCESS) {
      if (!instance.isUserResolvableError(resultCode)) {
        Log.i("Splash", "This device is not supported.");
      }
      return false;
    }
    return true;
  }
}
