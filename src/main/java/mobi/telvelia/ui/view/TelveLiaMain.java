/*
 * Runs the app's home screen: four tabs (hot news list, all-sites grid, topnews slide pager,
 * download box) share one ViewPager and the static state held in TelveLiaController and SiteData.
 * onCreate sizes the site grids for the current orientation, wires the tab and toolbar buttons,
 * and registers the local broadcast actions before choosing the first tab. Requests go out through
 * TelveLiaController and come back as broadcast intents, which handleBroadcast routes to the news
 * list, the pager adapters or other activities. Offline downloading runs an OfflineLoader on a
 * worker thread that posts progress through mainHandler, while MemoryCheckThread measures cache
 * space and scheduleUsageUpdate polls for its text. Drawer switches go through applySetting and
 * are then persisted with ServerSession.saveUserInfo.
 */
package mobi.telvelia.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import mobi.telvelia.R;
import mobi.telvelia.app.TelveLiaApp;
import mobi.telvelia.ui.android.TelveLiaViewPager;
import mobi.telvelia.ui.android.drag.DragLayer;
import mobi.telvelia.utils.LocalPush;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdManager;
import unnamed.AdItem;
import unnamed.CategoryEncoder;
import unnamed.NewsItem;
import unnamed.SiteInfo;
import unnamed.SocketBean;
import unnamed.SiteData;
import unnamed.ServerSession;
import unnamed.TelveLiaController;
import unnamed.DataService;
import unnamed.ImageCache;
import unnamed.OfflineLoader;
import unnamed.MainSiteAdapter;
import unnamed.MainSlideAdapter;
import unnamed.NewsListAdapter;
import unnamed.SwipeGestureListener;
import unnamed.AdDialogFragment;
import unnamed.FontChoiceDialogFragment;
import unnamed.ImagePreloadDialogFragment;
import unnamed.SavingModeDialogFragment;
import unnamed.TextSizeDialogFragment;
import unnamed.VoteDialogFragment;
import unnamed.NetworkUtils;
import unnamed.TelveLiaLog;
import unnamed.HttpFetcher;
import unnamed.AppHelper;
import unnamed.BaseDialogFragment;
import unnamed.SwipeGestureDetector;

