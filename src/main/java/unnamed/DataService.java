/*
 * Static gateway between the app, its news server and its on-disk cache. The request methods build
 * an XML message from ServerSession and TelveLiaController fields and store its UTF-8 bytes in
 * lastRequest. startSocketRequest then hands those bytes to the one shared SocketBean thread,
 * either by reusing a running thread or by creating and starting a new one. Transfer counters kept
 * in SocketBean are turned into size and speed text here. The cache methods map news, category,
 * site and favorite data to named files, choosing internal storage or an SD card folder by
 * TelveLiaController.usingInternalCache, and clearUnusedCache prunes images whose news ID is no
 * longer referenced before an optional exit.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

public class DataService {
    /**
     * The single shared socket thread. It is replaced only by startSocketRequest or
     * retryDefaultSocket and cleared by stopSocket or closeTelveLiaConnection.
     */
    private static SocketBean socketThread;
    /**
     * Bytes of the most recent message built by requestStartupInfo, requestContent or
     * searchContent. startSocketRequest, retryDefaultSocket and retryLastRequest all send whatever
     * is here, so a builder must assign it before they run. It stays null until the first build,
     * and retryDefaultSocket passes it to the SocketBean constructor even then.
     */
    private static byte[] lastRequest;
    /**
     * Counts the 150 ms polls made by exitApp and is reset to 0 each time exitApp starts.
     */
    public static int exitWaitCount = 0;

    /**
     * Returns false when no thread exists; otherwise the answer comes from the thread itself.
     */
    public static boolean isSocketConnected() {
        return socketThread != null ? socketThread.isConnected() : false;
    }

    /**
     * Formats SocketBean.totalBytes with one decimal, in MB above 1048576 bytes and in KB
     * otherwise. For example, 2621440 bytes gives 2.5MB, while exactly 1048576 stays on the KB
     * branch and gives 1024.0KB. String.format uses the default locale, so the decimal separator
     * can differ between devices.
     */
    public static final String getDownloadedText() {
        if (SocketBean.totalBytes > 1048576) {
            return String.format("%.1fMB", Float.valueOf(((float) SocketBean.totalBytes) / 1048576.0f));
        }
        return String.format("%.1fKB", Float.valueOf(((float) SocketBean.totalBytes) / 1024.0f));
    }

    /**
     * Average rate in KB per second, treating totalTime as milliseconds and dividing it by 1000 to
     * get seconds. For example, 512000 bytes over 4000 ms gives 500 KB / 4 s = 125.0. Returns 0
     * when no positive time is recorded, which also avoids a division by zero.
     */
    public static final float getSpeedKb() {
        if (SocketBean.totalTime <= 0) {
            return 0.0f;
        }
        return (((float) SocketBean.totalBytes) / 1024.0f) / (((float) SocketBean.totalTime) / 1000.0f);
    }

    /**
     * Uses the same formula as getSpeedKb with one decimal. The no-time case returns the fixed
     * text 0KB/s rather than 0.0KB/s.
     */
    public static final String getSpeedText() {
        if (SocketBean.totalTime <= 0) {
            return "0KB/s";
        }
        return String.format("%.1fKB/s", Float.valueOf((((float) SocketBean.totalBytes) / 1024.0f) / (((float) SocketBean.totalTime) / 1000.0f)));
    }

    /**
     * Buckets the average speed: below 5 KB/s gives 1, from 5 up to below 30 gives 2, and 30 or
     * more gives 3. For example, 12.5 KB/s gives 2, and with no recorded time the speed is 0, so
     * the level is 1.
     */
    public static final int getSpeedLevel() {
        float speed = getSpeedKb();
        return speed < 5.0f ? 1 : speed < 30.0f ? 2 : 3;
    }

    /**
     * Sends lastRequest over the shared socket. Without a network it only logs, and lastRequest is
     * kept for retryLastRequest. A missing or stopped thread is replaced by a new SocketBean to
     * the primary host and port, while a thread that is still running is reused by handing it the
     * new bytes. hasRequest is set true on both paths.
     */
    private static void startSocketRequest() {
        if (!TelveLiaController.isNetworkConnected()) {
            TelveLiaLog.error("DataServices", "No connection to do request!!");
        } else if (socketThread == null || !socketThread.isRunning()) {
            // A thread that exists but no longer runs is closed before its reference is
            // overwritten.
            if (socketThread != null) {
                socketThread.closeSocket();
                socketThread = null;
            }
            TelveLiaLog.debug("DataServices", new StringBuffer("Init socket connection...").append(TelveLiaController.primaryServerHost).toString());
            // The new thread receives the request bytes through its constructor; the reuse branch
            // passes them with setRequest instead.
            socketThread = new SocketBean(TelveLiaController.primaryServerHost, TelveLiaController.primaryServerPort, TelveLiaController.socketTimeout, lastRequest);
            socketThread.hasRequest = true;
            // Failed requests on the main socket are reported to the controller ("network.error").
            socketThread.setReconnectEnabled(true);
            socketThread.start();
        } else {
            TelveLiaLog.debug("DataServices", new StringBuffer("Socket still running, reuse it.. ").append(socketThread.isConnected()).append("  ").append(socketThread.getStatus()).toString());
            // The reuse path leaves the thread's host, port and reconnect setting as they were, so
            // a thread started by retryDefaultSocket keeps its own settings here.
            socketThread.setRequest(lastRequest);
            socketThread.hasRequest = true;
        }
    }

    /**
     * Drops any current thread and starts a new one to a fixed fallback host and port, carrying
     * lastRequest. Unlike the thread built in startSocketRequest, setReconnectEnabled is never
     * called on this one.
     */
    public static void retryDefaultSocket() {
        if (socketThread != null) {
            TelveLiaLog.warn("TelveLia", "Retry default socket, close previous connection..");
            socketThread.closeSocket();
            socketThread = null;
        }
        // This overwrites the host and port in TelveLiaController, so every later startSocketRequest
        // also uses them. Unlike startSocketRequest, no network check is made here.
        TelveLiaController.primaryServerHost = "news.example";
        TelveLiaController.primaryServerPort = 13579;
        socketThread = new SocketBean(TelveLiaController.primaryServerHost, TelveLiaController.primaryServerPort, TelveLiaController.socketTimeout, lastRequest);
        socketThread.hasRequest = true;
        socketThread.start();
    }

    /**
     * Replaces lastRequest with a startupInfo message and then sends it. The order matters,
     * because startSocketRequest reads lastRequest.
     */
    public static void requestStartupInfo() {
        TelveLiaLog.debug("DataServices", "Start load startup info..");
        lastRequest = buildStartupInfo();
        startSocketRequest();
        TelveLiaLog.debug("DataServices", "Socket bean thread load startup info running..");
    }

    /**
     * Follows the same build-then-send order for a content feed page; the seven arguments pass
     * unchanged into buildContentRequest.
     */
    public static void requestContent(int viewType, int pageIndex, int groupCount, int catNo, String newsId, int imageSize, String categoryId) {
        TelveLiaLog.debug("DataServices", "Start request content..");
        lastRequest = buildContentRequest(viewType, pageIndex, groupCount, catNo, newsId, imageSize, categoryId);
        startSocketRequest();
        TelveLiaLog.debug("DataServices", "Socket bean thread get content feed running..");
    }

    /**
     * Follows the same build-then-send order for a search, with the arguments passed unchanged
     * into buildSearchRequest.
     */
    public static void searchContent(int type, int day, int language, String key) {
        TelveLiaLog.debug("DataServices", "Start search content..");
        lastRequest = buildSearchRequest(type, day, language, key);
        startSocketRequest();
        TelveLiaLog.debug("DataServices", "Socket bean thread search content running..");
    }

    /**
     * Resends lastRequest without rebuilding it, so session values changed since it was built are
     * not picked up. The logged text decodes the bytes with the platform default charset.
     */
    public static void retryLastRequest() {
        if (lastRequest != null) {
            TelveLiaLog.debug("DataServices", new StringBuffer("Start retry last message: ").append(new String(lastRequest)).toString());
            startSocketRequest();
            return;
        }
        TelveLiaLog.debug("DataServices", "Error retry last request. Last message is NULL.");
    }

    public static void pauseSocket() {
        TelveLiaLog.debug("DataServices", "Request stop socket connections..");
        // Only requestClose is called and the reference is kept. If the thread is still running,
        // the next request reuses it, unlike stopSocket, which closes it and drops it.
        if (socketThread != null) {
            socketThread.requestClose();
        }
    }

    /**
     * Closes and forgets the thread, so the next request builds a new one. lastRequest is kept, so
     * retryLastRequest can still resend it.
     */
    public static void stopSocket() {
        TelveLiaLog.debug("DataServices", "Request stop socket connections..");
        if (socketThread != null) {
            socketThread.closeSocket();
            socketThread = null;
        }
    }

    /**
     * Builds the startupInfo message in this fixed element order and encodes it as UTF-8. Unlike
     * the cf and cs messages, its k element carries ServerSession.userKey rather than
     * newsSessionKey, and it adds the UUID, server host, gcm ID, registration time and device
     * version.
     */
    private static byte[] buildStartupInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("<startupInfo src=\"android\" dest=\"telvelia\">");
        sb.append(XmlUtils.toXmlElement("ch", TelveLiaController.channel));
        sb.append(XmlUtils.toXmlElement("act", ServerSession.accountType));
        sb.append(XmlUtils.toXmlElement("c", ServerSession.msisdn));
        sb.append(XmlUtils.toXmlElement("id", ServerSession.userId));
        sb.append(XmlUtils.toXmlElement("uuid", ServerSession.deviceUuid));
        sb.append(XmlUtils.toXmlElement("pf", ServerSession.youtubeKey, true));
        sb.append(XmlUtils.toXmlElement("dn", ServerSession.serverHost));
        sb.append(XmlUtils.toXmlElement("ver", ServerSession.appVersion));
        sb.append(XmlUtils.toXmlElement("pvi", ServerSession.provinceId));
        // The coordinates become decimal text through String.valueOf before they are written as
        // elements.
        sb.append(XmlUtils.toXmlElement("lo", String.valueOf(ServerSession.longitude)));
        sb.append(XmlUtils.toXmlElement("la", String.valueOf(ServerSession.latitude)));
        sb.append(XmlUtils.toXmlElement("gcm", ServerSession.gcmRegId));
        sb.append(XmlUtils.toXmlElement("k", ServerSession.userKey));
        sb.append(XmlUtils.toXmlElement("cd", String.valueOf(ServerSession.registerTime)));
        sb.append(XmlUtils.toXmlElement("sw", TelveLiaController.screenWidth));
        sb.append(XmlUtils.toXmlElement("sh", TelveLiaController.screenHeight));
        sb.append(XmlUtils.toXmlElement("gz", String.valueOf(TelveLiaController.useGzip)));
        sb.append(XmlUtils.toXmlElement("dver", TelveLiaController.deviceVersion));
        sb.append("</startupInfo>");
        return toUtf8Bytes(sb);
    }

    /**
     * Builds the cf content-feed message. The session fields shared with the other messages come
     * first, then cht, the paging arguments, the image and screen values, an optional rd and
     * finally gz. It is public and leaves lastRequest untouched, so calling it alone sends
     * nothing.
     */
    public static byte[] buildContentRequest(int viewType, int pageIndex, int groupCount, int catNo, String newsId, int imageSize, String categoryId) {
        StringBuffer sb = new StringBuffer();
        sb.append("<cf src=\"android\">");
        sb.append(XmlUtils.toXmlElement("ch", TelveLiaController.channel));
        sb.append(XmlUtils.toXmlElement("act", ServerSession.accountType));
        sb.append(XmlUtils.toXmlElement("id", ServerSession.userId));
        sb.append(XmlUtils.toXmlElement("c", ServerSession.msisdn));
        sb.append(XmlUtils.toXmlElement("k", ServerSession.newsSessionKey));
        sb.append(XmlUtils.toXmlElement("pvi", ServerSession.provinceId));
        sb.append(XmlUtils.toXmlElement("lo", String.valueOf(ServerSession.longitude)));
        sb.append(XmlUtils.toXmlElement("la", String.valueOf(ServerSession.latitude)));
        sb.append(XmlUtils.toXmlElement("ver", ServerSession.appVersion));
        // "cht" is 3 whenever the app is not in saving mode, or a slide view is open, or it is in
        // offline mode. It is 0 only in saving mode with no slide view open and not offline.
        if (!TelveLiaController.isPaused() || TelveLiaController.isSlideOpen() || TelveLiaController.isOfflineMode()) {
            sb.append(XmlUtils.toXmlElement("cht", 3));
        } else {
            sb.append(XmlUtils.toXmlElement("cht", 0));
        }
        sb.append(XmlUtils.toXmlElement("vt", viewType));
        sb.append(XmlUtils.toXmlElement("pi", pageIndex));
        sb.append(XmlUtils.toXmlElement("gi", groupCount));
        sb.append(XmlUtils.toXmlElement("ci", catNo));
        sb.append(XmlUtils.toXmlElement("ni", newsId));
        sb.append(XmlUtils.toXmlElement("ic", imageSize));
        sb.append(XmlUtils.toXmlElement("is", TelveLiaController.imageScale));
        sb.append(XmlUtils.toXmlElement("sw", TelveLiaController.screenWidth));
        sb.append(XmlUtils.toXmlElement("sh", TelveLiaController.screenHeight));
        // rd is left out entirely only when categoryId is null; an empty string is still written.
        if (categoryId != null) {
            sb.append(XmlUtils.toXmlElement("rd", categoryId, true));
        }
        sb.append(XmlUtils.toXmlElement("gz", String.valueOf(TelveLiaController.useGzip)));
        sb.append("</cf>");
        return toUtf8Bytes(sb);
    }

    /**
     * Builds the cs search message. Unlike cf, it adds the district ID as dti, writes the language
     * argument under ic, and writes key as rd without a null check.
     */
    public static byte[] buildSearchRequest(int type, int day, int language, String key) {
        StringBuffer sb = new StringBuffer();
        sb.append("<cs src=\"android\">");
        sb.append(XmlUtils.toXmlElement("ch", TelveLiaController.channel));
        sb.append(XmlUtils.toXmlElement("act", ServerSession.accountType));
        sb.append(XmlUtils.toXmlElement("id", ServerSession.userId));
        sb.append(XmlUtils.toXmlElement("c", ServerSession.msisdn));
        sb.append(XmlUtils.toXmlElement("k", ServerSession.newsSessionKey));
        sb.append(XmlUtils.toXmlElement("pvi", ServerSession.provinceId));
        sb.append(XmlUtils.toXmlElement("dti", ServerSession.districtId));
        sb.append(XmlUtils.toXmlElement("lo", String.valueOf(ServerSession.longitude)));
        sb.append(XmlUtils.toXmlElement("la", String.valueOf(ServerSession.latitude)));
        sb.append(XmlUtils.toXmlElement("ver", ServerSession.appVersion));
        sb.append(XmlUtils.toXmlElement("ic", language));
        sb.append(XmlUtils.toXmlElement("is", TelveLiaController.imageScale));
        sb.append(XmlUtils.toXmlElement("sw", TelveLiaController.screenWidth));
        sb.append(XmlUtils.toXmlElement("sh", TelveLiaController.screenHeight));
        sb.append(XmlUtils.toXmlElement("iti", type));
        sb.append(XmlUtils.toXmlElement("nd", day));
        sb.append(XmlUtils.toXmlElement("rd", key, true));
        sb.append(XmlUtils.toXmlElement("gz", String.valueOf(TelveLiaController.useGzip)));
        sb.append("</cs>");
        return toUtf8Bytes(sb);
    }

    /**
     * getBytes with a charset name declares UnsupportedEncodingException, so the try is required
     * to compile; the catch falls back to the platform default charset.
     */
    private static byte[] toUtf8Bytes(StringBuffer sb) {
        try {
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return sb.toString().getBytes();
        }
    }

    /**
     * Behaves like stopSocket, but clears the reference even when it is already null, then pauses
     * 100 ms through sleepQuietly before logging.
     */
    public static void closeTelveLiaConnection() {
        if (socketThread != null) {
            socketThread.closeSocket();
        }
        socketThread = null;
        AppHelper.sleepQuietly(100L);
        TelveLiaLog.info("DataServices", "Close TelveLia Connection");
    }

    /**
     * Startup info is stored under the fixed name startupinfo, which readStartupInfo reads back.
     */
    public static void saveStartupInfo(byte[] data) {
        FileStorage.saveToFile(TelveLiaController.appContext, "startupinfo", data);
    }

    public static byte[] readStartupInfo() {
        return FileStorage.readFromFile(TelveLiaController.appContext, "startupinfo");
    }

    /**
     * The save, remove and read methods take any caller-chosen name in the same namespace as
     * startupinfo, sites_fp, topnews_data and the keyword files, so those names overlap with them.
     */
    public static void saveData(String name, byte[] data) {
        FileStorage.saveToFile(TelveLiaController.appContext, name, data);
    }

    public static void removeData(String name) {
        FileStorage.deleteFile(TelveLiaController.appContext, name);
    }

    public static byte[] readData(String name) {
        return FileStorage.readFromFile(TelveLiaController.appContext, name);
    }

    public static void saveSitesFingerprint(byte[] fp) {
        FileStorage.saveToFile(TelveLiaController.appContext, "sites_fp", fp);
    }

    public static byte[] readSitesFingerprint() {
        return FileStorage.readFromFile(TelveLiaController.appContext, "sites_fp");
    }

    public static void saveKeywordCategories(byte[] data) {
        FileStorage.saveToFile(TelveLiaController.appContext, "keyword_categories", data);
    }

    public static void saveKeywordNews(byte[] data) {
        FileStorage.saveToFile(TelveLiaController.appContext, "keyword_news", data);
    }

    public static void saveKeywordRaovat(byte[] data) {
        FileStorage.saveToFile(TelveLiaController.appContext, "keyword_raovat", data);
    }

    /**
     * A null context falls back to TelveLiaController.appContext. The three keyword readers are
     * the only readers here that take a context.
     */
    public static byte[] readKeywordCategories(Context context) {
        Context ctx = context;
        if (ctx == null) {
            ctx = TelveLiaController.appContext;
        }
        return FileStorage.readFromFile(ctx, "keyword_categories");
    }

    public static byte[] readKeywordNews(Context context) {
        Context ctx = context;
        if (ctx == null) {
            ctx = TelveLiaController.appContext;
        }
        return FileStorage.readFromFile(ctx, "keyword_news");
    }

    public static byte[] readKeywordRaovat(Context context) {
        Context ctx = context;
        if (ctx == null) {
            ctx = TelveLiaController.appContext;
        }
        return FileStorage.readFromFile(ctx, "keyword_raovat");
    }

    public static void saveTopNewsData(byte[] content) {
        FileStorage.saveToFile(TelveLiaController.appContext, "topnews_data", content);
    }

    public static byte[] readTopNewsData() {
        return FileStorage.readFromFile(TelveLiaController.appContext, "topnews_data");
    }

    /**
     * The site cache name is site_<siteId>_<viewType>, so site 7 with view type 2 gives site_7_2;
     * readSiteData builds the same name.
     */
    public static void saveSiteData(int siteId, int viewType, byte[] content) {
        FileStorage.saveToFile(TelveLiaController.appContext, new StringBuffer("site_").append(siteId).append('_').append(viewType).toString(), content);
    }

    public static byte[] readSiteData(int siteId, int viewType) {
        return FileStorage.readFromFile(TelveLiaController.appContext, new StringBuffer("site_").append(siteId).append('_').append(viewType).toString());
    }

    /**
     * Category pages go under telvelia/categories in internal storage, or under the categories
     * folder on the SD card, named <siteId>_<categoryId>, for example 7_12. The flag is read on
     * every call, so after usingInternalCache changes, reads look only in the new location.
     */
    public static void saveCategoryData(int siteId, int categoryId, byte[] content) {
        if (TelveLiaController.usingInternalCache) {
            FileStorage.saveInternal(TelveLiaController.appContext, "telvelia/categories", new StringBuffer("").append(siteId).append('_').append(categoryId).toString(), content);
        } else {
            FileStorage.saveToSDCard("/Android/data/com.example.newsreader/categories", new StringBuffer("").append(siteId).append('_').append(categoryId).toString(), content);
        }
    }

    public static byte[] readCategoryData(int siteId, int categoryId) {
        if (TelveLiaController.usingInternalCache) {
            return FileStorage.readInternal(TelveLiaController.appContext, "telvelia/categories", new StringBuffer("").append(siteId).append('_').append(categoryId).toString());
        }
        return FileStorage.readFromSDCard("/Android/data/com.example.newsreader/categories", new StringBuffer("").append(siteId).append('_').append(categoryId).toString());
    }

    /**
     * The item key is <siteId>_<categoryId>_<newsId>, for example 7_12_345. Items share the
     * categories folder with category pages named like 7_12, and clearUnusedCache reads every file
     * in that folder for ni values.
     */
    public static String buildCategoryKey(int siteId, int categoryId, int newsId) {
        return new StringBuffer("").append(siteId).append('_').append(categoryId).append('_').append(newsId).toString();
    }

    public static void saveCategoryItem(int siteId, int categoryId, int newsId, byte[] content) {
        if (TelveLiaController.usingInternalCache) {
            FileStorage.saveInternal(TelveLiaController.appContext, "telvelia/categories", buildCategoryKey(siteId, categoryId, newsId), content);
        } else {
            FileStorage.saveToSDCard("/Android/data/com.example.newsreader/categories", buildCategoryKey(siteId, categoryId, newsId), content);
        }
    }

    public static void removeCategoryItem(int siteId, int categoryId, int newsId) {
        if (TelveLiaController.usingInternalCache) {
            FileStorage.deleteInternalFile(TelveLiaController.appContext, "telvelia/categories", buildCategoryKey(siteId, categoryId, newsId));
        } else {
            FileStorage.deleteSDCardFile("/Android/data/com.example.newsreader/categories", buildCategoryKey(siteId, categoryId, newsId));
        }
    }

    public static byte[] readCategoryItem(int siteId, int categoryId, int newsId) {
        if (TelveLiaController.usingInternalCache) {
            return FileStorage.readInternal(TelveLiaController.appContext, "telvelia/categories", buildCategoryKey(siteId, categoryId, newsId));
        }
        return FileStorage.readFromSDCard("/Android/data/com.example.newsreader/categories", buildCategoryKey(siteId, categoryId, newsId));
    }

    /**
     * News bodies are named by their decimal ID, and the boolean comes straight from the storage
     * call.
     */
    public static boolean saveNews(int newsId, byte[] content) {
        if (TelveLiaController.usingInternalCache) {
            return FileStorage.saveInternal(TelveLiaController.appContext, "telvelia/news", String.valueOf(newsId), content);
        }
        return FileStorage.saveToSDCard("/Android/data/com.example.newsreader/news", String.valueOf(newsId), content);
    }

    public static byte[] readNews(int newsId) {
        if (TelveLiaController.usingInternalCache) {
            return FileStorage.readInternal(TelveLiaController.appContext, "telvelia/news", String.valueOf(newsId));
        }
        return FileStorage.readFromSDCard("/Android/data/com.example.newsreader/news", String.valueOf(newsId));
    }

    /**
     * Favorites always use the internal favorites folder, whatever usingInternalCache says; that
     * folder name is not under telvelia, which is the folder passed to deleteInternalDir.
     */
    public static boolean saveFavorite(int newsId, byte[] content) {
        return FileStorage.saveInternal(TelveLiaController.appContext, "favorites", String.valueOf(newsId), content);
    }

    public static boolean removeFavorite(int newsId) {
        return FileStorage.deleteInternalFile(TelveLiaController.appContext, "favorites", String.valueOf(newsId));
    }

    public static byte[] readFavorite(int newsId) {
        return FileStorage.readInternal(TelveLiaController.appContext, "favorites", String.valueOf(newsId));
    }

    /**
     * Builds an nl list from the stored favorite bodies. pi is fixed at 1, then each positive ID
     * is read and its content inserted, walking newsIds from last to first, and vt carries
     * totalItems. For example, [3, 0, 8] inserts 8 and then 3 and skips 0. A null or empty list,
     * or any exception, gives null; a missing favorite is logged and skipped.
     */
    public static String buildFavoriteItemList(List<Integer> newsIds, int totalItems) {
        String tag = "readFavoriteItemList";
        try {
            if (newsIds != null) {
                if (newsIds.size() >= 1) {
                    TelveLiaLog.info(tag, new StringBuffer("Start read favourite item list: ").append(newsIds).toString());
                    XmlBuilder xb = new XmlBuilder("nl");
                    xb.addIntElement("pi", 1);
                    for (int i = newsIds.size() - 1; i >= 0; i--) {
                        int newsId = newsIds.get(i);
                        if (newsId > 0) {
                            byte[] content = readFavorite(newsId);
                            if (content != null) {
                                // Stored bytes are decoded as UTF-8 and added as raw markup, so
                                // each favorite's content is expected to be an XML fragment
                                // already.
                                xb.addRaw(new String(content, "UTF-8"));
                            } else {
                                TelveLiaLog.error(tag, new StringBuffer("Error read favorite news: ").append(newsId).toString());
                            }
                        }
                    }
                    xb.addIntElement("vt", totalItems);
                    // build() is called twice, once for the log and once for the returned value.
                    TelveLiaLog.info(tag, new StringBuffer("Read favorite item list: ").append(xb.build()).toString());
                    return xb.build();
                }
            }
            return null;
        } catch (Exception e) {
            TelveLiaLog.errorWithStack(tag, "Read cached news list error", e);
            return null;
        }
    }

    /**
     * The internal branch measures through ctx; the SD card branch does not use ctx.
     */
    public static final long getCacheSize(Context ctx) {
        if (TelveLiaController.usingInternalCache) {
            return FileStorage.getInternalCacheSize(ctx);
        }
        return FileStorage.getTelveliaCacheSize();
    }

    /**
     * Reports free space where the cache lives: the root filesystem for internal storage,
     * otherwise the SD card. ctx is not used in either branch.
     */
    public static final long getAvailableSpace(Context ctx) {
        if (TelveLiaController.usingInternalCache) {
            return FileStorage.getRootFreeSpace();
        }
        return FileStorage.getSDCardFreeSpace();
    }

    /**
     * Runs one call at a time, because the static method locks the class. With deleteAllCache, the
     * whole cache folder is removed. Otherwise it gathers every news ID still referenced, from ni
     * tags in category files, favorite keys and site top news, then deletes images whose name
     * prefix is not among them; news and category files are left in place. closeApp leads to
     * exitApp on either path.
     */
    public static synchronized void clearUnusedCache(Context context, boolean deleteAllCache, boolean closeApp) {
        String tag = "clearUnusedCached";
        if (deleteAllCache) {
            if (TelveLiaController.usingInternalCache) {
                TelveLiaLog.warn(tag, "Start delete caching files from internal memory...");
                FileStorage.deleteInternalDir(context, "telvelia");
            } else {
                TelveLiaLog.warn(tag, "Start delete caching files from SD card...");
                // This SD card path is the app's whole data folder, which holds the categories,
                // news and images folders used elsewhere in this class.
                FileStorage.deleteSDCardDir("/Android/data/com.example.newsreader/");
            }
        } else {
            // IDs of news still referenced by cached categories, favorites and sites
            HashMap<String, Boolean> categoryNews = new HashMap<>();
            try {
                long t = System.currentTimeMillis();
                TelveLiaLog.info(tag, "Start get news ID in categories..");
                File folder;
                if (TelveLiaController.usingInternalCache) {
                    folder = FileStorage.getInternalFile(context, "telvelia/categories", "");
                } else {
                    folder = new File(FileStorage.getSDCardPath("/Android/data/com.example.newsreader/categories", ""));
                }
                if (folder.exists()) {
                    FileInputStream fileInputStream = null;
                    for (File file : folder.listFiles()) {
                        try {
                            fileInputStream = new FileInputStream(file);
                            byte[] bytes = new byte[fileInputStream.available()];
                            fileInputStream.read(bytes);
                            fileInputStream.close();
                            fileInputStream = null;
                            // Every ni value in the decoded file is recorded. IDs stay strings so
                            // they compare directly with image name prefixes.
                            for (String id : XmlParser.findAllTagValues(XmlUtils.decodeXml(bytes), "ni")) {
                                categoryNews.put(id, Boolean.valueOf(true));
                            }
                            AppHelper.sleepQuietly(10L);
                        } catch (Exception e) {
                            TelveLiaLog.errorWithStack("TelveLia", new StringBuffer("Clear cached file error: ").append(file.getAbsolutePath()), e);
                        } finally {
                            if (fileInputStream != null) {
                                try {
                                    fileInputStream.close();
                                    fileInputStream = null;
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
                // Favorite IDs count as referenced when the set exists, so their images survive
                // even if no category lists them.
                if (SiteData.newsFavoriteSet != null) {
                    for (int i = 0; i < SiteData.newsFavoriteSet.size(); i++) {
                        categoryNews.put(String.valueOf(SiteData.newsFavoriteSet.keyAt(i)), Boolean.valueOf(true));
                    }
                }
                // A site's top news ID is kept only when it is present and positive.
                for (int i = 0; i < SiteData.siteList.size(); i++) {
                    SiteInfo site = SiteData.getSiteAt(i);
                    if (site != null && site.topNewsId != null && site.topNewsId > 0) {
                        categoryNews.put(String.valueOf(site.topNewsId), Boolean.valueOf(true));
                    }
                }
                TelveLiaLog.info(tag, "Start check all images...");
                if (TelveLiaController.usingInternalCache) {
                    folder = FileStorage.getInternalFile(context, "telvelia/images", "");
                } else {
                    folder = new File(FileStorage.getSDCardPath("/Android/data/com.example.newsreader/images", ""));
                }
                if (folder.exists()) {
                    for (File image : folder.listFiles()) {
                        // Image file names start with the news ID followed by '_'
                        String fileName = image.getName();
                        int pos = fileName.indexOf(95);
                        if (pos != -1) {
                            String imgNewsId = fileName.substring(0, pos);
                            // For example, image 345_1.jpg is deleted only if 345 was not
                            // collected. A name without '_' gives pos -1 and is never deleted.
                            if (!categoryNews.containsKey(imgNewsId)) {
                                TelveLiaLog.debug(tag, new StringBuffer("Clear cached, remove image: ").append(image.getPath()).toString());
                                image.delete();
                                AppHelper.sleepQuietly(15L);
                            }
                        }
                    }
                }
                TelveLiaLog.info(tag, new StringBuffer("Clear cached finished! Total time = ").append(System.currentTimeMillis() - t).toString());
                categoryNews.clear();
            } catch (Exception e) {
                TelveLiaLog.errorWithStack(tag, new StringBuffer("clearCached error: ").append(e.getMessage()).toString(), e);
            }
        }
        // Exit is requested even after a full delete.
        if (closeApp) {
            exitApp();
        }
    }

    /**
     * Waits for TelveLiaController.isBusy to turn false and then ends the process with
     * System.exit(0), unless a restart is underway or pending. If the app is still busy after the
     * last poll, it goes on anyway. An InterruptedException from the sleep, or any other
     * exception, is logged instead of thrown.
     */
    public static void exitApp() {
        try {
            // Waits while the app is busy, up to 11 polls of 150 ms, about 1.65 s.
            exitWaitCount = 0;
            while (TelveLiaController.isBusy() && exitWaitCount < 11) {
                exitWaitCount++;
                Thread.sleep(150);
            }
            // When either restart check holds, the method returns and the process stays alive.
            if (TelveLiaController.isRestarting() || TelveLiaController.restartPending) {
                TelveLiaLog.info("TelveLia", "User restart Telvelia, NOT request killing TelveLia!");
                return;
            }
            TelveLiaLog.info("TelveLia", "Request killing TelveLia...");
            System.exit(0);
            TelveLiaLog.info("TelveLia", "TelveLia app is killed.");
        } catch (Exception e) {
            TelveLiaLog.errorWithStack("TelveLia", new StringBuffer("Error killing TelveLia: ").append(e.getMessage()), e);
        }
    }
}
