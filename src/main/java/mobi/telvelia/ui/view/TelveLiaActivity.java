/*
 * Base activity for the app's screens. It applies theme, fullscreen and orientation before the
 * activity is created, rebuilds the controller's static state when a screen is recreated without
 * it, and tracks whether the screen is started. Screen positions live in static SiteData fields,
 * so onSaveInstanceState copies them into the Bundle and onCreate copies them back after
 * TelveLiaController.initialize. Subclasses call listenForBroadcasts to receive local broadcasts:
 * toast and network-error actions are handled here, and every other action goes to
 * handleBroadcast. onResume restarts the activity when the theme or fullscreen setting has changed
 * and retries the startup request, while the dialog, toast and ad helpers are called by
 * subclasses.
 */
package mobi.telvelia.ui.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.yandex.metrica.YandexMetrica;

import mobi.telvelia.R;
import mobi.telvelia.app.TelveLiaApp;
import mobi.telvelia.frontpage.TelveLiaFrontpage;

import unnamed.ActivityPresenter;
import unnamed.AdManager;
import unnamed.AppHelper;
import unnamed.TelveLiaController;
import unnamed.TelveLiaLog;
import unnamed.DataService;
import unnamed.NewsItem;
import unnamed.ServerSession;
import unnamed.SiteData;
import unnamed.SiteInfo;

/**
 * This is super class for all TelveLia activities
 * 
 */
public abstract class TelveLiaActivity extends AppCompatActivity {
	/**
	 * Shared by every activity: set by TelveLiaMain and TelveLiaFrontpage, then read by the other
	 * screens so they open in the same orientation.
	 */
	public static final boolean hasApi9 = Build.VERSION.SDK_INT >= 9;
	/**
	 * Holds a Configuration.ORIENTATION_* value, not an ActivityInfo screen orientation;
	 * applyOrientation converts it for the other screens. It stays 0 until one of the main screens
	 * has run applyOrientation.
	 */
	public static int orientation;

	/**
	 * Set by trackScreen from the given site; it stays null on screens that never call it.
	 */
	protected ActivityPresenter presenter;
	public String tag;
	/**
	 * Only the main screens and SiteNewsSlide assign this; every other screen leaves it false.
	 */
	public boolean landscape;
	/**
	 * started is true from onStart or onResume until onPause, and the broadcast receiver drops
	 * intents while it is false. backPressed is set by onBackPressed and cleared on each resume.
	 */
	boolean started, backPressed;
	public int screenWidth, screenHeight;

	/**
	 * Refers to this activity itself once onCreate or onResume has run; openActivity and the
	 * post-initialization error dialog use it as their Context.
	 */
	public TelveLiaActivity currentActivity;
	/**
	 * Holds only the most recent loading dialog; hideLoading dismisses it and clears the field.
	 */
	protected ProgressDialog loadingDialog;
	protected AlertDialog errorDialog;

	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver broadcastReceiver;
	private int themeId;
	private boolean fullscreen;

	/**
	 * Runs in onCreate before super.onCreate and chooses the requested orientation by activity
	 * type. The main screens record the device orientation, SiteNewsSlide is held in portrait, and
	 * other screens map the recorded value to a sensor-based orientation when API 9 or later is
	 * present.
	 */
	protected void applyOrientation() {
		int o;

		// Splash activity is left unchanged

		if (!(this instanceof TelveLiaSplash)) {
			// TelveLiaMain and Frontpage keep their requested orientation and
			// record the current one

			if (this instanceof TelveLiaMain || this instanceof TelveLiaFrontpage) {
				o = getRequestedOrientation();

				setRequestedOrientation(o);
				// Reads the current configuration into the shared static, so screens opened
				// afterwards follow it.
				orientation = getResources().getConfiguration().orientation;
				landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
			} else if (this instanceof SiteNewsSlide) {
				
				// SiteNewsSlide is always portrait

				o = hasApi9 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

				setRequestedOrientation(o);
				landscape = false;
			} else {
				// Other activities follow the orientation recorded by the main screens
				o = orientation;
				setRequestedOrientation(o);

				// Example: if a main screen recorded ORIENTATION_LANDSCAPE, this screen requests
				// SCREEN_ORIENTATION_SENSOR_LANDSCAPE on API 9 and above, or
				// SCREEN_ORIENTATION_LANDSCAPE below it. Any other recorded value, including 0,
				// gives portrait.
				if (o == Configuration.ORIENTATION_LANDSCAPE) {
					o = hasApi9 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
							: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					o = hasApi9 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
							: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}

				setRequestedOrientation(o);
			}
		}

		TelveLiaLog.info(tag, "Current orientation: " + orientation);
	}

