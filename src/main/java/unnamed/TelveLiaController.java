/*
 * Static hub between the screens and the server layer. initialize fills the shared settings and
 * caches. The request methods record what was asked in SiteData and hand it to DataService.
 * handleServerResponse runs on the socket thread: it parses each answer into SiteData, caches it
 * and announces it as a local broadcast action. In offline mode, page requests are answered from
 * stored files on the calling thread instead. initialize must run before anything that broadcasts,
 * since every broadcast goes through appContext, and screens should read SiteData only after the
 * matching broadcast.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import java.util.ArrayList;

import mobi.telvelia.R;

/**
 * The application controller. Everything is static: settings and screen state shared by all
 * screens, the requests the screens make, and the dispatch of server responses, which reach the
 * screens as local broadcasts only.
 */
public class TelveLiaController {
    private static final String TAG = "TelveLiaController";

    // Screen size classes, as in Configuration.screenLayout
    // -------------------------------------------------------------------------
    public static final int screenSizeSmall = Configuration.SCREENLAYOUT_SIZE_SMALL;
    public static final int screenSizeNormal = Configuration.SCREENLAYOUT_SIZE_NORMAL;
    public static final int screenSizeLarge = Configuration.SCREENLAYOUT_SIZE_LARGE;

    /**
     * Application context set by initialize; the broadcasts and isNetworkConnected depend on it.
     */
    public static Context appContext;

    // Screen state. Width and height are the short and the long side in pixels.
    public static int screenWidth;
    public static int screenHeight;
    public static int screenDensity;
    /**
     * Configuration size bucket, compared against the screenSize constants by useLargeImages.
     */
    public static int screenSizeClass;
    /** Splash layout height minus display height, stored as "screenHeightOffset". */
    public static int screenHeightOffset;

    // Bitmaps
    public static Bitmap iconBitmap;
    public static Bitmap thumbBitmap;
    /**
     * Default BitmapFactory options, created in initialize and used to decode the thumb
     * placeholder.
     */
    public static BitmapFactory.Options decodeOptions;

    // Image size codes, the size part of image names such as /NEWS/site/1234_1_240.jpg
    public static int thumbImageSize = 128;
    public static int mediumImageSize = 176;
    public static int largeImageSize = 360;
    public static int defaultImageSize = 240;
    public static int logoSize = 40;
    /** Max image width in dp (in pixels at 160 dpi and below), capped at the screen width. */
    public static int listItemWidth = 360;
    /** Thumb edge in dp in the article image table. */
    public static int thumbSize = 64;
    public static final int defaultDisplayMode = 0;
    public static int displayMode = defaultDisplayMode;

    // Request constants
    public static int channel = 1;
    public static int deviceVersion = Build.VERSION.SDK_INT;
    public static int imageScale = 1;
    public static boolean useGzip = true;

    // Hosts. The image host and port start as the main ones; both are redirected by the startup
    // "ip" list and kept in the preferences.
    public static String primaryServerHost = "news.example";
    public static int primaryServerPort = 13579;
    public static String thirdServerHost = "news.example";
    public static int thirdServerPort = 13579;
    /** Response timeout of the main socket, in ms. */
    public static int socketTimeout = 20000;
    /** Response timeout of the image socket and the offline loader, in ms. */
    public static int serverTimeout = 20000;

    // User settings, loaded and saved by ServerSession under their preference keys
    public static int startupState = 0;
    public static int layoutMode = 1;
    public static int offlineLoadTime = 0;
    public static int fontSizeAdjust = 0;
    public static int themeFontSize = 1;
    public static int preloadImageCount = 3;
    public static int connectionType = 0;
    public static int frontpageShowOption = 2;
    public static int startupVersion = 0;
    public static int screenBrightness = 0;
    public static boolean usingInternalCache = true;
    public static boolean autoRefresh = false;
    public static boolean fullScreen = false;
    public static boolean hotNewsSubscribed = false;
    public static boolean robotoFont = false;