public class TelveLiaMain extends TelveLiaActivity
		implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Shared between the UI thread and the offline worker thread, hence volatile. The worker sets
	 * it to null when its load ends, and startOfflineLoad waits for exactly that before it starts
	 * a new loader.
	 */
	static volatile OfflineLoader offlineLoader;
	/**
	 * Width and height left for the pager after the bars are subtracted; set by the layout methods
	 * and passed to every MainSlideAdapter built here.
	 */
	private static int screenWidth2;
	private static int availableHeight;
	/**
	 * Last page shown on the all-sites tab (1) and the topnews tab (2). They are static, so they
	 * survive the finish-and-restart done on a theme change and the pager reopens on the same
	 * page.
	 */
	public static int allPage = 0;
	public static int topnewsPage = 0;
	/**
	 * True while selectTab is running; an image broadcast arriving in that state is delayed by 150
	 * ms before it touches the adapters.
	 */
	public static boolean tabSwitching = false;

	// Dynamic site grid
	private static int gridColumns = 0;
	/**
	 * Column and row counts are clamped by the layout methods (landscape 3–6 columns and 2–5 rows,
	 * portrait 3–5 columns and 3–6 rows) before MainSiteAdapter receives them.
	 */
	private static int gridRows = 0;
	private static int gridExtraSpace = 0;
	/**
	 * Horizontal offset that centres the site grid; 8 is only a starting value, because onCreate
	 * always overwrites it through one of the layout methods.
	 */
	private static int gridLeftMargin = 8;

	// Dynamic topnews grid
	private static int topnewsColumns = 0;
	/**
	 * Grid of the topnews slide pages, chosen from width and height thresholds rather than from
	 * cell sizes; the gap is 4 dp.
	 */
	private static int topnewsRows = 0;
	private static int topnewsGap = 0;

	private static int flipPadding = 0;

	String offlineSiteName;
	ProgressBar offlineProgressBar;
	/**
	 * Makes the first visit to the download tab start a memory check; later visits rely on checks
	 * started after loading or clearing.
	 */
	boolean downloadInitialized;
	protected SavingModeDialogFragment savingModeDialog;
	protected ImagePreloadDialogFragment imagePreloadDialog;
	protected FontChoiceDialogFragment fontDialog;
	protected TextSizeDialogFragment textSizeDialog;
	NavigationView navigationView;
	ActionBarDrawerToggle drawerToggle;
	SwipeRefreshLayout swipeRefresh;
	ListView newsList;
	NewsListAdapter newsAdapter = null;
	LinearLayout newsListLoading;
	LinearLayout newsListLoadingMore;
	View channelNewsListLayout;
	boolean newsListLoaded;
	boolean adBannerShown;
	TextView pagingInfoText;
	View searchButton;
	Handler mainHandler = new Handler();

	MainSiteAdapter pageAdapter;
	MainSlideAdapter flipAdapter;
	/**
	 * Time of the last tab click that actually switched tabs; a second click on the same tab
	 * within 888 ms of it counts as a double click.
	 */
	long lastTabClickTime;
	/**
	 * Toggled by a double click on the topnews tab and passed to MainSlideAdapter.refreshSites to
	 * pick how the sites are laid out.
	 */
	boolean flipMode;
	TelveLiaViewPager sitePager;
	SwipeGestureDetector gestureDetector;
	SwipeGestureListener touchTracker;
	/**
	 * Pull-to-refresh throttle: refreshing is set when a request starts and cleared by the
	 * newslist, nodata and error broadcasts; lastRefreshTime stamps the last list response.
	 */
	boolean refreshing = false;
	long lastRefreshTime = 0;
	/**
	 * Current spinner angle and whether a swipe-down has armed a refresh; PagerTouchListener reads
	 * both.
	 */
	float refreshRotation = 0f;
	boolean refreshTriggered = false;

	DragLayer dragLayer;

	/**
	 * Written on the offline worker thread and read on the main thread in onOfflineLoadFinished,
	 * which is posted only after the worker has finished.
	 */
	private long offlineStartTime = 0;
	/**
	 * Counts memory checks since the last reset; retries stop once it reaches 11. memoryChecking
	 * stops overlapping checks, and offlineUsageText carries the result from the worker to the UI.
	 */
	int memoryCheckCount = 0;
	boolean memoryChecking = false;
	String offlineUsageText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_site_home);
		TelveLiaLog.info(getClass().getName(), "Create TelveLia main view..");

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			// The ActionBarDrawerToggle draws the drawer icon in the home-as-up slot; syncState
			// below makes that icon match whether the drawer is open.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
					R.string.navigation_drawer_open,
					R.string.navigation_drawer_close);
			drawer.setDrawerListener(drawerToggle);
			drawerToggle.syncState();

			navigationView = (NavigationView) findViewById(R.id.nav_view);
			navigationView.setNavigationItemSelectedListener(this);

			// Reads the current settings into the drawer switches; the All tab long-click calls it
			// again after changing saving mode.
			initNavigationMenu(navigationView);
		}

		// Init view references
		dragLayer = (DragLayer) findViewById(R.id.telveliaDragLayer);
		pagingInfoText = (TextView) findViewById(R.id.pagingInfoText);

		// Calculate site grid for the current orientation
		if (screenWidth > screenHeight) {
			// Must run before selectTab, because the adapters built there read the grid sizes and
			// SiteData.myBoxLimit computed here.
			computeLandscapeLayout(screenWidth, screenHeight);
		} else {
			computePortraitLayout(screenWidth, screenHeight);
		}

		channelNewsListLayout = findViewById(R.id.channelNewsListLayout);
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Validate if already refreshing
				if (!refreshing && (System.currentTimeMillis() - lastRefreshTime >= 5000)) {
					refreshing = true;
					setupNewsList();
				} else {
					swipeRefresh.setRefreshing(false);
				}
			}
		});
		sitePager = (TelveLiaViewPager) findViewById(R.id.sitePager);

		// Swipe gesture support for view pager
		touchTracker = new SwipeGestureListener();
		gestureDetector = new SwipeGestureDetector(this, touchTracker);
		// The detector feeds touchTracker, which records where a touch started; PagerTouchListener
		// compares later moves against that start point to spot a swipe down.
		sitePager.setGestureDetector(gestureDetector, true);
		sitePager.setOnTouchListener(new PagerTouchListener());

		sitePager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// Cached current page index
				if (TelveLiaController.startupState == 1) {
					allPage = position;
					updatePagingText(allPage, pageAdapter.getCount());
				} else if (TelveLiaController.startupState == 2) {
					topnewsPage = position;
					updatePagingText(topnewsPage, flipAdapter.getCount());
				}
			}
		});

		findViewById(R.id.telveliaTabHotNew).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						selectTab(0);
					}
				});

		findViewById(R.id.telveliaTabAll).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						selectTab(1);
					}
				});

		findViewById(R.id.telveliaTabAll).setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						// Long-pressing the All tab flips saving mode (paused), shows the matching
						// toast, then re-syncs the drawer switches and the logo colour.
						TelveLiaController.setPaused(!TelveLiaController.isPaused());
						if (TelveLiaController.isPaused()) {
							showToast(
									getString(R.string.main_change_mode_to_saving),
									3600);
						} else {
							showToast(
									getString(R.string.main_change_mode_to_normal),
									3600);
						}
						initNavigationMenu(navigationView);
						updateAppNameLogo();
						return true;
					}
				});

		if (SocketBean.totalBytes > 10240
				&& DataService.getSpeedKb() < 15
				&& !TelveLiaController.isPaused()) {
		}

		findViewById(R.id.telveliaTabTopnews).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						selectTab(2);
					}
				});

		findViewById(R.id.telveliaTabTopnews).setOnLongClickListener(
				new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						// Returning false leaves the long press unconsumed, so Android still
						// delivers the normal click and the tab is selected.
						return false;
					}
				});

		findViewById(R.id.telveliaTabDownload).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						selectTab(3);
					}
				});

		findViewById(R.id.telveliaSetting).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						openActivity(TelveLiaPreferences.class);
					}
				});

		searchButton = findViewById(R.id.telveliaSearchButton);
		searchButton
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Search opens only once keywords exist. If none are in memory they are
						// first loaded from local storage; if still none, a server request is sent
						// with the loading indicator and a notice shown, and the user has to press
						// again later.
						if (SiteData.newsKeywords != null
								&& SiteData.newsKeywords.size() > 0) {
							openActivity(TelveLiaSearch.class);
						} else {
							SiteData.loadKeywords(currentActivity);
							if (SiteData.newsKeywords != null
									&& SiteData.newsKeywords.size() > 0) {
								openActivity(TelveLiaSearch.class);
							} else {
								showLoading();
								TelveLiaController.requestKeywords();
								showToast(
										getString(R.string.main_search_notice),
										11000);
							}
						}
					}
				});

		// Init download box in tab download view
		findViewById(R.id.downloadUsage).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						showClearOfflineDialog();
					}
				});
		findViewById(R.id.downloadRefreshTime).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						showClearOfflineDialog();
					}
				});
		offlineProgressBar = (ProgressBar) findViewById(R.id.downloadProgress);
		updateOfflineTimeText(TelveLiaController.offlineLoadTime);

		findViewById(R.id.downloadRefreshImg).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {

						TelveLiaLog.info(getClass().getSimpleName(),
								"User request loading offline..");
						// Offline loading is refused while the site drag/config layer is visible,
						// so the grid being edited is not reloaded under the user.
						if (isConfigLayerShown()) {
							TelveLiaLog.debug("Config layout is show, can't load offline");
							return;
						}

						if (!TelveLiaController.isNetworkConnected()) {
							showToast(
									getString(R.string.network_error_message),
									3600);
							return;
						}

						// The offlineLoading flag is set before the bars are swapped; selectTab
						// reads it to decide whether the progress bar or the refresh bar shows
						// when the user returns to this tab.
						TelveLiaController.offlineLoading = true;
						TelveLiaController.initFilePaths(currentActivity);
						findViewById(R.id.downloadRefreshBar).setVisibility(
								View.GONE);
						findViewById(R.id.downloadProgressBar).setVisibility(
								View.VISIBLE);
						startOfflineLoad();
					}
				});

		findViewById(R.id.downloadPauseImg).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						TelveLiaLog.info(getClass().getSimpleName(),
								"User request STOP loading offline..");

						// Stopping only asks the loader to cancel; the worker thread then leaves
						// its polling loop and posts onOfflineLoadFinished itself.
						TelveLiaController.offlineLoading = false;
						findViewById(R.id.downloadRefreshBar).setVisibility(
								View.VISIBLE);
						findViewById(R.id.downloadProgressBar).setVisibility(
								View.GONE);
						cancelOfflineLoad();
					}
				});

		findViewById(R.id.downloadFavoriteImg).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						TelveLiaLog.info(getClass().getSimpleName(),
								"User request show favorite news..");
						openFavorites();
					}
				});

		TelveLiaLog.info(getClass().getName(), "Register local broadcast");
		// handleBroadcast dispatches on these exact action strings, so a sender must use the same
		// spelling for its broadcast to be handled here.
		IntentFilter filter = new IntentFilter();
		filter.addAction("reciever.channel");
		filter.addAction("reciever.newsfavorite");
		filter.addAction("reciever.newsdetails");
		filter.addAction("reciever.image");
		filter.addAction("network.connected");
		filter.addAction("network.disconnect");
		filter.addAction("network.change");
		filter.addAction("reciever.flipmode");
		filter.addAction("reciever.newsslide");
		filter.addAction("reciever.main");
		filter.addAction("reciever.frontpage");
		filter.addAction("reciever.searchdb");
		filter.addAction("reciever.savingmodechange");
		filter.addAction("theme.change");
		filter.addAction("fullscreen.change");
		filter.addAction("reciever.newslist");
		filter.addAction("reciever.nodata");
		filter.addAction("reciever.error");
		listenForBroadcasts(filter);

		// Open the saved tab when online, otherwise the download tab. The
		// receiver is registered first, so a fast answer is not lost.
		if (TelveLiaController.isNetworkConnected()) {
			selectTab(TelveLiaController.startupState);
		} else {
			// Force download view if no network
			selectTab(3);
		}

		// Shown saving mode dialog if required
		if (!ServerSession.autoChangeLoadMode) {
			if (!ServerSession.askedLoadMode
					&& !TelveLiaController.isPaused()
					&& !NetworkUtils.isOnWifi(this)) {
				if (savingModeDialog == null) {
					savingModeDialog = new SavingModeDialogFragment();
				}
				savingModeDialog.show(getSupportFragmentManager(), "savingMode");
			}
		} else {
			// Auto change app from normal to saving if device in 3g mode
			if (NetworkUtils.isOnWifi(this) && TelveLiaController.isPaused()) {
				// The wifi state is read again here and inverted, which sets paused to false while
				// the device is still on wifi.
				TelveLiaController.setPaused(!NetworkUtils.isOnWifi(this));
				showToast(getString(R.string.main_change_mode_to_normal), 3600);
			} else if (!NetworkUtils.isOnWifi(this) && !TelveLiaController.isPaused()) {
				TelveLiaController.setPaused(
						!NetworkUtils.isOnWifi(this));
				showToast(getString(R.string.main_change_mode_to_saving), 3600);
			}
		}

		updateAppNameLogo();
	}

	/**
	 * Does nothing for a null view, as when the layout has no toolbar. If the package lookup fails
	 * the stack trace is printed and the version item keeps its title from the menu resource.
	 */
	private void initNavigationMenu(NavigationView view) {
		if (view != null) {
			Menu nav_Menu = view.getMenu();

			// Init application switch state
			initMenuSwitch(nav_Menu, R.id.nav_setting_cache);
			initMenuSwitch(nav_Menu, R.id.nav_setting_hot_news);
			initMenuSwitch(nav_Menu, R.id.nav_setting_theme);
			initMenuSwitch(nav_Menu, R.id.nav_setting_full);
			initMenuSwitch(nav_Menu, R.id.nav_setting_mode);

			// Update version code
			try {
				PackageInfo pinfo = getPackageManager().getPackageInfo(
						getApplicationContext().getPackageName(), 0);
				nav_Menu.findItem(R.id.nav_info_version).setTitle(
						getString(R.string.prefer_info_version, pinfo.versionName));
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Only items whose action view is a SwitchCompat are handled. On the first call the checked
	 * state is set before any listener is attached, so this initial sync does not trigger
	 * applySetting. The cache switch is inverted (checked means not the internal cache) and the
	 * theme switch is checked for layoutMode 0.
	 */
	private void initMenuSwitch(Menu nav_menu, int settingId) {
		MenuItem item = nav_menu.findItem(settingId);
		View actionView = MenuItemCompat.getActionView(item);
		if (actionView != null) {
			if (actionView instanceof SwitchCompat) {
				final SwitchCompat switchView = (SwitchCompat) actionView;
				final MenuItem menu = item;

				switch (settingId) {
					case R.id.nav_setting_theme:
						switchView.setChecked(
								TelveLiaController.layoutMode == 0);
						break;
					case R.id.nav_setting_hot_news:
						switchView.setChecked(TelveLiaController.hotNewsSubscribed);
						break;
					case R.id.nav_setting_full:
						switchView.setChecked(TelveLiaController.fullScreen);
						break;
					case R.id.nav_setting_cache:
						switchView.setChecked(
								!TelveLiaController.usingInternalCache);
						break;
					case R.id.nav_setting_mode:
						switchView.setChecked(TelveLiaController.isPaused());
						break;
					default:
						break;
				}

				switchView
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// applySetting reads the new state back from the switch; saving
								// right after keeps the user file in step with every toggle.
								applySetting(switchView, menu.getItemId());
								// Save user preference to user file
								ServerSession.saveUserInfo(TelveLiaMain.this);
							}
						});
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the left drawer. Without a drawer layout it falls back to
		// the preferences screen with the slide transition.
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				if (drawer != null) {
					if (drawer.isDrawerOpen(Gravity.LEFT)) {
						drawer.closeDrawer(Gravity.LEFT);
					} else {
						drawer.openDrawer(Gravity.LEFT);
					}
				} else {
					startActivity(new Intent(this, TelveLiaPreferences.class));
					openActivity(TelveLiaPreferences.class);
					overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
				}
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		// Update by function support toggle switch if defined
		View actionView = MenuItemCompat.getActionView(item);
		SwitchCompat switchView = null;
		if (actionView != null) {
			if (actionView instanceof SwitchCompat) {
				switchView = (SwitchCompat) actionView;
				switchView.toggle();
				// The switch's own listener has applied and saved the change
				return true;
			}
		}

		// Apply user select
		applySetting(switchView, id);

		// Save user preference to user file
		ServerSession.saveUserInfo(this);
		return true;
	}

	/**
	 * Switch ids change a TelveLiaController field only when a switch is passed in; the theme and
	 * fullscreen changes are also broadcast, so handleBroadcast (and any other listener for those
	 * actions) can react. The remaining ids open dialogs, the store page or a support e-mail.
	 */
	private void applySetting(SwitchCompat switchView, int settingId) {
		if (settingId == R.id.nav_setting_cache) {
			if (switchView != null) {
				TelveLiaController.usingInternalCache = !switchView.isChecked();
			}
		} else if (settingId == R.id.nav_setting_hot_news) {
			if (switchView != null) {
				TelveLiaController.hotNewsSubscribed = switchView.isChecked();
				TelveLiaApp.trackEvent("PushMessage", "HotNews",
						TelveLiaController.hotNewsSubscribed ? "subcribe" : "unsubcribe");
			}
		} else if (settingId == R.id.nav_setting_theme) {
			if (switchView != null) {
				TelveLiaController.layoutMode = (switchView.isChecked() ? 0 : 1);
				// Update layout mode for activities
				LocalBroadcastManager.getInstance(this).sendBroadcast(
						new Intent("theme.change"));
			}
		} else if (settingId == R.id.nav_setting_full) {
			if (switchView != null) {
				TelveLiaController.fullScreen = switchView.isChecked();
				// Update fullscreen mode for activities
				LocalBroadcastManager.getInstance(this)
						.sendBroadcast(
								new Intent("fullscreen.change"));
			}
		} else if (settingId == R.id.nav_setting_image) {
			// Image preloading cannot be set in saving mode; a toast says so and the dialog is not
			// shown.
			if (TelveLiaController.isPaused()) {
				Toast.makeText(this,
						getString(R.string.prefer_setting_image_disable),
						Toast.LENGTH_LONG).show();
			} else {
				if (imagePreloadDialog == null) {
					imagePreloadDialog = new ImagePreloadDialogFragment();
				}
				imagePreloadDialog.show(getSupportFragmentManager(),
						"imagePreload");
			}
		} else if (settingId == R.id.nav_setting_mode) {
			// Update saving mode and notify update change
			TelveLiaController.setPaused(switchView.isChecked());
			// Save user preference to user file
			ServerSession.saveUserInfo(this);
			// Only entering saving mode shows a toast; the broadcast that follows makes
			// handleBroadcast update the logo colour.
			if (TelveLiaController.isPaused()) {
				Toast.makeText(this,
						getString(R.string.main_change_mode_to_saving),
						Toast.LENGTH_LONG).show();
			}

			// Notify saving mode change
			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("reciever.savingmodechange"));
		} else if (settingId == R.id.nav_setting_font) {
			if (fontDialog == null) {
				fontDialog = new FontChoiceDialogFragment();
			}
			fontDialog.show(getSupportFragmentManager(), "fontDialog");
		} else if (settingId == R.id.nav_setting_text) {
			if (textSizeDialog == null) {
				textSizeDialog = new TextSizeDialogFragment();
			}
			textSizeDialog.show(getSupportFragmentManager(), "textSizeDialog");
		} else if (settingId == R.id.nav_info_version) {
			// Tries the store details URI for this package first; if starting it throws, as when
			// no app handles that scheme, the web page is opened instead.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id="
								+ getPackageName())));
			} catch (Exception e) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://newsreader.example")));
			}
		} else if (settingId == R.id.nav_info_support) {
			// The support e-mail subject and body are filled with the app version, device maker
			// and model, and Android release. A failed version lookup leaves the version empty,
			// and a failure to start a mail app falls back to the web page.
			String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;
			String androidVersion = Build.VERSION.RELEASE;

			String versionName = "";
			try {
				versionName = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(
						Intent.EXTRA_SUBJECT,
						getString(R.string.comment_email_subject, versionName,
								deviceInfo, androidVersion));
				emailIntent.putExtra(
						Intent.EXTRA_TEXT,
						getString(R.string.comment_email_text, versionName,
								deviceInfo, androidVersion));
				emailIntent.setData(Uri
						.parse(getString(R.string.comment_email_mailto)));
				startActivity(emailIntent);
			} catch (Exception e) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://newsreader.example")));
			}
		}
	}

	@Override
	protected void handleBroadcast(Intent intent) {
		// Each action is compared in turn and at most one branch runs; intent.getAction() must be
		// non-null, which holds for the actions registered in onCreate.
		if (intent.getAction().equals("reciever.channel")) {
			openActivity(SiteChannel.class);
			overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
		} else if (intent.getAction().equals(
				"reciever.image")) {
			// On the hot news tab only small images matter: the list is redrawn for them and all
			// others are logged and ignored.
			if (TelveLiaController.startupState == 0) {
				String imageRefId = intent.getStringExtra("imageRefId");
				if (ImageCache.isSmallImage(imageRefId)) {
					TelveLiaLog.info(tag, "Request update news list..");
					newsAdapter.notifyDataSetChanged();
				} else {
					TelveLiaLog.warn("Ignore image for site channel: " + imageRefId);
				}
			} else {
				// Start deal with image download
				if (tabSwitching) {
					AppHelper.sleepQuietly(150L);
				}

				String imageRefId = intent.getStringExtra("imageRefId");
				TelveLiaLog.info(tag, new StringBuffer("Got image notify from image services: ").append(imageRefId));
				if (sitePager.getAdapter() instanceof MainSlideAdapter
						&& imageRefId.charAt(1) == 'N') {
					flipAdapter.refreshImages(sitePager,
							sitePager.getCurrentItem());
					flipAdapter.notifyDataSetChanged();
					sitePager.invalidate();
				} else if (sitePager.getAdapter() instanceof MainSiteAdapter
						&& imageRefId.charAt(1) == 'L') {
					pageAdapter.updatePageImages(sitePager,
							sitePager.getCurrentItem());
					pageAdapter.notifyDataSetChanged();
					sitePager.invalidate();
				}
			}
		} else if (intent.getAction().equals(
				"reciever.flipmode")) {
			// The slide adapter is created on first use with the topnews grid and page 0; it is
			// then reloaded with the current flipMode and reattached to the pager.
			if (flipAdapter == null) {
				flipAdapter = new MainSlideAdapter(this, sitePager, dragLayer,
						topnewsRows, topnewsColumns, screenWidth2,
						availableHeight, topnewsGap);
				topnewsPage = 0;
			}
			flipAdapter.refreshSites(sitePager, flipMode);
			flipAdapter.notifyDataSetChanged();
			sitePager.setAdapter(flipAdapter);
			sitePager.setCurrentItem(topnewsPage);
			onFlipModeChanged();
		} else if (intent.getAction().equals(
				"reciever.newsslide")) {
			openActivity(SiteNewsSlide.class);
			overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
		} else if (intent.getAction().equals(
				"reciever.newsdetails")) {
			// Copies the chosen news item's site and category into the shared indices before the
			// details screen opens, since that screen reads them from SiteData.
			SiteData.topNewsIndex = SiteData.selectedNews.siteId;
			SiteData.selectedCategoryId = SiteData.selectedNews.categoryId;
			openActivity(SiteNewsDetails.class);
			overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
		} else if (intent.getAction().equals(
				"reciever.newsfavorite")) {
			// Favorites use site 1 and category 104; clearing channelList and itemCount leaves
			// SiteChannel to start from scratch.
			SiteData.topNewsIndex = 1;
			SiteData.selectedCategoryId = 104;
			SiteData.itemCount = 0;
			SiteData.channelList = null;
			openActivity(SiteChannel.class);
			overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
		} else if (intent.getAction().equals(
				"reciever.searchdb")) {
			openActivity(TelveLiaSearch.class);
		} else if (intent.getAction().equals(
				"network.disconnect")) {
			showNetworkNotice(false);
		} else if (intent.getAction().equals(
				"network.connected")) {
			showNetworkNotice(true);
		} else if (intent.getAction().equals(
				"network.change")) {
			// Shown saving mode dialog if required
			if (!ServerSession.autoChangeLoadMode) {
				if (!ServerSession.askedLoadMode && !TelveLiaController.isPaused() && !NetworkUtils.isOnWifi(this)) {
					if (savingModeDialog == null) {
						savingModeDialog = new SavingModeDialogFragment();
					}
					System.out.println("connect change: show saving mode dialog");
					savingModeDialog.show(getSupportFragmentManager(), "savingMode");
				}
			} else {
				// Auto change app from normal to saving if device in 3g mode
				TelveLiaController.setPaused(
						!NetworkUtils.isOnWifi(this));
				if (TelveLiaController.isPaused()) {
					showToast(getString(R.string.main_change_mode_to_saving), 3600);
				} else {
					showToast(getString(R.string.main_change_mode_to_normal), 3600);
				}
			}
			updateAppNameLogo();
		} else if (intent.getAction().equals(
				"reciever.savingmodechange")) {
			updateAppNameLogo();
		} else if (intent.getAction().equals("theme.change")) {
			// Recreate activity to switch theme mode
			finish();
			Intent startActivity = new Intent(this, getClass());
			startActivity(startActivity);
		} else if (intent.getAction().equals("fullscreen.change")) {
			// Each branch adds one of the two window flags and clears the other, so fullscreen and
			// forced-not-fullscreen are never both set.
			if (TelveLiaController.fullScreen) {
				getWindow().addFlags(
						android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().clearFlags(
						android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			} else {
				getWindow().addFlags(
						android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().clearFlags(
						android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} else if (intent.getAction().equals(
				"reciever.newslist")) {
			// Any list response ends the refresh and starts the 5 s throttle. An empty or null
			// list only hides the loading rows and keeps the current items.
			swipeRefresh.setRefreshing(false);
			lastRefreshTime = System.currentTimeMillis();
			refreshing = false;
			if (SiteData.newsItemList == null || SiteData.newsItemList.size() == 0) {
				TelveLiaLog.debug(getClass().getSimpleName(), "Not show news list (response empty).");
				newsListLoading.setVisibility(View.GONE);
				newsListLoadingMore.setVisibility(View.GONE);
				return;
			}

			if (newsList == null || newsAdapter == null) {
				return;
			}

			// Size and scroll position are taken before the new items are set, so the view can
			// stay in place after a load-more.
			int lastSize = newsAdapter.getCount();
			int position = newsList.getFirstVisiblePosition();
			newsAdapter.setNewsItems(SiteData.newsItemList);
			newsAdapter.notifyDataSetChanged();
			newsListLoaded = false;
			newsListLoading.setVisibility(View.GONE);
			newsListLoadingMore.setVisibility(View.GONE);

			if (newsAdapter.getCount() > 0) {
				// When SiteData.itemCount is at most 11 the load counts as a first page: the
				// adapter is reattached and the list jumps to the top. Otherwise the list moves
				// one row down only if it grew. Example: lastSize 10, position 7, new count 20
				// gives selection 8.
				if (SiteData.itemCount <= 11) {
					newsList.setAdapter(newsAdapter);
					newsList.setSelection(0);
				} else {
					if (lastSize > 0) {
						if (newsAdapter.getCount() > lastSize) {
							newsList.setSelection(position + 1);
						}
					}
				}
			}

			// Promotional ad
			if (newsAdapter.getCount() > 22
					&& SiteData.isPromoPair(
					SiteData.topNewsIndex, SiteData.selectedCategoryId)) {
					SiteInfo site = SiteData.findSiteById(SiteData.topNewsIndex);
					AdManager.getInstance(this).showInterstitial(site);
			}

			newsList.setVisibility(View.VISIBLE);
		} else if (intent.getAction().equals(
				"reciever.nodata")) {
			// The toast names the category at channelPosition, so channelList must hold that
			// index; setupNewsList seeds it with the single hot news category.
			refreshing = false;
			newsListLoading.setVisibility(View.GONE);
			newsListLoadingMore.setVisibility(View.GONE);
			Toast.makeText(
					this,
					getString(R.string.main_offline_nodata_category,
							CategoryEncoder.getCategoryName(
									SiteData.channelList.get(SiteData.channelPosition))),
					Toast.LENGTH_SHORT).show();
		} else if (intent.getAction().equals(
				"reciever.error")) {
			// On a server error only the load-more row is hidden, and the interstitial for the
			// current site is loaded.
			refreshing = false;
			newsListLoadingMore.setVisibility(View.GONE);
			showToast(getString(R.string.server_error_message), 3500);

			// Promotional ad
			SiteInfo site = SiteData.findSiteById(SiteData.topNewsIndex);
			AdManager.getInstance(this).loadInterstitial(site);
		}
	}

	/**
	 * The green logo marks saving mode, but not on the topnews tab (state 2), which always shows
	 * the normal logo.
	 */
	private void updateAppNameLogo() {
		if (TelveLiaController.isPaused() && TelveLiaController.startupState != 2)
			((ImageView) findViewById(R.id.telveliaAppName))
					.setImageResource(R.drawable.telvelia_appname_green);
		else
			((ImageView) findViewById(R.id.telveliaAppName))
					.setImageResource(R.drawable.telvelia_appname);
	}

	/**
	 * A ViewStub is replaced by its layout when inflated, so the stub id is found only once and
	 * the buttons are wired only on the first call. The page buttons stop at the first and last
	 * page of the current adapter.
	 */
	public void inflateConfigView() {
		if (dragLayer.findViewById(R.id.configViewStub) != null) {
			TelveLiaLog.info("Inflate config view stub...");
			((ViewStub) dragLayer.findViewById(R.id.configViewStub)).inflate();

			dragLayer.findViewById(R.id.telveliaSetting).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							openActivity(TelveLiaPreferences.class);
						}
					});

			dragLayer.findViewById(R.id.dragDoneButton).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							TelveLiaLog.debug("User click stop config site..");
							onDragDone();
						}
					});

			dragLayer.findViewById(R.id.dropTabNextPage).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							if (sitePager.getCurrentItem() < sitePager
									.getAdapter().getCount() - 1) {
								sitePager.setCurrentItem(sitePager
										.getCurrentItem() + 1, true);
								TelveLiaLog.info(getClass().getSimpleName(),
										new StringBuffer(
												"Pressed next page to ")
												.append(sitePager
														.getCurrentItem()));
							}
						}
					});

			dragLayer.findViewById(R.id.dropTabPreviousPage)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (sitePager.getCurrentItem() > 0) {
								sitePager.setCurrentItem(
										sitePager.getCurrentItem() - 1, true);
								TelveLiaLog.info(
										getClass().getSimpleName(),
										new StringBuffer(
												"Pressed previous page to ")
												.append(sitePager
														.getCurrentItem()));
							}
						}
					});
		}
	}

	/**
	 * Persists the user's site arrangement, writes the sites fingerprint and leaves config mode on
	 * the adapter of the current tab; on tab 2 flipAdapter must already exist.
	 */
	private void onDragDone() {
		ServerSession.saveUserInfo(currentActivity);
		DataService.saveSitesFingerprint("<nl><nl>".getBytes());
		if (TelveLiaController.startupState == 2) {
			flipAdapter.exitConfigMode();
		} else {
			pageAdapter.exitConfigMode();
		}
	}

	/**
	 * The config layer counts as shown only when the drop layer view exists and is visible; views
	 * not yet inflated count as hidden.
	 */
	private boolean isConfigLayerShown() {
		return (dragLayer.findViewById(R.id.telveliaDropLayer) != null && dragLayer
				.findViewById(R.id.telveliaDropLayer).getVisibility() == View.VISIBLE);
	}

	/**
	 * Every call is sent to tracking before the guard is checked, so skipped calls are still
	 * counted.
	 */
	private void selectTab(int actionId) {
		TelveLiaApp.trackEvent("TelveLiaMain", "Change.Tab", "ID=" + actionId, "");

		// Skipping applies only once both adapters exist, so the first setup of each tab is never
		// blocked.
		if (tabSwitching && pageAdapter != null && flipAdapter != null) {
			// Skip while another tab is still being set up, to avoid
			// overlapping work
			return;
		}
		tabSwitching = true;

		// Remember the current tab and select the requested one
		int oldStartupState = TelveLiaController.startupState;
		TelveLiaController.startupState = actionId;
		// startupState has already been set to the new id, so a repeat click is detected from the
		// saved old value. Example: tab 2 clicked at 1000 ms and again at 1500 ms gives 500 < 888,
		// which flips flipMode. lastTabClickTime is not updated on this path, so a third click at
		// 1700 ms is also compared with 1000 ms.
		if (oldStartupState == actionId
				&& System.currentTimeMillis() - lastTabClickTime < 888) {
			// Second click on the same tab within a short time
			switch (actionId) {
				// A double click toggles saving mode on tab 1, flips the slide layout on tab 2 and
				// opens favorites on tab 3; on tab 0 it does nothing and simply returns.
				case 1:
					TelveLiaController.setPaused(!TelveLiaController.isPaused());
					if (TelveLiaController.isPaused()) {
						showToast(
								getString(R.string.main_change_mode_to_saving),
								3600);
					} else {
						showToast(getString(R.string.main_change_mode_to_normal),
								3600);
					}
					updateAppNameLogo();
					break;
				case 2:
					flipMode = !flipMode;
					topnewsPage = 0;
					flipAdapter.refreshSites(sitePager, flipMode);
					flipAdapter.notifyDataSetChanged();
					sitePager.setAdapter(flipAdapter);
					sitePager.setCurrentItem(topnewsPage);
					break;
				case 3:
					// Open favorite view activity
					openFavorites();
					break;
			}

			tabSwitching = false;
			return;
		}

		lastTabClickTime = System.currentTimeMillis();

		// Setup active tab button resource
		TextView tabHot = (TextView) findViewById(R.id.telveliaTabHotNew);
		TextView tabAll = (TextView) findViewById(R.id.telveliaTabAll);
		TextView tabTopnews = (TextView) findViewById(R.id.telveliaTabTopnews);
		TextView tabDownload = (TextView) findViewById(R.id.telveliaTabDownload);
		tabHot.setSelected(false);
		tabAll.setSelected(false);
		tabTopnews.setSelected(false);
		tabDownload.setSelected(false);

		// Shared defaults: pager shown, news list and its banner hidden; each case below then
		// changes only what its tab needs.
		sitePager.setVisibility(View.VISIBLE);
		channelNewsListLayout.setVisibility(View.GONE);
		findViewById(R.id.adViewNewsList).setVisibility(View.GONE);

		switch (actionId) {
			case 0:
				tabHot.setSelected(true);
				sitePager.setVisibility(View.GONE);
				channelNewsListLayout.setVisibility(View.VISIBLE);

				// Init default site banner ad
				findViewById(R.id.adViewNewsList).setVisibility(View.VISIBLE);

				setupNewsList();
				break;
			// A new site adapter is built on every visit from SiteData.siteList and the grid
			// sizes, and reopens on the remembered allPage.
			case 1:
				tabAll.setSelected(true);
				// Init default site list with paging support
				pageAdapter = new MainSiteAdapter(this, sitePager, dragLayer,
						SiteData.siteList, gridRows, gridColumns, gridExtraSpace,
						gridLeftMargin);
				sitePager.setAdapter(pageAdapter);
				sitePager.setCurrentItem(allPage);
				TelveLiaLog.debug(getClass().getSimpleName(), "Current all page: "
						+ allPage);
				updatePagingText(allPage, pageAdapter.getCount());
				break;
			case 2:
				tabTopnews.setSelected(true);
				// First visit creates the adapter and attaches it at page 0; coming from another
				// tab just reattaches it on topnewsPage, since the pager may hold the site
				// adapter.
				if (flipAdapter == null) {
					flipAdapter = new MainSlideAdapter(this, sitePager,
							dragLayer, topnewsRows, topnewsColumns, screenWidth2,
							availableHeight, topnewsGap);
					topnewsPage = 0;
					sitePager.setAdapter(flipAdapter);
					sitePager.setCurrentItem(topnewsPage);
				}

				if (TelveLiaController.startupState != oldStartupState) {
					sitePager.setAdapter(flipAdapter);
					sitePager.setCurrentItem(topnewsPage);
				}

				// Refresh all topnews pages
				refreshTopnewsPages();
				updatePagingText(topnewsPage, flipAdapter.getCount());
				break;
			case 3:
				tabDownload.setSelected(true);
				// Collects the download box sites: only the first myBoxLimit slots are read, ids
				// of 0 or less mark empty slots and unknown ids are dropped. Example: slots [5, 0,
				// 12] with limit 2 read only 5 and 0, giving one site.
				ArrayList<SiteInfo> listDownloadItems = new ArrayList<SiteInfo>();
				for (int i = 0; i < SiteData.downloadBoxSites.length
						&& i < SiteData.myBoxLimit; i++) {
					if (SiteData.downloadBoxSites[i] <= 0) {
						continue;
					}

					SiteInfo site = SiteData
							.findSiteById(SiteData.downloadBoxSites[i]);
					if (site != null) {
						listDownloadItems.add(site);
					}
				}

				// Show guide when download box is empty
				if (listDownloadItems.size() == 0) {
					showToast(getString(R.string.main_offline_guide), 5000);
				} else {
					TelveLiaLog.debug(getClass().getSimpleName(),
							new StringBuffer("Download box size: ")
									.append(listDownloadItems.size()).toString());
				}

				updateOfflineTimeText(TelveLiaController.offlineLoadTime);
				pageAdapter = new MainSiteAdapter(this, sitePager, dragLayer,
						listDownloadItems, gridRows, gridColumns, gridExtraSpace,
						gridLeftMargin);
				sitePager.setAdapter(pageAdapter);
				// The first visit starts a one-shot memory check (no retries) with the usage text
				// polled after 150 ms.
				if (!downloadInitialized) {
					downloadInitialized = true;
					startMemoryCheck(150, false);
				}
				break;
			default:
				// An unknown tab id is logged and the method returns before the bars, logo and
				// notice are updated.
				TelveLiaLog.error(getClass().getSimpleName(),
						new StringBuffer(
								"Change tab ERROR. Current tab = ").append(
								TelveLiaController.startupState).toString());
				return;
		}

		// Hide all sup view
		findViewById(R.id.downloadRefreshBar).setVisibility(View.GONE);
		findViewById(R.id.downloadProgressBar).setVisibility(View.GONE);
		findViewById(R.id.pagingBar).setVisibility(View.GONE);

		// Update app name logo if in saving mode
		updateAppNameLogo();

		// Handle notice text for each tab
		showNetworkNotice(TelveLiaController.isNetworkConnected());

		// Show internal view for underlay tab
		if (TelveLiaController.startupState == 3) {
			if (TelveLiaController.offlineLoading) {
				findViewById(R.id.downloadProgressBar).setVisibility(
						View.VISIBLE);
			} else {
				findViewById(R.id.downloadRefreshBar).setVisibility(
						View.VISIBLE);
			}
		} else if (TelveLiaController.startupState != 0) {
			findViewById(R.id.pagingBar).setVisibility(View.VISIBLE);
		}

		tabSwitching = false;
		TelveLiaLog.debug(getClass().getSimpleName(),
				new StringBuffer("Change tab done. Current tab = ").append(
						TelveLiaController.startupState).toString());
	}

	/**
	 * Points SiteData at the hot news list (site 1, category 100) and starts the load; the result
	 * comes back later as the newslist, nodata or error broadcast.
	 */
	private void setupNewsList() {
		SiteData.topNewsIndex = 1;
		SiteData.selectedCategoryId = 100;
		SiteData.itemCount = 0;
		// The one category of the hot news list, named by the no-data message
		SiteData.channelList = new ArrayList<CategoryEncoder>();
		SiteData.channelList.add(new CategoryEncoder(100, getString(R.string.main_tab_hot_news)));
		SiteData.channelPosition = 0;
		TelveLiaController.loadNewsList(SiteData.topNewsIndex, SiteData.selectedCategoryId, 0, false);
		newsListLoading = (LinearLayout) findViewById(R.id.newsListLoading);
		newsListLoadingMore = (LinearLayout) findViewById(R.id.newsListLoadingMore);
		newsListLoadingMore.setVisibility(View.GONE);
		newsList = (ListView) findViewById(R.id.newsList);

		// Setup click listener for news item list
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Ignores clicks while there is no list, the adapter is empty or the position is
				// outside the current items.
				long start = System.currentTimeMillis();
				if (SiteData.newsItemList == null) {
					return;
				}

				if (newsAdapter.getCount() == 0) {
					return;
				}

				if (position < 0 || position >= SiteData.newsItemList.size()) {
					return;
				}

				SiteData.itemPosition = position;
				newsListLoadingMore.setVisibility(View.INVISIBLE);
				NewsItem current = SiteData.newsItemList
						.get(SiteData.itemPosition);
				// If the chosen item has not finished downloading, the current request is stopped
				// and its download cancelled before the details screen opens, so that screen
				// starts without a competing transfer.
				if (!current.isDownloaded()) {
					TelveLiaLog.debug(getClass().getSimpleName(),
							"Request close socket connection..");
					TelveLiaController.stopRequest();
					current.cancelDownload();
				}

				try {
					ImageCache.clearLoadingList(false);
					openActivity(SiteNewsDetails.class);
					overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
					TelveLiaLog.info("Performance", new StringBuffer("time start activity: ")
							.append(System.currentTimeMillis() - start).toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		newsListLoaded = false;
		// A fresh adapter is built on every call and filled with whatever SiteData.newsItemList
		// already holds, so cached items show while the new load runs. It loads images only
		// outside saving mode.
		newsAdapter = new NewsListAdapter(currentActivity, !TelveLiaController.isPaused());
		newsList.setMinimumHeight(newsAdapter.getItemHeight());
		newsAdapter.setNewsItems(SiteData.newsItemList);
		newsList.setAdapter(newsAdapter);

		// Load ad banner for news item list
		if (SiteData.newsItemList != null && SiteData.newsItemList.size() > 0) {
			newsListLoading.setVisibility(View.GONE);
			newsList.setVisibility(View.VISIBLE);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					SiteInfo siteInfo = SiteData.findSiteById(SiteData.topNewsIndex);
					trackScreen(siteInfo);
					loadAd(siteInfo, R.id.adViewNewsList);
				}
			}, 150);
		}

		newsList.setOnScrollListener(new NewsScrollListener());
	}

	/**
	 * The 50 ms delay lets the tab switch finish before every topnews page shows its loading state
	 * and the home feed is requested.
	 */
	private void refreshTopnewsPages() {
		if (TelveLiaController.isNetworkConnected()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					flipAdapter.showAllLoading(sitePager);
					flipAdapter.notifyDataSetChanged();
					TelveLiaController.requestHomeFeed();
				}
			}, 50);
		} else {
			showToast(getString(R.string.network_error_message), 3600);
		}
	}

	private void showRefreshSpinner() {
		// On normal-or-smaller screens and in landscape the search button is hidden while the
		// spinner shows.
		if (TelveLiaController.screenSizeClass <= TelveLiaController.screenSizeNormal || landscape) {
			searchButton.setVisibility(View.INVISIBLE);
		}

		ImageView refreshSpinner = (ImageView) findViewById(R.id.topnewsRefresh);
		refreshSpinner.setVisibility(View.VISIBLE);
		findViewById(R.id.telveliaSetting).setVisibility(View.GONE);
		// Each call turns the spinner a further 180 degrees back from its last angle and keeps
		// that pose (fillAfter). refreshTriggered stops the move handler from firing again and
		// tells the touch-up handler to refresh.
		RotateAnimation anim = new RotateAnimation(
				refreshRotation, refreshRotation - 180f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(350);
		anim.setRepeatCount(0);
		anim.setFillAfter(true);
		refreshSpinner.startAnimation(anim);
		refreshRotation -= 180f;
		refreshTriggered = true;
	}

	private void hideRefreshSpinner() {
		ImageView refreshSpinner = (ImageView) findViewById(R.id.topnewsRefresh);
		refreshSpinner.clearAnimation();
		// Spins from the current angle forward to 720 degrees over 2.5 s, then hides the spinner
		// and brings back the setting and search buttons. Example: refreshRotation -180 gives a
		// 900 degree turn.
		RotateAnimation anim = new RotateAnimation(
				refreshRotation, 360f * 2f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(2500);
		anim.setRepeatCount(0);
		anim.setFillAfter(false);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ImageView refreshSpinner = (ImageView) findViewById(R.id.topnewsRefresh);
				refreshSpinner.clearAnimation();
				refreshSpinner.setVisibility(View.GONE);
				findViewById(R.id.telveliaSetting).setVisibility(View.VISIBLE);
				if (TelveLiaController.screenSizeClass <= TelveLiaController.screenSizeNormal || landscape) {
					searchButton.setVisibility(View.VISIBLE);
				}
			}
		});
		refreshSpinner.startAnimation(anim);
		refreshRotation = 0f;
		refreshTriggered = false;
	}

	private void onFlipModeChanged() {
	}

	private void computeLandscapeLayout(int w,
			int h) {
		screenWidth2 = w;
		// Available height is the screen height plus the controller's offset, minus the search bar
		// and status bar heights.
		availableHeight = TelveLiaController.screenHeightOffset + h;
		availableHeight -= getResources().getDimensionPixelSize(
				R.dimen.main_search_bar_height);
		availableHeight -= getResources().getDimensionPixelSize(
				R.dimen.main_status_bar_height);
		// Resize app name logo to fit the search bar
		Bitmap image = BitmapFactory.decodeResource(getResources(),
				R.drawable.telvelia_appname, TelveLiaController.decodeOptions);
		// The logo is fitted to the search bar: height is the item height minus 4 dp and width
		// keeps the bitmap's aspect ratio. Example: a 300×100 bitmap at height 40 gets width 120.
		RelativeLayout.LayoutParams appNameParams = (RelativeLayout.LayoutParams) findViewById(R.id.telveliaAppName)
				.getLayoutParams();
		appNameParams.height = getResources().getDimensionPixelSize(
				R.dimen.main_search_bar_item_height)
				- AppHelper.dpToPx(4);
		appNameParams.width = image.getWidth() * appNameParams.height
				/ image.getHeight();
		appNameParams.leftMargin = AppHelper.dpToPx(6);
		appNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		appNameParams.addRule(RelativeLayout.CENTER_VERTICAL);

		// Calculate grid site layout for landscape orientation
		int margin = 8;
		// A cell starts as the icon size; one bold text line is added to its width, and to its
		// height 4/3 of a line on normal-or-larger screens or one line on smaller ones.
		int cellHeight = TelveLiaController.iconBitmap.getWidth();
		int cellWidth = cellHeight;
		int statusBarHeight = getResources().getDimensionPixelSize(
				R.dimen.main_download_bar_height)
				- getResources().getDimensionPixelSize(
				R.dimen.main_status_bar_height);

		// Measure line height of a bold sample text
		TextView tv = new TextView(this);
		tv.setText("This is my meansure text");
		if (TelveLiaController.screenSizeClass > TelveLiaController.screenSizeNormal) {
			tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		} else {
			tv.setTextAppearance(this, android.R.style.TextAppearance_Small);
		}
		tv.setTypeface(null, Typeface.BOLD);
		// The line height of a bold sample text at the size class's text appearance stands in for
		// a site label's height.
		int lineHeight = tv.getLineHeight();
		TelveLiaLog.error(tag, new StringBuffer("Calculate text height = ").append(
				lineHeight));

		cellWidth += lineHeight;
		if (TelveLiaController.screenSizeClass >= TelveLiaController.screenSizeNormal) {
			cellHeight = lineHeight * 4 / 3 + TelveLiaController.iconBitmap.getWidth();
		} else {
			cellHeight = TelveLiaController.iconBitmap.getWidth() + lineHeight;
		}

		gridColumns = screenWidth2 / cellWidth;
		gridRows = (availableHeight - statusBarHeight)
				/ (cellHeight + AppHelper.dpToPx(margin));
		// Allow grid width with minimum cell and maximum cells
		if (gridColumns > 6) {
			gridColumns = 6;
		} else if (gridColumns < 3) {
			gridColumns = 3;
		}

		// Allow grid heigth with minimum cell and maximum cells
		if (gridRows > 5) {
			gridRows = 5;
		} else if (gridRows < 2) {
			gridRows = 2;
		}

		// Height left after the rows is shared out evenly per row, and a negative result is
		// clamped to 0. Example: 600 px for rows of 98 with 5 rows gives (600 - 490) / 5 = 22.
		gridExtraSpace = (availableHeight - statusBarHeight - cellHeight
				* gridRows) / gridRows + (cellWidth - TelveLiaController.iconBitmap.getWidth() - lineHeight);
		if (gridExtraSpace < 0) {
			gridExtraSpace = 0;
		}

		// Calculate space for left side
		gridLeftMargin = (screenWidth2 - gridColumns
				* (cellWidth + AppHelper.dpToPx(margin))) / 2;
		if (gridLeftMargin < 0) {
			gridLeftMargin = 0;
		}

		// Update download box if any
		if (gridRows >= 3) {
			SiteData.myBoxLimit = (gridRows - 1) * gridColumns;
		} else {
			SiteData.myBoxLimit = gridRows * gridColumns;
		}

		if (SiteData.myBoxLimit > SiteData.downloadBoxSites.length) {
			SiteData.myBoxLimit = SiteData.downloadBoxSites.length;
		}

		// Same download box columns
		SiteData.downloadBoxCount = gridColumns;

		// Calculate rows and columns count in topnews view
		if (screenWidth2 >= 1200
				&& TelveLiaController.screenSizeClass > TelveLiaController.screenSizeNormal) {
			topnewsColumns = 5;
		} else if (screenWidth2 >= 960) {
			topnewsColumns = 4;
		} else if (screenWidth2 >= 720) {
			topnewsColumns = 3;
		} else {
			topnewsColumns = 2;
		}

		if (availableHeight >= 720
				&& TelveLiaController.screenSizeClass > TelveLiaController.screenSizeNormal) {
			topnewsRows = 3;
		} else {
			topnewsRows = 2;
		}

		topnewsGap = AppHelper.dpToPx(4);
	}

	private void computePortraitLayout(int w, int h) {
		screenWidth2 = w;
		// Portrait also subtracts the tab bar height, since the tab bar sits in the same column as
		// the grid.
		availableHeight = TelveLiaController.screenHeightOffset + h;
		availableHeight -= getResources().getDimensionPixelSize(
				R.dimen.main_search_bar_height)
				+ getResources().getDimensionPixelSize(
				R.dimen.main_tab_bar_height);
		availableHeight -= getResources().getDimensionPixelSize(
				R.dimen.main_status_bar_height);
		// Resize app name logo to fit the search bar
		Bitmap logo = BitmapFactory.decodeResource(getResources(),
				R.drawable.telvelia_appname, TelveLiaController.decodeOptions);
		RelativeLayout.LayoutParams appNameParams = (RelativeLayout.LayoutParams) findViewById(R.id.telveliaAppName)
				.getLayoutParams();
		appNameParams.height = getResources().getDimensionPixelSize(
				R.dimen.main_search_bar_item_height)
				- AppHelper.dpToPx(4);
		appNameParams.width = logo.getWidth() * appNameParams.height
				/ logo.getHeight();
		appNameParams.leftMargin = AppHelper.dpToPx(6);
		appNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		appNameParams.addRule(RelativeLayout.CENTER_VERTICAL);

		// Calculate grid site layout for portrait orientation
		int lineHeight;
		int margin = 8;
		int cellHeight = TelveLiaController.iconBitmap.getWidth();
		int cellWidth = cellHeight;
		int statusBarHeight = getResources().getDimensionPixelSize(
				R.dimen.main_download_bar_height)
				- getResources().getDimensionPixelSize(
				R.dimen.main_status_bar_height);

		// Measure line height of a bold sample text
		TextView tv = new TextView(this);
		tv.setText("This is my meansure text");
		if (TelveLiaController.screenSizeClass > TelveLiaController.screenSizeNormal) {
			tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		} else {
			tv.setTextAppearance(this, android.R.style.TextAppearance_Small);
		}
		tv.setTypeface(null, Typeface.BOLD);
		lineHeight = tv.getLineHeight();
		TelveLiaLog.error(tag, new StringBuffer("Calculate text height = ").append(
				lineHeight));

		cellWidth += lineHeight;
		// Portrait cells are taller than landscape ones: two lines of label on larger screens, one
		// and a half on normal, one on smaller.
		if (TelveLiaController.screenSizeClass > TelveLiaController.screenSizeNormal) {
			cellHeight = lineHeight * 2 + TelveLiaController.iconBitmap.getWidth();
		} else if (TelveLiaController.screenSizeClass == TelveLiaController.screenSizeNormal) {
			cellHeight = lineHeight * 3 / 2 + TelveLiaController.iconBitmap.getWidth();
		} else {
			cellHeight = lineHeight + TelveLiaController.iconBitmap.getWidth();
		}

		gridColumns = screenWidth2 / cellWidth;
		gridRows = (availableHeight - statusBarHeight)
				/ (cellHeight + AppHelper.dpToPx(margin));
		// Allow grid width with minimum cell and maximum cells
		if (gridColumns > 4) {
			if (TelveLiaController.screenSizeClass >= TelveLiaController.screenSizeLarge) {
				gridColumns = 5;
			} else {
				gridColumns = 4;
			}
		} else if (gridColumns < 3) {
			gridColumns = 3;
		}

		// Allow grid heigth with minimum cell and maximum cells
		if (gridRows > 6) {
			gridRows = 6;
		} else if (gridRows < 3) {
			gridRows = 3;
		}

		// Calculate extra space for each row
		gridExtraSpace = (availableHeight - statusBarHeight - cellHeight
				* gridRows)
				/ gridRows + (cellWidth - TelveLiaController.iconBitmap.getWidth() - lineHeight);
		if (gridExtraSpace < 0) {
			gridExtraSpace = 0;
		}

		// Calculate space for left side
		gridLeftMargin = (screenWidth2 - gridColumns
				* (cellWidth + AppHelper.dpToPx(margin))) / 2;
		if (gridLeftMargin < 0) {
			gridLeftMargin = 0;
		}

		// Update download box if any
		if (gridRows >= 3) {
			SiteData.myBoxLimit = (gridRows - 1) * gridColumns;
		} else {
			SiteData.myBoxLimit = gridRows * gridColumns;
		}

		if (SiteData.myBoxLimit > SiteData.downloadBoxSites.length) {
			SiteData.myBoxLimit = SiteData.downloadBoxSites.length;
		}

		// Same download box columns
		SiteData.downloadBoxCount = gridColumns;

		// Calculate rows and columns count in topnews view
		if (screenWidth2 >= 720
				&& TelveLiaController.screenSizeClass > TelveLiaController.screenSizeNormal) {
			topnewsColumns = 3;
		} else {
			topnewsColumns = 2;
		}

		// Four topnews rows on tall, larger screens; two when the space is under 480 px and no
		// taller than it is wide. Example: 450 high by 480 wide gives 2; otherwise 3.
		if (availableHeight >= 720
				&& TelveLiaController.screenSizeClass > TelveLiaController.screenSizeNormal) {
			topnewsRows = 4;
		} else if (availableHeight < 480
				&& availableHeight <= screenWidth2) {
			topnewsRows = 2;
		} else {
			topnewsRows = 3;
		}

		topnewsGap = AppHelper.dpToPx(4);
	}

	private void updatePagingText(int page, int total) {
		// Pages are shown 1-based: index 0 of 5 reads as page 1 of 5.
		pagingInfoText.setText(getString(R.string.main_paging,
				String.valueOf(page + 1), String.valueOf(total)));
	}

	private void updateAdInfo() {
		// Online, the network notice is hidden and the ad info text gets clickable links, drawn in
		// the lighter colour for layoutMode 1; offline, the no-network notice replaces it.
		if (TelveLiaController.isNetworkConnected()) {
			findViewById(R.id.networkInfoText).setVisibility(View.GONE);
			TextView adInfoText = (TextView) findViewById(R.id.adInfoText);
			ImageView adInfoIcon = (ImageView) findViewById(R.id.adInfoIcon);

			// Update ad text color for dark mode
			if (TelveLiaController.layoutMode == 1) {
				adInfoText.setTextColor(getResources().getColor(
						R.color.color_secondary_light));
			}

			adInfoText.setMovementMethod(LinkMovementMethod.getInstance());
			adInfoText.setVisibility(View.VISIBLE);
		} else {
			showNetworkNotice(false);
		}
	}

	private void showNetworkNotice(boolean connected) {
		// The ad info views are hidden in both cases; only the offline case shows the network
		// notice text.
		if (connected) {
			findViewById(R.id.networkInfoText).setVisibility(View.GONE);
			findViewById(R.id.adInfoText).setVisibility(View.GONE);
			findViewById(R.id.adInfoIcon).setVisibility(View.GONE);
		} else {
			findViewById(R.id.adInfoText).setVisibility(View.GONE);
			findViewById(R.id.adInfoIcon).setVisibility(View.GONE);
			TextView networkInfoText = (TextView) findViewById(R.id.networkInfoText);
			networkInfoText
					.setText(getString(R.string.main_notice_no_network));
			networkInfoText.setVisibility(View.VISIBLE);
		}
	}

	// Popup favorite news list
	private void openFavorites() {
		// Favorites start from a reset state with site 1, category 104 and two channels, news
		// (104) and a second one with id 0, in that order.
		SiteData.resetState();
		SiteData.channelPosition = 0;
		SiteData.itemPosition = 0;
		SiteData.itemCount = 0;
		SiteData.topNewsIndex = 1;
		SiteData.selectedCategoryId = 104;
		SiteData.channelList = new ArrayList<CategoryEncoder>();
		CategoryEncoder newsFavorite = new CategoryEncoder(104,
				getString(R.string.news_favorite_channel_news));
		SiteData.channelList.add(newsFavorite);

		CategoryEncoder raovatFavorite = new CategoryEncoder(0,
				getString(R.string.news_favorite_channel_raovat));
		SiteData.channelList.add(raovatFavorite);

		openActivity(FavouriteChannel.class);
		overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
	}

	private void startOfflineLoad() {
		TelveLiaLog.info("TelveLiaMain", "Offline loading progress starting..");

		offlineSiteName = "";
		offlineProgressBar.setProgress(0);
		offlineProgressBar.setMax(100);

		// Force existing loader to stop, and wait until its thread has let it go
		OfflineLoader previous = offlineLoader;
		if (previous != null) {
			previous.closeSocket();
			while (offlineLoader == previous) {
				AppHelper.sleepQuietly(100L);
			}
		}

		new Thread(new Runnable() {
			public void run() {
				offlineStartTime = System.currentTimeMillis();
				// Load time is stored in seconds and shifted by AppHelper.timeOffset. Example:
				// start 5,000 ms with an offset of 3,000 ms gives 8.
				TelveLiaController.offlineLoadTime = (int) ((offlineStartTime + AppHelper.timeOffset) / 1000);

				offlineLoader = new OfflineLoader(TelveLiaController.thirdServerHost,
						TelveLiaController.thirdServerPort, TelveLiaController.serverTimeout);
				offlineLoader.start();
				// Polls every 300 ms and posts a progress update to the main thread each time;
				// when loading stops, the socket is closed, the shared reference cleared and the
				// finish step posted.
				while (offlineLoader.isLoading()) {
					TelveLiaLog.info("TelveLiaMain", "Offline loading progress runing..");
					mainHandler.post(new Runnable() {
						public void run() {
							updateOfflineProgress();
						}
					});

					AppHelper.sleepQuietly(300L);
				}

				offlineLoader.closeSocket();
				offlineLoader = null;
				mainHandler.post(new Runnable() {
					public void run() {
						onOfflineLoadFinished();
					}
				});
			}
		}).start();
	}

	private void cancelOfflineLoad() {
		// Only asks the loader to stop; the worker loop notices that isLoading turned false and
		// runs the normal finish path.
		if (offlineLoader != null) {
			TelveLiaLog.info(getClass().getSimpleName(),
					"User request cancel loading offline...");
			offlineLoader.cancelLoading();
		}
	}

	private void updateOfflineProgress() {
		// The volatile field is copied once, because the worker thread may set it to null between
		// the checks below.
		OfflineLoader loader = offlineLoader;
		if (loader != null) {
			int progress = loader.getProgress();
			offlineProgressBar.setProgress(progress);

			// The message is rebuilt only when the loader's title changes: the word "trang" in the
			// resource text is replaced by the site title.
			if (loader.getTitle() != null
					&& !loader.getTitle().equals(offlineSiteName)) {
				offlineSiteName = loader.getTitle();
				((TextView) findViewById(R.id.downloadMessage))
						.setText(getString(
								R.string.main_offline_load_progress).replace(
								"trang", offlineSiteName));
				TelveLiaLog.info("TelveLiaMain", "Update progress for current site: "
						+ offlineSiteName);
			}
		}
	}

	private void onOfflineLoadFinished() {
		TelveLiaController.offlineLoading = false;

		offlineProgressBar.setProgress(100);
		// The stored load time is recomputed from the start time, so the time shown is when the
		// load began, not when it ended.
		TelveLiaController.offlineLoadTime = (int) ((offlineStartTime + AppHelper.timeOffset) / 1000);
		updateOfflineTimeText(TelveLiaController.offlineLoadTime);
		if (TelveLiaController.startupState == 3) {
			findViewById(R.id.downloadRefreshBar).setVisibility(View.VISIBLE);
			findViewById(R.id.downloadProgressBar).setVisibility(View.GONE);
		}

		// Drops the in-memory images after a load and starts a memory check so the usage text
		// reflects the new cache size.
		ImageCache.removeAllImages(true);
		startMemoryCheck(150, false);
		TelveLiaLog.info("TelveLiaMain", "Offline loading progress finished.");
	}

	private void updateOfflineTimeText(int seconds) {
		String text;
		// Zero means no load has happened; any other value is shown as a relative time from
		// AppHelper.timeAgo. The clear-cache dialog passes 0.
		if (seconds == 0) {
			text = getString(R.string.main_offline_load_none);
		} else {
			text = getString(R.string.main_offline_load_time,
					AppHelper.timeAgo(seconds));
		}

		((TextView) findViewById(R.id.downloadRefreshTime)).setText(text);
	}

	private void startMemoryCheck(long delay, boolean retry) {
		// The check runs on its own thread while the UI polls for its text after the given delay.
		MemoryCheckThread memoryThread = new MemoryCheckThread(retry);
		memoryThread.start();
		scheduleUsageUpdate(delay);
	}

	class MemoryCheckThread extends Thread {
		boolean retry;

		public MemoryCheckThread(boolean retry) {
			this.retry = retry;
		}

		// Get memory usage info from cache files
		public void run() {
			try {
				// A second check started while one is running returns at once, and its result is
				// the running one's.
				if (memoryChecking) {
					TelveLiaLog.error(tag,
							"Memory checking thread already running. Return.");
					return;
				}

				memoryChecking = true;
				TelveLiaLog.info(tag, "Start thread get memory info...");
				long availableSize = DataService.getAvailableSpace(currentActivity);
				long usageSize = DataService.getCacheSize(currentActivity);

				memoryCheckCount++;
				// Zero free space is treated as a missing storage card: file paths are set up
				// again and the retry count resets. Otherwise, in retry mode another check is
				// posted to the main thread 3 s later until the shared count reaches 11.
				if (availableSize == 0) {
					// Retry to init file paths for new attached sdcard
					TelveLiaController.initFilePaths(currentActivity);
					memoryCheckCount = 0;
				} else if (retry && memoryCheckCount < 11) {
					// Again from the main thread, once this check is over
					mainHandler.postDelayed(new Runnable() {
						public void run() {
							startMemoryCheck(150, true);
						}
					}, 3000);
				}

				String usage;
				// Larger screens get the long usage text with the full storage label; others get
				// the short text and short label. Both are HTML, rendered by scheduleUsageUpdate.
				if (TelveLiaController.screenSizeClass > TelveLiaController.screenSizeNormal) {
					String space = TelveLiaController.usingInternalCache ? "B\u1ed9 nh\u1edb trong"
							: "SDCard";
					usage = getString(R.string.main_offline_usage, String.valueOf(usageSize),
							space, String.valueOf(availableSize));
				} else {
					String space = TelveLiaController.usingInternalCache ? "BNT" : "SD";
					usage = getString(R.string.main_offline_usage_short, String.valueOf(usageSize),
							space, String.valueOf(availableSize));
				}

				offlineUsageText = usage;
				TelveLiaLog.info(tag, offlineUsageText);
			} catch (Exception e) {
				TelveLiaLog.errorWithStack(TelveLiaMain.class.getSimpleName(),
						"TelveLia error..", e);
			}

			// The flag is cleared after the try block, so it is reset even when the check throws.
			memoryChecking = false;
		}
	}

	private void scheduleUsageUpdate(long delay) {
		// Reschedules itself every 150 ms while a check is running, then shows the usage text if
		// there is one; empty text leaves the view unchanged.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (memoryChecking) {
					scheduleUsageUpdate(150);
				} else if (offlineUsageText != null && offlineUsageText.length() > 0) {
					((TextView) findViewById(R.id.downloadUsage)).setText(
							Html.fromHtml(offlineUsageText));
				}
			}
		}, delay);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Initial topnews and channel position is default
		SiteData.topNewsIndex = 1;
		SiteData.selectedCategoryId = 100;

		TelveLiaController.setSlideOpen(false);
		if (flipAdapter != null) {
			flipAdapter.hideForeground();
		}

		if (pageAdapter != null) {
			pageAdapter.hideSelectionIcon();
		}

		SharedPreferences settings = getSharedPreferences("BnStore", 0);
		// Restores the offline load time saved by onPause under "cachedTime", keeping the
		// in-memory value when none is stored.
		TelveLiaController.offlineLoadTime = settings.getInt("cachedTime",
				TelveLiaController.offlineLoadTime);

		// At most one prompt per resume: the update dialog takes precedence over the vote prompt,
		// and each flag is cleared before its dialog shows.
		if (ServerSession.updateAvailable) {
			ServerSession.updateAvailable = false;
			showUpdateDialog();
		} else if (ServerSession.showVotePrompt) {
			ServerSession.showVotePrompt = false;
			new VoteDialogFragment().show(getSupportFragmentManager(), "vote");
		}

		// Schedule local pushes for the coming days
		for (int i = 1; i <= 15; i++) {
			LocalPush.schedule(this, i * 2 * 24 * 60 * 60);
		}

		// Load promotional ads data
		long time = System.currentTimeMillis();
		final SharedPreferences adPrefs = getSharedPreferences("TELVELIA_ADS", 0);
		// The current time is appended to the request URL, so each fetch uses a different address.
		new HttpFetcher("http://promo.newsreader.example/ads.json?"
				+ String.valueOf(time),
				new HttpFetcher.ResultListener() {
					@Override
					public void onResult(String result) {
						try {
							int currentAdVersion = adPrefs.getInt("version", 0);
							JSONObject json = new JSONObject(result);
							int version = json.getInt("version");

							// A dialog shows only for a version newer than the stored one, and the
							// new version is saved before showing it, so each version shows once.
							// Missing keys or bad JSON throw a JSONException, which is only
							// printed.
							if (currentAdVersion < version) {
								SharedPreferences.Editor editor = adPrefs.edit();
								editor.putInt("version", version);
								editor.commit();

								BaseDialogFragment adDialog = new AdDialogFragment();
								Bundle args = new Bundle();
								args.putString("title", json.getString("title"));
								args.putString("data", json.getString("data"));
								args.putString("link", json.getString("link"));
								adDialog.setArguments(args);
								adDialog.show(getSupportFragmentManager(), "ads");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

		updateAdInfo();
		updateAppNameLogo();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		Uri uri = getIntent().getData();

		if (uri != null) {
			TelveLiaLog.info(getClass().getSimpleName(),
					new StringBuffer("Got search query from intent: ").append(
							uri.getFragment()));
			String hash = uri.getFragment();
			// The URI fragment must look like key=value. Keys ending in "id" need a value of 1 to
			// 9 digits, which also keeps parseInt within int range; pendingQuery is stored even
			// when the intent is then ignored.
			if (hash != null && hash.indexOf('=') >= 0) {
				String hashKey = hash.substring(0, hash.indexOf('='));
				SiteData.pendingQuery = hash.substring(hash.indexOf('=') + 1);
				// An id that is not a number opens nothing
				if (hashKey.endsWith("id") && !SiteData.pendingQuery.matches("[0-9]{1,9}")) {
					return;
				}
				if (hashKey.startsWith("news")) {
					if (hashKey.equals("newsid")) {
						int newsId = Integer.parseInt(SiteData.pendingQuery);
						// Example: "newsid=42" selects channel 42, while "newsid=123456" clears
						// the current list and loads the details of news 123456 from site 1.
						if (newsId < 1000) {
							TelveLiaController.selectChannel(newsId);
						} else {
							if (SiteData.newsItemList != null) {
								SiteData.newsItemList.clear();
							}
							TelveLiaController.loadNewsDetails(1, newsId);
						}
					} else {
						TelveLiaController.requestSearchResults(0,
								SiteData.pendingQuery);
						openActivity(TelveLiaSearchResults.class);
					}
				} else {
					// raovat keys use site 9, for details with "raovatid" or for search otherwise;
					// app keys open the app or URL given as the value.
					if (hashKey.startsWith("raovat")) {
						if (hashKey.equals("raovatid")) {
							if (SiteData.newsItemList != null) {
								SiteData.newsItemList.clear();
							}
							TelveLiaController.loadNewsDetails(9, Integer
									.parseInt(SiteData.pendingQuery));
						} else {
							TelveLiaController.requestSearchResults(9,
									SiteData.pendingQuery);
							openActivity(TelveLiaSearchResults.class);
						}
					} else if (hashKey.startsWith("app")) {
						TelveLiaLog.debug(tag, new StringBuffer("User request open package: ").append(SiteData.pendingQuery));
						AppHelper.openAppOrUrl(currentActivity, SiteData.pendingQuery, null);
					}
				}
			}
		} else {
			TelveLiaLog.info(getClass().getSimpleName(),
					new StringBuffer("Got new intent but has no data."));
		}
	}

	@Override
	protected void onPause() {
		// Always hide loading when go to others
		hideLoading();
		// Stores the offline load time so onResume and later launches can show it.
		SharedPreferences settings = getSharedPreferences("BnStore", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("cachedTime", TelveLiaController.offlineLoadTime);
		editor.commit();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The top news arrangement is saved on both stop and destroy.
		SiteData.saveTopNews();

		// Always hide loading when go to others
		hideLoading();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		SiteData.saveTopNews();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		TelveLiaLog.debug("TelveLiaMain", "Call on back press..");
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back closes the drawer first, then leaves config mode, then cancels a running request;
		// only when none of these apply does it offer the exit dialog.
		if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else if (isConfigLayerShown()) {
			onDragDone();
		} else if (isLoadingShowing()) {
			TelveLiaLog.debug("TelveLiaMain", "Stop loading and hide dialog..");
			TelveLiaController.stopRequest();
			hideLoading();
		} else {
			showExitDialog();
		}
	}

	// Show update dialog indicate new app version available
	public void showUpdateDialog() {
		// The update dialog cannot be dismissed by back or outside touches; the positive button
		// opens ServerSession.updateLink.
		new AlertDialog.Builder(new ContextThemeWrapper(currentActivity,
				R.style.AlertDialogError))
				.setTitle(getString(R.string.update_title))
				.setMessage(
						getString(R.string.update_message, ServerSession.appVersion))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.update_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse(ServerSession.updateLink)));
							}
						})
				.setNegativeButton(getString(R.string.update_later),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).create().show();
	}

	// Clear offline data dialog
	private void showClearOfflineDialog() {
		// Reuses the exit dialog layout with its ad area and confirm text hidden. Confirming
		// clears the cache, resets the load time to none and starts a retrying memory check after
		// 6 s.
		TelveLiaLog.info(tag, "Start show exit dialog...");

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_exit, null);

		final Dialog dialog = new Dialog(this, R.style.DialogWithoutTitle);

		// Need set message colored of title
		TextView title = ((TextView) view.findViewById(R.id.exitTitle));
		title.setText(getString(R.string.main_offline_clear_title));
		title.setTextColor(getResources().getColor(
				R.color.AlertDialogTitleColor));

		TextView message = ((TextView) view.findViewById(R.id.exitMessage));
		message.setText(getString(R.string.main_offline_clear_msg));
		view.findViewById(R.id.exitAdContainer).setVisibility(View.GONE);
		view.findViewById(R.id.exitMessageConfirm).setVisibility(View.GONE);

		dialog.setContentView(view);
		view.findViewById(R.id.exitButtonYes).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clear cache data and release cache files space
						((TextView) findViewById(R.id.downloadUsage)).setText(
								getString(R.string.main_offline_usage_deleting));
						DataService.clearUnusedCache(currentActivity, true, false);
						dialog.dismiss();

						updateOfflineTimeText(0);
						startMemoryCheck(6000, true);
					}
				});

		view.findViewById(R.id.exitButtonNo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	// Exit dialog, a second back key press exits the app
	private void showExitDialog() {
		TelveLiaLog.info(tag, "Start show exit dialog...");

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_exit, null);

		final Dialog dialog = new Dialog(this, R.style.DialogWithoutTitle);
		// A back key press inside the dialog exits the app, so pressing back twice leaves.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogClose, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					TelveLiaLog.debug(tag,
							"Use double click back key to exit telvelia..");
					dialog.dismiss();
					exitApp();
					return true;
				}
				return false;
			}
		});

		LinearLayout adContainer;
		// The message shows the downloaded amount and speed. Larger screens use the long text with
		// 24 dp padding; smaller screens use the short text, with 8 dp padding and no confirm line
		// on the smallest class and 16 dp otherwise.
		if (TelveLiaController.screenSizeClass > TelveLiaController.screenSizeNormal) {
			view.setPadding(AppHelper.dpToPx(24), 0, AppHelper.dpToPx(24), 0);
			String message = getString(R.string.main_exit_message,
					DataService.getDownloadedText(), DataService.getSpeedText());
			((TextView) view.findViewById(R.id.exitMessage)).setText(Html
					.fromHtml(message));
		} else {
			String message = getString(R.string.main_exit_message_short, DataService.getDownloadedText(),
					DataService.getSpeedText());
			((TextView) view.findViewById(R.id.exitMessage)).setText(Html
					.fromHtml(message));
			if (TelveLiaController.screenSizeClass == TelveLiaController.screenSizeSmall) {
				view.setPadding(AppHelper.dpToPx(8), 0, AppHelper.dpToPx(8), 0);
				view.findViewById(R.id.exitMessageConfirm).setVisibility(View.GONE);
			} else {
				view.setPadding(AppHelper.dpToPx(16), 0, AppHelper.dpToPx(16), 0);
			}
		}

		if (SiteData.adList != null && SiteData.adList.size() > 0) {
			adContainer = (LinearLayout) view.findViewById(R.id.exitAdList);
			int iconSize = TelveLiaController.iconBitmap.getWidth();
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
					AppHelper.dpToPx(12) + iconSize, AppHelper.dpToPx(36)
					+ iconSize);

			String adImageUrl;
			// At most three ads are shown. A cached bitmap is used when present; otherwise the
			// image is requested and the thumbnail shows meanwhile.
			for (int i = 0; i < SiteData.adList.size() && i < 3; i++) {
				final AdItem adItem = SiteData.adList.get(i);
				View adItemView = inflater.inflate(
						R.layout.telvelia_exit_dialog_ad_item, null);
				adItemView.setLayoutParams(layout);

				adItemView.findViewById(R.id.adItemImage).getLayoutParams().width = iconSize;
				adItemView.findViewById(R.id.adItemImage).getLayoutParams().height = iconSize;

				((TextView) adItemView.findViewById(R.id.adItemTitle))
						.setText(adItem.getTitle());

				adImageUrl = adItem.getImageUrl();
				Bitmap adImageBitmap = ImageCache.loadLocalBitmap(adImageUrl, true);
				if (adImageBitmap != null) {
					((ImageView) adItemView.findViewById(R.id.adItemImage))
							.setImageBitmap(adImageBitmap);
					adItemView.findViewById(R.id.adItemLoading).setVisibility(View.GONE);
				} else {
					ImageCache.requestImage(adImageUrl);
					((ImageView) adItemView.findViewById(R.id.adItemImage))
							.setImageBitmap(TelveLiaController.thumbBitmap);
				}

				// Clicking an ad opens its link, with the same link as fallback, and then exits
				// the app.
				adItemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						AppHelper.openAppOrUrl(currentActivity, adItem.getLink(), adItem.getLink());
						exitApp();
					}
				});

				adContainer.addView(adItemView);
			}
		} else {
			view.findViewById(R.id.exitAdContainer).setVisibility(View.GONE);
		}

		dialog.setContentView(view);
		view.findViewById(R.id.exitButtonYes).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exitApp();
					}
				});

		view.findViewById(R.id.exitButtonNo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	private void exitApp() {
		// Move the app to background by showing the home screen
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);

		// Clear all Bitmap cache
		ImageCache.stop();

		ServerSession.saveUserInfo(this);
		SiteData.saveFavorites();

		TelveLiaController.shutdown();
		TelveLiaController.clearCachedData();
		super.onBackPressed();

		overridePendingTransition(R.anim.scale_big, R.anim.slide_out);
	}

	class NewsScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int newstate) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Scroll events before the activity has started are ignored.
			if (!isStarted()) {
				return;
			}

			// Show banner ad when the list bottom is reached
			if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				TelveLiaLog.debug(tag, new StringBuffer("Start show banner ad.."));
				showAdView(R.id.adViewNewsList);
			} else if (firstVisibleItem + visibleItemCount < totalItemCount) {
				hideAdView(R.id.adViewNewsList);
				adBannerShown = false;
			}
		}
	}

	// Swipe down on topnews pager to refresh
	class PagerTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Swipe handling is off while the config layer is shown and applies only when the
			// slide adapter is attached.
			if (isConfigLayerShown()) {
				return false;
			}

			if (sitePager.getAdapter() instanceof MainSlideAdapter) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						TelveLiaLog.debug(tag, "User move in viewpager..");
						// Validate user swipe down (refresh frontpage data)
						if (!refreshTriggered
								&& event.getY()
								- touchTracker.getStartY() > AppHelper.dpToPx(40)
								&& event.getY() - touchTracker.getStartY() > Math.abs(event.getX() - touchTracker.getStartX())) {
							TelveLiaLog.info(tag, "User swipe bottom and release to refresh..");
							showRefreshSpinner();
							return true;
						}
						return false;
					case MotionEvent.ACTION_UP:
						TelveLiaLog.debug(tag, "User touch up in viewpager..");
						// A touch-up after a pull-down stops the spinner and reloads all topnews
						// pages; without one, the event is left to the pager.
						if (refreshTriggered) {
							TelveLiaLog.info(tag, new StringBuffer(
									"User request refresh frontpage data... ")
									.append(refreshRotation));
							hideRefreshSpinner();
							refreshTopnewsPages();
							return true;
						}
						break;
				}
			}

			return false;
		}
	}
}