	/**
	 * Save current selected site, category, news and slidenews position before
	 * Activity restart to recreate instance of TelveLiaController and set correct
	 * value back.
	 */

	@Override
	public void onSaveInstanceState(Bundle out) {
		// These keys must match the ones read back in onCreate. Static fields are lost when the
		// process is killed, so the Bundle is the only copy that survives.
		out.putInt("siteIndex", SiteData.sitePosition);
		out.putInt("categoryIndex", SiteData.channelPosition);
		out.putInt("itemIndex", SiteData.itemPosition);
		out.putInt("imageIndex", SiteData.imagePosition);
		out.putInt("categoryId", SiteData.selectedCategoryId);

		super.onSaveInstanceState(out);
	}

	@Override
	public void onCreate(Bundle saveState) {
		// Theme and fullscreen are captured before super.onCreate so the theme applies to this
		// instance. onResume compares them with the current settings and restarts the activity
		// when either has changed.
		themeId = TelveLiaController.getThemeStyle(TelveLiaController.layoutMode);
		fullscreen = TelveLiaController.fullScreen;

		// setTheme has to run before super.onCreate and before any view is built, or the theme
		// does not apply to this instance.
		setTheme(themeId);
		tag = getClass().getSimpleName();

		// Window features must be requested before content is set, which is why both requests come
		// before super.onCreate.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// fullScreen decides fullscreen here and is kept in the field fullscreen. Each branch
		// adds one flag and clears the opposite one so the two never clash.
		if (TelveLiaController.fullScreen) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow()
					.addFlags(
							WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The screen size in pixels is read once at creation; nothing in this class updates
		// screenWidth or screenHeight later.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		applyOrientation();
		
		super.onCreate(saveState);

		currentActivity = this;
		
		if (!(this instanceof TelveLiaSplash)) {
			// A null icon bitmap or a null site list marks the controller's static state as empty,
			// so it is rebuilt here. Splash is excluded from this check.
			if (TelveLiaController.iconBitmap == null || SiteData.siteList == null) {
				TelveLiaLog.error(tag, "************************************************************************");
				TelveLiaLog.error(tag, "************************ RESTART TELVELIA CONTROLLER *********************");
				TelveLiaLog.error(tag, "************************************************************************");

				// when the system kill TelveLia when it goes background, when
				// resume, it will create the activity with empty information
				// --> this is the way to back to TelveLiaMain and display latest
				// stage
				TelveLiaController.initialize(this);
				
				// The saved positions are copied back after initialize has run, so they replace
				// any values it sets. With a null Bundle nothing is restored.
				if (saveState != null) {
					SiteData.sitePosition = saveState.getInt("siteIndex");
					SiteData.channelPosition = saveState.getInt("categoryIndex");
					SiteData.itemPosition = saveState.getInt("itemIndex");
					SiteData.imagePosition = saveState.getInt("imageIndex");
					SiteData.selectedCategoryId = saveState.getInt("categoryId");
				}

				// With no news list to show, secondary screens go back to TelveLiaMain and stop
				// here. They must return so no subclass setup runs on a finishing activity.
				if (SiteData.newsItemList == null && !(this instanceof TelveLiaMain) && !(this instanceof TelveLiaFrontpage)) {
					this.openActivity(TelveLiaMain.class);
					this.finish();
					return;
				}
			}

		} 

		TelveLiaLog.info(tag, getClass().getSimpleName() + " is created");
	}

	
	/**
	 * Looks up the presenter for the site and reports the screen as the class name, a dot and a
	 * site name. That site name comes from SiteData.topNewsIndex, not from the site argument,
	 * which only selects the presenter.
	 */
	protected void trackScreen(SiteInfo site) {
		presenter = TelveLiaApp.getPresenter(site);

		// Screen name is "<activity>.<site>"
		TelveLiaApp.trackScreen(presenter, new StringBuffer(getClass().getSimpleName())
				.append(".").append(SiteData.getSiteName(SiteData.topNewsIndex))
				.toString());
	}
	
	
	/**
	 * Adds the two actions handled here to the caller's filter, so the filter object passed in is
	 * changed. Call it at most once per instance, since onDestroy and restartActivity unregister
	 * only the receiver held in the field.
	 */
	public void listenForBroadcasts(IntentFilter filter) {
		broadcastManager = LocalBroadcastManager.getInstance(this);

		filter.addAction("reciever.toast");
		filter.addAction("network.error");

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TelveLiaLog.debug(tag, new StringBuffer("Receive action: ")
						.append(intent.getAction()).toString());

				// Broadcasts are ignored while the activity is not started
				if (!isStarted())
					return;

				// Any accepted action closes an open loading dialog before it is handled.
				if (isLoadingShowing()) {
					hideLoading();
				}

				// On Splash, a network error shows only a toast once data is loaded and a user id
				// of 1 or more exists, and the dialog otherwise. On other screens the dialog
				// appears only when connected with more than one pending request. Example:
				// connected with pendingRequests at 2 shows the dialog and raises it to 3, while
				// pendingRequests at 1 shows a toast and becomes 2.
				if (intent.getAction().equals("network.error")) {
					if (currentActivity instanceof TelveLiaSplash) {
						if (TelveLiaController.isDataLoaded() && ServerSession.userId >= 1) {
							// 3600 ms falls into the short-toast branch of showToast.
							showToast(getString(R.string.network_error_message),
									3600);
						} else {
							showNetworkError();
						}

					} else {
						if (TelveLiaController.isNetworkConnected()
								&& TelveLiaController.pendingRequests > 1) {
							showNetworkError();
						} else {
							showToast(getString(R.string.network_error_message),
									3600);
						}

						TelveLiaController.pendingRequests++;
					}
				} else if (intent.getAction().equals("reciever.toast")) {
					// This action carries its text in the message extra and its duration in
					// milliseconds in the time extra.
					showToast(intent.getExtras().getString("message"),
							intent.getExtras().getInt("time"));
				} else {
					handleBroadcast(intent);
				}
			}
		};