    // Startup values
    public static String gcmSenderId;
    public static String youtubeKey;
    public static boolean newInstallation = false;
    public static boolean dataUpgraded = false;

    // Application state
    public static boolean startupInfoReceived = false;
    /**
     * Reset to 0 when startup info arrives and on shutdown.
     */
    public static int startupErrorCount = 0;
    /**
     * Zeroed by every decodable server answer and by shutdown.
     */
    public static int pendingRequests = 0;
    /** True while the offline download runs. */
    public static boolean offlineLoading = false;
    public static boolean newsLoadingFlag = false;
    public static boolean rotationLocked = false;
    /** Set when initialize runs while the exit cleanup is still going. */
    public static boolean restartPending = false;

    /**
     * Set by a valid startup answer and cleared by shutdown; notifyNetworkError uses it to tell
     * whether startup is still waiting.
     */
    private static boolean initialized = false;
    /**
     * paused backs both isPaused and isLiteMode.
     */
    private static boolean paused = false;
    /**
     * suspended backs isSlideOpen and setSlideOpen.
     */
    private static boolean suspended = false;
    /** From clearCachedData until initialize runs again. */
    private static boolean exiting = false;
    /** The channel list asked for by selectChannel is followed by the first category's page. */
    private static boolean channelOpening = false;
    /** Last argument of loadNewsList/openSite, handed to parseItemList. */
    private static boolean listHasImage = false;
    /**
     * Time the last search was sent, used for the elapsed time stored when its answer arrives.
     */
    private static long searchStartTime;
    /**
     * Registered once in initialize and removed in shutdown, so repeated initialize calls never
     * register a second receiver.
     */
    private static BroadcastReceiver connectivityReceiver;

    /**
     * Rebuilds the static state synchronously, so the caller can use it on return, then asks
     * for startup info. "reciever.main" follows the startup answer, or comes at once when cached
     * sites exist and there is no network.
     */
    public static void initialize(Context context) {
        TelveLiaLog.info(TAG, "Initialize TelveLia controller..");
        appContext = context.getApplicationContext();
        // restartPending copies exiting before it is cleared, so a restart during the exit cleanup
        // is recorded and isRestarting turns true again.
        restartPending = exiting;
        exiting = false;

        // The splash measures the screen. After the process was killed it did not run, so the
        // display metrics fill what is still 0.
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        if (screenWidth == 0 || screenHeight == 0) {
            // Taking the min and max makes the sizes independent of orientation: a display
            // reported in landscape as 1920x1080 still stores width 1080 and height 1920.
            screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
            screenHeight = Math.max(dm.widthPixels, dm.heightPixels);
        }
        if (screenDensity == 0) {
            screenDensity = dm.densityDpi;
        }
        // Needed before loadUserInfo, which picks the font size from it.
        screenSizeClass = appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // The words timeAgo joins into its output
        AppHelper.agoText = appContext.getString(R.string.time_ago);
        AppHelper.secondText = appContext.getString(R.string.time_second);
        AppHelper.minuteText = appContext.getString(R.string.time_minute);
        AppHelper.hourText = appContext.getString(R.string.time_hour);
        AppHelper.dayText = appContext.getString(R.string.time_day);

        decodeOptions = new BitmapFactory.Options();
        // The thumb placeholder is decoded once from resources.
        thumbBitmap = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.telvelia_thumb, decodeOptions);
        // The pressed overlay of a site logo: a translucent square of the logo size.
        iconBitmap = Bitmap.createBitmap(AppHelper.dpToPx(64), AppHelper.dpToPx(64), Bitmap.Config.ARGB_8888);
        // 0x44000000 fills the bitmap with black at alpha 0x44 out of 0xFF, about a quarter
        // opaque.
        iconBitmap.eraseColor(0x44000000);