		broadcastManager.registerReceiver(broadcastReceiver, filter);
	}

	
	/**
	 * Receives every action of the registered filter other than reciever.toast and network.error,
	 * and only while the activity is started.
	 */
	protected abstract void handleBroadcast(Intent intent); 
	

	@Override
	protected void onStart() {
		started = true;

		super.onStart();

		TelveLiaLog.info(tag, new StringBuffer(getClass().getSimpleName()).append(" is started"));
	}

	@Override
	protected void onResume() {
		super.onResume();

		TelveLiaLog.info(tag, new StringBuffer(getClass().getSimpleName()).append(" is resumed"));

		// Retries the startup request when it has not arrived, while fewer than 3 retries have
		// been counted. After 3 seconds the condition is checked again, so a reply or socket
		// connection in the meantime cancels the retry. Example: at startupErrorCount 2 one more
		// retry may run, and at 3 none is scheduled.
		if (!(this instanceof TelveLiaSplash) && TelveLiaController.isNetworkConnected()
				&& !TelveLiaController.startupInfoReceived
				&& TelveLiaController.startupErrorCount < 3) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!TelveLiaController.startupInfoReceived
							&& !DataService.isSocketConnected()) {
						TelveLiaLog.warn("Retry load startup because previous is failed.");

						TelveLiaController.startupErrorCount++;

						DataService.requestStartupInfo();
					}
				}
			}, 3000L);
		}

		// restartActivity finishes this instance, but the rest of onResume still runs on it.
		if (themeId != TelveLiaController.getThemeStyle(TelveLiaController.layoutMode) || fullscreen != TelveLiaController.fullScreen) {
			restartActivity();
		}

		// screenBrightness is applied as a 0–255 brightness level. For example, 128 gives 128 / 255 ≈
		// 0.50. Values of 0 or below leave the window brightness untouched.
		if (TelveLiaController.screenBrightness > 0) {
			TelveLiaLog.debug(tag, new StringBuffer(
					"Update screen brightness to: ")
					.append(TelveLiaController.screenBrightness));

			WindowManager.LayoutParams layout = getWindow().getAttributes();
			layout.screenBrightness = TelveLiaController.screenBrightness / 255.0f;
			getWindow().setAttributes(layout);
		}

		started = true;
		backPressed = false;
		currentActivity = this;

		// Paired with markBackground in onPause, so the controller sees which state the app is in.
		TelveLiaController.markForeground();
		
		YandexMetrica.onResumeActivity(this);
	}

	@Override
	protected void onPause() {
		// started goes false first, so broadcasts that arrive while pausing are dropped.
		started = false;

		TelveLiaController.markBackground();

		YandexMetrica.onPauseActivity(this);

		TelveLiaLog.info(tag, new StringBuffer(getClass().getSimpleName()).append(" is paused"));

		super.onPause();
	}

	@Override
	protected void onStop() {
		// A loading dialog left on a stopped screen is closed here.
		if (isLoadingShowing()) {
			hideLoading();
		}

		started = false;

		TelveLiaLog.info(tag, new StringBuffer(getClass().getSimpleName()).append(" is stopped"));


		super.onStop();
	}

	@Override
	protected void onDestroy() {
		started = false;

		TelveLiaLog.info(tag, new StringBuffer(getClass().getSimpleName()).append(" is destroyed"));

		// The receiver exists only if listenForBroadcasts ran. restartActivity clears the same
		// fields, and the null check keeps the receiver from being unregistered twice.
		if (broadcastManager != null) {
			broadcastManager.unregisterReceiver(broadcastReceiver);
			broadcastManager = null;
			broadcastReceiver = null;
		}

		if (interstitialAd != null) {
			interstitialAd = null;
		}

		super.onDestroy();
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer(
				getClass().getSimpleName()).append(" show preferences.."));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The home (up) button behaves like the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		// The settings item opens the preferences screen with the slide-in and scale-down
		// animations.
		if (id == R.id.telveliaSetting) {
			openActivity(TelveLiaPreferences.class);
			overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
		} 

		return true;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);

		TelveLiaLog.error(tag, "On activity result when back from facebook login...");
	}


	@Override
	public void onBackPressed() {

		TelveLiaLog.info(tag, new StringBuffer(getClass().getSimpleName())
				.append(" is pressed back key."));

		backPressed = true;

		if (isLoadingShowing()) {
			hideLoading();
		}

		if (errorDialog != null && errorDialog.isShowing()) {
			errorDialog = null;
		}

		finish();

		super.onBackPressed();
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean longPress = false;

		// A long press of back on any screen other than TelveLiaMain opens it with CLEAR_TOP.
		// Returning true marks the event as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && !(this instanceof TelveLiaMain)) {
			TelveLiaLog.info("User long pressed back key, go to main");
			openActivity(TelveLiaMain.class);

			longPress = true;
		} else {
			longPress = super.onKeyLongPress(keyCode, event);
		}

		return longPress;
	}

	/**
	 * Unregisters the receiver before finishing so none stays registered for this instance, then
	 * starts the same intent again to get a fresh instance.
	 */
	protected void restartActivity() {
		Intent intent = getIntent();

		if (broadcastManager != null) {
			broadcastManager.unregisterReceiver(broadcastReceiver);
			broadcastManager = null;
			broadcastReceiver = null;
		}

		finish();
		startActivity(intent);

		TelveLiaLog.info(getClass().getSimpleName(), "Restart activity..");
	}

	/**
	 * Open the given activity, clearing the activities above it
	 * 
	 * @param clazz
	 */
	public void openActivity(Class<?> clazz) {
		Intent intent = new Intent();
		// currentActivity is set in onCreate, so this needs onCreate to have run.
		intent.setClass(currentActivity, clazz);
		// If an instance of the target is already in the task, every activity above it is closed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * check whether activity is started or not, return boolean value 
	 * @return
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * show loading dialog
	 */
	public void showLoading() {
		// Indeterminate and cancelable, so the back key dismisses it.
		loadingDialog = ProgressDialog.show(this, "",
				getString(R.string.loading), true);
		loadingDialog.setCancelable(true);
	}

	/**
	 *  Show loading dialog with a custom message
	 *  
	 * @param context
	 * @param message
	 */
	public void showLoadingWithMessage(Context context, String message) {
		loadingDialog = ProgressDialog.show(context, "", message, true);
		loadingDialog.setCancelable(true);
	}

	public void hideLoading() {
		// Does nothing when no dialog is referenced, so callers may call it without checking
		// first.
		if (loadingDialog != null) {
			TelveLiaLog.debug(TelveLiaActivity.class.getSimpleName(),
					"Hide loading dialog..");

			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	public boolean isLoadingShowing() {
		return loadingDialog != null && loadingDialog.isShowing();
	}


	/**
	 * Show message by duration value, it's a Toast message, just display shortly show
	 * 
	 * @param show
	 * @param duration
	 */
	public void showToast(String show, int duration) {
		// Null or empty text, or a duration of 0 or less, shows nothing.
		if (show == null || show.length() == 0 || duration <= 0) {
			return;
		}

		try {
			Toast toast = Toast.makeText(this, show, Toast.LENGTH_SHORT);

			// Assumes the default toast view is a LinearLayout with the text as its first child.
			// Any other layout throws here, and the exception is caught and logged below.
			LinearLayout layout = (LinearLayout) toast.getView();
			TextView text = (TextView) layout.getChildAt(0);
			text.setGravity(Gravity.CENTER_HORIZONTAL);

			// The duration in milliseconds picks the display: above 6000 AppHelper shows it for
			// the given time, 4001 to 6000 uses LENGTH_LONG, and up to 4000 uses LENGTH_SHORT. For
			// example, 3600 is short, 5000 long and 7000 custom.
			if (duration > 6000) {
				AppHelper.showToastFor(toast, duration);
			} else if (duration > 4000) {
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
			} else {
				toast.show();
			}
		} catch (Exception e) {
			TelveLiaLog.errorWithStack("TelveLia", new StringBuffer("Show toast message error ").append(e).toString(), e);
		}
	}


	
	/**
	 * If can't reach the host or something wrong.. it's show message 
	 * 
	 */
	
	protected void showNetworkError() {
		// Only one error dialog is kept; an existing one is dismissed and dropped before a new one
		// is built.
		if (errorDialog != null) {
			if (errorDialog.isShowing()) {
				errorDialog.dismiss();
			}
			errorDialog = null;

			TelveLiaLog.info(tag, "Network error already show! dismis it.");
		}

		// Before the controller is initialized, the dialog offers to reload startup info or to
		// quit through onBackPressed. Afterwards it offers to retry the last request or to close.
		if (!TelveLiaController.isInitialized()) {
			errorDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogError))
					
					.setTitle(getString(R.string.network_error_title))
					.setMessage(getString(R.string.network_error_message))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.network_error_reload), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();

							TelveLiaLog.info("TelveLia-showNetworkError",
									"Request startup error, reload");

							DataService.requestStartupInfo();
						}
					})
					.setNegativeButton(getString(R.string.network_error_quit), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();

							TelveLiaLog.info("TelveLia-showNetworkError",
									"Close dialog and exit TelveLia");

							onBackPressed();
						}
					}).create();

			// Only this startup-error dialog is placed at the bottom of the screen.
			errorDialog.getWindow().setGravity(Gravity.BOTTOM);
		} else {

			errorDialog = new AlertDialog.Builder(new ContextThemeWrapper(currentActivity, R.style.AlertDialogError))
					
					.setTitle(currentActivity.getString(R.string.network_error_title))
					.setMessage(currentActivity.getString(R.string.network_error_message))
					.setCancelable(true)
					.setPositiveButton(currentActivity.getString(R.string.network_error_reload),
							 new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();

									TelveLiaLog.info("showErrorDialog",
											"Request reload content");

									// The loading dialog opened here is closed by the next
									// broadcast this receiver accepts, such as a further
									// network.error.
									showLoadingWithMessage(
											currentActivity,
											getString(R.string.loading));

									DataService.retryLastRequest();
								}
							})
					.setNegativeButton(currentActivity.getString(R.string.network_error_later),
							 new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();

									TelveLiaLog.info("showErrorDialog",
											"Close dialog");
								}
							}).create();
		}

		errorDialog.show();
	}

	/**
	 * Released in onDestroy.
	 */
	InterstitialAd interstitialAd;

	/**
	 * Show a banner ad in the layout with the given id
	 */
	protected synchronized void loadAd(SiteInfo site, int resource) {
		// A missing view is logged and no ad is loaded. The container must be a LinearLayout; the
		// adViewNewsList id gets the List position and any other id gets Detail.
		if (findViewById(resource) == null) {
			TelveLiaLog.error(tag, "Not found ad layout id.");
		} else {
			LinearLayout adLayout = (LinearLayout) findViewById(resource);
			AdManager.getInstance(this).showBanner(
					site,
					adLayout,
					resource == R.id.adViewNewsList ? AdManager.AdPosition.List
							: AdManager.AdPosition.Detail);

		}
	}

	/**
	 * Uses GONE, so the hidden ad layout takes no space; showAdView below reverses it.
	 */
	protected synchronized void hideAdView(int resource) {
		if (findViewById(resource) == null) {
			TelveLiaLog.error(tag, "Not found ad layout id.");
		} else {
			findViewById(resource).setVisibility(View.GONE);
		}
	}

	protected synchronized void showAdView(int resource) {
		if (findViewById(resource) == null) {
			TelveLiaLog.error(tag, "Not found ad layout id.");
		} else {
			findViewById(resource).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Toggles the favorite state of a news item; a negative position means
	 * the current item.
	 */
	public static class FavoriteClickListener implements View.OnClickListener {
		/**
		 * A negative value selects whichever item is current when clicked.
		 */
		int position;

		public FavoriteClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			try {
				// The index is resolved at click time. For example, a listener built with -1 while
				// itemPosition is 4 toggles item 4, and later toggles item 5 once itemPosition
				// becomes 5.
				NewsItem item = SiteData.newsItemList
						.get(position < 0 ? SiteData.itemPosition : position);

				// Toggles the favorite state, and the view's selected state mirrors it. Only
				// adding shows a success toast.
				if (!SiteData.isFavorite(item.siteId, item.newsId)) {
					SiteData.setFavorite(item, true);

					v.setSelected(true);

					TelveLiaLog.info("OnFavoriteNews",
							new StringBuffer("Add news to favorite list for ")
									.append(item.title).toString());

					TelveLiaController.showToast(v.getContext().getString(
							R.string.news_favorite_success), 3000);
				} else {
					SiteData.setFavorite(item, false);
					v.setSelected(false);

					TelveLiaLog.info("OnFavoriteNews",
							new StringBuffer(
									"Remove news from favorite list for ")
									.append(item.title).toString());
				}
			} catch (Exception e) {
				// Any failure, such as a null list or an index out of range, shows the error toast
				// instead.
				TelveLiaController.showToast(v.getContext().getString(
						R.string.news_favorite_error), 3000);
			}

		}
	}

}