        try {
            // On NameNotFoundException appVersion keeps its earlier value and startup goes on.
            ServerSession.appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TelveLiaLog.errorWithStack(TAG, "Error read app version", e);
        }
        // Settings load before the file paths are made, since initFilePaths reads
        // usingInternalCache.
        ServerSession.loadUserInfo(appContext);
        SiteData.loadFavorites();

        // The site list of the last startup answer
        byte[] startupInfo = DataService.readStartupInfo();
        // Without a saved answer the site list stays as it was, and isDataLoaded decides whether
        // the app can start offline.
        if (startupInfo != null) {
            SiteData.parseSiteList(XmlUtils.decodeXml(startupInfo));
        }

        initFilePaths(appContext);
        ImageCache.init();

        // Each connectivity change is rebroadcast as network.connected or network.disconnect,
        // based on the current state rather than the intent's extras.
        if (connectivityReceiver == null) {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    sendBroadcast(isNetworkConnected() ? "network.connected" : "network.disconnect");
                }
            };
            appContext.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // The startup request is always sent; the offline shortcut below only adds an early
        // reciever.main, and a later answer can send it again.
        DataService.requestStartupInfo();
        if (!isNetworkConnected() && isDataLoaded()) {
            TelveLiaLog.info(TAG, "No network, start with cached data.");
            sendBroadcast("reciever.main");
        }
    }

    /**
     * Creates the folders DataService and ImageCache write to, which must exist before a file
     * is saved. Favorites always stay in internal memory; the others follow usingInternalCache.
     */
    public static void initFilePaths(Context context) {
        FileStorage.createFilePath(context, "favorites");
        if (usingInternalCache) {
            FileStorage.createFilePath(context, "telvelia/news");
            FileStorage.createFilePath(context, "telvelia/categories");
            FileStorage.createFilePath(context, "telvelia/images");
        } else {
            // On external storage the same three folders are created under one app folder.
            FileStorage.createSDCardDirs("/Android/data/com.example.newsreader/news");
            FileStorage.createSDCardDirs("/Android/data/com.example.newsreader/categories");
            FileStorage.createSDCardDirs("/Android/data/com.example.newsreader/images");
        }
    }

    /**
     * Runs on the socket thread. The kind of answer is told by its markers: "startupInfo", an
     * "err" document, or the view type echoed in "vt".
     */
    public static void handleServerResponse(byte[] response) {
        String xml = XmlUtils.decodeXml(response);
        // A response that does not decode is reported as an error without touching
        // pendingRequests.
        if (xml == null) {
            sendBroadcast("reciever.error");
            return;
        }
        // Any decodable answer, even an error one, ends the pending request count.
        pendingRequests = 0;

        // The startup check comes first, since that answer is matched by a plain substring rather
        // than a view type.
        if (xml.indexOf("startupInfo") != -1) {
            handleStartupInfo(response, xml);
            return;
        }
        if (xml.indexOf("<err>") != -1) {
            TelveLiaLog.error(TAG, new StringBuffer("Server error status: ").append(XmlParser.findTagValue(xml, "st")));
            sendBroadcast("reciever.error");
            return;
        }

        // Values of vt outside the cases below are only logged.
        int viewType = XmlParser.findIntTagValue(xml, "vt");
        TelveLiaLog.debug(TAG, new StringBuffer("Response view type: ").append(viewType));
        switch (viewType) {
            case 1:
                // Category list of a site, kept as plain text for SiteNewsSlide
                int siteId = XmlParser.findIntTagValue(xml, "pi");
                SiteData.parseChannelList(xml);
                DataService.saveSiteData(siteId, SiteData.channelListKey, CategoryEncoder.encode(SiteData.channelList));
                sendBroadcast("reciever.channel");
                // Only a selectChannel request follows up here; requestChannelData clears the
                // flag, so its answer stops at the broadcast. An empty channel list asks for
                // category 0.
                if (channelOpening) {
                    channelOpening = false;
                    // The socket sends it once this answer is handled.
                    loadNewsList(siteId, SiteData.channelList.size() > 0 ? SiteData.channelList.get(0).id : 0, 0, false);
                }
                break;
            case 2:
            case 7:
                // A page of a site's category. Only the first page is cached.
                if (SiteData.itemCount == 0) {
                    DataService.saveCategoryData(SiteData.topNewsIndex, SiteData.selectedCategoryId, response);
                }
                SiteData.parseItemList(xml, listHasImage);
                // Type 2 comes from loadNewsList and 7 from openSite, so each answer goes to the
                // screen that asked for it.
                sendListBroadcast(xml, viewType == 2 ? "reciever.newslist" : "reciever.newsslide");
                break;
            case 3:
                handleNewsDetails(response, xml);
                break;
            case 4:
                SiteData.parseSiteTopNews(xml);
                DataService.saveTopNewsData(response);
                sendBroadcast("reciever.flipmode");
                break;
            case 5:
                // A front page answer replaces newsItemCache whole.
                SiteData.newsItemCache = NewsItem.parseNewsItems(xml, false, false);
                DataService.saveSitesFingerprint(response);
                sendBroadcast("reciever.frontpage");
                break;
            case 6:
                // The raw XML travels in the el extra for the receiver to parse.
                Intent events = new Intent("reciever.eventlist");
                events.putExtra("el", xml);
                sendBroadcast(events);
                break;
            case 8:
                SiteData.parseKeywords(xml);
                // Reloads the lists and the user's saved queries from the files just written.
                SiteData.loadKeywords(appContext);
                sendBroadcast("reciever.searchdb");
                break;
            case 10:
                // Elapsed time from requestSearchResults to this answer, in ms.
                SiteData.searchTime = System.currentTimeMillis() - searchStartTime;
                SiteData.parseItemList(xml, false);
                SiteData.parseSuggestionList(xml);
                // A search answer sends two actions: the list action, or nodata when there are no
                // items, then searchresult in either case.
                sendListBroadcast(xml, "reciever.newslist");
                sendBroadcast("reciever.searchresult");
                break;
            default:
                TelveLiaLog.error(TAG, new StringBuffer("Unknown response: ").append(xml));
                break;
        }
    }

    /**
     * The startup answer also carries the site list, the ads and possibly the keyword database.
     * It is cached whole; initialize reads its site list back.
     */
    private static void handleStartupInfo(byte[] response, String xml) {
        // Status 103 stops everything here: nothing is parsed or saved, and initialized stays as
        // it was.
        if (xml.indexOf("<st>103</st>") != -1) {
            TelveLiaLog.error(TAG, "Startup info error status 103.");
            sendBroadcast("reciever.error");
            return;
        }
        ServerSession.parseStartupInfo(xml);
        // Each part is parsed only when its opening tag occurs, so a partial answer keeps the
        // earlier site list, ads or keywords.
        if (xml.indexOf("<p>") != -1) {
            SiteData.parseSiteList(xml);
        }
        if (xml.indexOf("<a>") != -1) {
            SiteData.parseAdList(xml);
        }
        if (xml.indexOf("<newskeywords>") != -1) {
            SiteData.parseKeywords(xml);
            SiteData.loadKeywords(appContext);
        }
        // The raw bytes are saved after parsing, so the next initialize rebuilds the site list
        // from them, even offline.
        DataService.saveStartupInfo(response);

        startupInfoReceived = true;
        startupErrorCount = 0;
        initialized = true;
        TelveLiaLog.info(TAG, new StringBuffer("Startup info received. Total sites: ").append(SiteData.siteList == null ? 0 : SiteData.siteList.size()));
        // An answer with an empty site list marks startup done but sends no reciever.main.
        if (isDataLoaded()) {
            sendBroadcast("reciever.main");
        }
    }

    /**
     * The answer holds the one full item. It becomes selectedNews and replaces the list entry
     * of the same news; with no list, it starts one.
     */
    private static void handleNewsDetails(byte[] response, String xml) {
        ArrayList<NewsItem> items = NewsItem.parseList(xml, false, false);
        // An answer with no parsable item sends reciever.nodata and leaves selectedNews unchanged.
        if (items.size() < 1) {
            sendBroadcast("reciever.nodata");
            return;
        }
        NewsItem item = items.get(0);
        // Cached by newsId for later reads.
        DataService.saveNews(item.newsId, response);
        SiteData.selectedNews = item;
        // Opening an article with no list makes it a one-item list at position 0.
        if (SiteData.newsItemList == null || SiteData.newsItemList.size() == 0) {
            SiteData.newsItemList = items;
            SiteData.itemPosition = 0;
            SiteData.itemCount = 1;
        } else {
            // Every entry with the same newsId is replaced, not only the first; the position and
            // itemCount stay the same.
            for (int i = 0; i < SiteData.newsItemList.size(); i++) {
                if (SiteData.newsItemList.get(i).newsId == item.newsId) {
                    SiteData.newsItemList.set(i, item);
                }
            }
        }
        sendBroadcast("reciever.newsdetails");
    }

    /**
     * A list without any "n" item answers "reciever.nodata".
     */
    private static void sendListBroadcast(String xml, String action) {
        sendBroadcast(xml.indexOf("<n>") == -1 ? "reciever.nodata" : action);
    }

    private static void sendBroadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    private static void sendBroadcast(Intent intent) {
        // Local broadcasts stay within the app process; appContext must have been set by
        // initialize first.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Called by the socket thread after a failed request. Cached data lets a waiting splash
     * go on without the server.
     */
    public static void notifyNetworkError() {
        TelveLiaLog.error(TAG, "Network error.");
        sendBroadcast("network.error");
        // Once initialized is set, handleStartupInfo has already sent reciever.main whenever data
        // existed, so it is not repeated.
        if (!initialized && isDataLoaded()) {
            sendBroadcast("reciever.main");
        }
    }

    public static void showToast(String message, int millis) {
        // The toast is shown by whichever screen receives reciever.toast, with the message and the
        // time in ms as extras.
        Intent intent = new Intent("reciever.toast");
        intent.putExtra("message", message);
        intent.putExtra("time", millis);
        sendBroadcast(intent);
    }

    public static void onImagesLoaded(String imageRefId) {
        // Lets lists redraw rows that showed a blank icon while the image with this id was
        // loading.
        Intent intent = new Intent("reciever.image");
        intent.putExtra("imageRefId", imageRefId);
        sendBroadcast(intent);
    }

    // Requests. Each is answered by a broadcast.
    // -------------------------------------------------------------------------

    /**
     * Asks for the site's categories ("reciever.channel"), then the first category's page
     * ("reciever.newslist"). Offline, the site's first stored page is shown at once.
     */
    public static void selectChannel(int siteId) {
        // Resetting itemCount to 0 makes the later page answer count as a first page, so it is
        // cached.
        SiteData.topNewsIndex = siteId;
        SiteData.selectedCategoryId = 0;
        SiteData.itemCount = 0;
        // With the list dropped, handleNewsDetails starts a new one if an article opens before the
        // page arrives.
        SiteData.newsItemList = null;
        if (isOfflineMode()) {
            // Offline, the stored first page is read with category argument 0, the same argument
            // requestPage uses for every category.
            byte[] data = DataService.readCategoryItem(siteId, 0, 0);
            if (data != null) {
                SiteData.parseItemList(XmlUtils.decodeXml(data), false);
            }
            // SiteChannel shows its own message when nothing is stored.
            sendBroadcast("reciever.channel");
            return;
        }
        // The flag makes the channel answer chain a loadNewsList for the first category.
        channelOpening = true;
        DataService.requestContent(1, siteId, 0, 0, "0", 0, null);
    }

    public static void requestChannelData(int siteId) {
        // Clearing the flag fetches the categories alone and cancels a chain that a pending
        // selectChannel had set.
        channelOpening = false;
        DataService.requestContent(1, siteId, 0, 0, "0", 0, null);
    }

    public static void loadNewsList(int siteId, int categoryId, int offset, boolean hasImage) {
        requestPage(2, siteId, categoryId, offset, hasImage, "reciever.newslist");
    }

    public static void reloadCurrentPage() {
        // Requires channelList to hold channelPosition; always reloads from offset 0 without
        // images.
        loadNewsList(SiteData.topNewsIndex, SiteData.channelList.get(SiteData.channelPosition).id, 0, false);
    }

    public static void openSite(int siteId, int categoryId, boolean hasImage) {
        openSite(siteId, categoryId, 0, hasImage);
    }

    public static void openSite(int siteId, int categoryId, int offset, boolean hasImage) {
        requestPage(7, siteId, categoryId, offset, hasImage, "reciever.newsslide");
    }

    /**
     * Pages are 11 items from the offset. Offline they come from the download box, stored by
     * site and offset. A stored page without items, like a missing one, answers
     * "reciever.nodata".
     */
    private static void requestPage(int viewType, int siteId, int categoryId, int offset, boolean hasImage, String action) {
        SiteData.topNewsIndex = siteId;
        SiteData.selectedCategoryId = categoryId;
        // itemCount takes the offset, which handleServerResponse reads so that only page 0 is
        // cached.
        SiteData.itemCount = offset;
        listHasImage = hasImage;
        if (isOfflineMode()) {
            // The category argument is always 0 here, so every category of a site reads the same
            // stored page for a given offset.
            byte[] data = DataService.readCategoryItem(siteId, 0, offset);
            if (data == null) {
                sendBroadcast("reciever.nodata");
            } else {
                String xml = XmlUtils.decodeXml(data);
                // Offline pages are parsed and announced synchronously, before requestPage
                // returns.
                SiteData.parseItemList(xml, hasImage);
                sendListBroadcast(xml, action);
            }
            return;
        }
        // Only the view type tells where the answer goes; the server echoes it back in vt.
        DataService.requestContent(viewType, siteId, 0, categoryId, "0", offset, null);
    }

    public static void loadNewsDetails(int siteId, int newsId) {
        // The news id goes as text in the fifth argument, where list requests send "0".
        DataService.requestContent(3, siteId, 0, 0, String.valueOf(newsId), 0, null);
    }

    /**
     * Type 0 searches news, type 9 classifieds, over the last 30 days.
     */
    public static void requestSearchResults(int type, String keyword) {
        // topNewsIndex takes the search type in place of a site id, so the results act as the list
        // of that pseudo-site.
        SiteData.topNewsIndex = type;
        SiteData.searchType = type;
        SiteData.pendingQuery = keyword;
        SiteData.itemCount = 0;
        SiteData.newsItemList = null;
        // Start time for SiteData.searchTime, which is set when the answer arrives.
        searchStartTime = System.currentTimeMillis();
        DataService.searchContent(type, 30, 0, keyword);
    }

    /**
     * The sources of an article, "newsId.siteId,...", come back as "reciever.eventlist".
     */
    public static void requestSourceList(String sourceList) {
        DataService.requestContent(6, SiteData.topNewsIndex, 0, 0, "0", 0, sourceList);
    }

    /**
     * Top news of the sites in the top-news box, "reciever.flipmode".
     */
    public static void requestHomeFeed() {
        StringBuffer siteIds = new StringBuffer();
        for (int siteId : SiteData.topNewsSiteIds) {
            // Empty slots, with ids of 0 or below, are skipped: ids {12, 0, 5} give "12,5".
            if (siteId > 0) {
                siteIds.append(siteIds.length() > 0 ? "," : "").append(siteId);
            }
        }
        DataService.requestContent(4, 0, 0, 0, "0", 0, siteIds.toString());
    }

    /**
     * One item per front-page slot, "siteId:categoryId,...", in slot order, a news (0) or raovat (9)
     * slot with ":keyword": "reciever.frontpage".
     */
    public static void loadFrontpage() {
        StringBuffer slots = new StringBuffer();
        for (SearchItem item : SiteData.frontPageItems) {
            // A site slot with id 4 and category 7 adds "4:7"; a news slot with category 0 and
            // text foo adds "0:0:foo".
            slots.append(slots.length() > 0 ? "," : "").append(item.getId()).append(':').append(item.getCategoryId());
            if (item.getId() == 0 || item.getId() == 9) {
                slots.append(':').append(item.getSpecialText());
            }
        }
        DataService.requestContent(5, 0, 0, 0, "0", 0, slots.toString());
    }

    /**
     * Downloads the keyword database again: "reciever.searchdb".
     */
    public static void requestKeywords() {
        DataService.requestContent(8, 0, 0, 0, "0", 0, null);
    }

    // Lifecycle
    // -------------------------------------------------------------------------

    public static void markForeground() {
        ImageCache.resumeLoading();
    }

    public static void markBackground() {
        ImageCache.pauseLoading();
    }

    /**
     * Stops the running request; the socket thread is kept for the next one.
     */
    public static void stopRequest() {
        DataService.pauseSocket();
    }

    public static void shutdown() {
        TelveLiaLog.info(TAG, "Shutdown TelveLia controller..");
        // Closes the connection and unregisters the connectivity receiver, after which initialize
        // can register a new one.
        DataService.closeTelveLiaConnection();
        if (connectivityReceiver != null) {
            appContext.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        // Clears the startup flags so a later initialize waits for a fresh startup answer;
        // settings and SiteData are left as they are.
        initialized = false;
        startupInfoReceived = false;
        startupErrorCount = 0;
        pendingRequests = 0;
    }

    /**
     * Deletes images no cached list refers to, then ends the process unless the app was
     * started again meanwhile.
     */
    public static void clearCachedData() {
        exiting = true;
        restartPending = false;
        // The cleanup runs off the calling thread; exiting stays set until initialize runs again.
        new Thread(new Runnable() {
            public void run() {
                DataService.clearUnusedCache(appContext, false, true);
            }
        }).start();
    }

    // State
    // -------------------------------------------------------------------------

    public static int getThemeStyle(int layoutMode) {
        // Layout mode 1 picks the light theme; every other value picks the default one.
        return layoutMode == 1 ? R.style.TelveLiaTheme_Light : R.style.TelveLiaTheme;
    }

    public static boolean isNetworkConnected() {
        // Without appContext, before initialize, the network counts as down.
        if (appContext == null) {
            return false;
        }
        // Only the active network counts; a connected network that is not active reports false.
        NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isFastNetwork() {
        return NetworkChecker.isFastNetwork(appContext);
    }

    /** True once startup info arrived, until shutdown. */
    public static boolean isInitialized() {
        return initialized;
    }

    /** True when a site list is there, cached or fresh. */
    public static boolean isDataLoaded() {
        return SiteData.siteList != null && SiteData.siteList.size() > 0;
    }

    /** Saving mode */
    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean b) {
        paused = b;
    }

    /** True while the slide view is open */
    public static boolean isSlideOpen() {
        return suspended;
    }

    public static void setSlideOpen(boolean b) {
        suspended = b;
    }

    /** The download box tab reads lists from the offline store. */
    public static boolean isOfflineMode() {
        return startupState == 3;
    }

    public static boolean isLiteMode() {
        // Same flag as isPaused.
        return paused;
    }

    public static boolean useLargeImages() {
        // True for large screens and for any size class above large in Configuration.
        return screenSizeClass >= screenSizeLarge;
    }

    public static boolean canLoadImages() {
        // Depends on connectivity only, not on network speed or any setting.
        return isNetworkConnected();
    }

    public static boolean isBusy() {
        return offlineLoading;
    }

    public static boolean isRestarting() {
        // False only between clearCachedData and the next initialize.
        return !exiting;
    }
}
