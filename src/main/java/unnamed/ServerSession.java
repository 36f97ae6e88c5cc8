/*
 * Keeps the app's session, registration and settings state in static fields, shared with
 * TelveLiaController, AppHelper and SiteData. It loads that state from the "BnStore"
 * SharedPreferences file and updates it from server replies, which are read with XmlParser tag
 * lookups. loadUserInfo restores the stored values at start and creates a device UUID when none is
 * stored. parseStartupInfo then sets the server time offset, hosts, user id, session key and
 * update info. parseRegisterResponse records a verified registration. saveUserInfo writes general
 * settings and front page items asynchronously, while saveRegisterInfo writes the credential
 * fields synchronously.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.UUID;

public class ServerSession {
    // Startup parameters
    // -------------------------------------------------------------------------
    public static String appVersion;
    /**
     * Restored from the "accountTypeId" key and replaced by the "act" tag of a verified
     * registration reply.
     */
    public static int accountType = 0;

    // registration state
    public static byte unregisteredStatus = 0;
    public static byte pendingStatus = 1;
    public static byte registeredStatus = 3;

    // application state
    public static boolean startupLoaded = false;
    /**
     * Milliseconds, derived from the "t" tag in seconds; it is set to -1 when parsing the startup
     * reply throws.
     */
    public static long serverTime = 0;
    public static long lastCheckTime = 0;
    public static long lastUpdateTime = 0;
    /**
     * Default is 600000 ms; parseStartupInfo replaces it with the "ct" tag and never lets it fall
     * below 60000 ms.
     */
    public static int refreshIntervalMs = 1000 * 60 * 10 ; // 10 min
    /**
     * Stays -1 until loadUserInfo reads "registerStep", which uses this current value as its
     * default.
     */
    public static int registerStep = -1;

    /**
     * Zero means no user id yet; parseStartupInfo reads the "id" tag only while it is zero.
     */
    public static int userId = 0;
    public static String deviceUuid= "";
    public static String youtubeKey= "";
    public  static String serverHost = "";

    public static String userName = "";
    public static String msisdn = "";
    public static String userKey = "";
    /**
     * Comes from the "si" tag of the startup reply, or equals userKey right after a verified
     * registration.
     */
    public static String newsSessionKey = "";
    /**
     * loadUserInfo reads the stored value only while this is below 1, so a time already set in
     * memory is kept.
     */
    public static long registerTime = 0;

    public static String provinceName;
    public static String pendingText1 = "";
    public static String pendingText2 = "";
    public static String pendingText3 = "";
    public static String pendingText4 = "";
    public static String pendingText5 = "";
    public static String pendingText6 = "";
    public static String pendingText7 = "";

    public static String  frontpageName = "";
    public static String  frontpageSlogan  = "";
    public static int cachedTime = 0;
    public static boolean updateAvailable = false;
    public static String updateLink = null;
    public static String versionCode = null;
    public static String minVersionCode = null;
    public static boolean showVotePrompt = false;
    public static boolean voted = false;
    public static boolean autoChangeLoadMode = false;
    public static boolean askedLoadMode = false;
    public static boolean askedImagePreload = false;
    public static boolean askedPushMessage = false;
    /**
     * Counter stored under "logCount"; when not voted and it is a multiple of 3 (for example 6,
     * since 6 % 3 == 0), loadUserInfo sets showVotePrompt.
     */
    public static int logCount = 0;

    public static int regionId = 1;
    public static int provinceId = 0;
    public static int districtId = 0;
    public static String gcmRegId = "";
    public static String latlong = "";
    public static double latitude = 0;
    public static double longitude = 0;

    public static void reset(){
    }

    /**
     * Parse startup info response
     * @param responseMessage
     */
    public static void parseStartupInfo(String responseMessage) {
        // Null text, text without "startupInfo" or text containing the "<st>103</st>" marker
        // returns at once and leaves every field unchanged.
        if (responseMessage == null ||
            responseMessage.indexOf("startupInfo") == -1 ||
            responseMessage.indexOf("<st>103</st>") != -1) {
            TelveLiaLog.debug("ServerInfo", "Init startup info error. Server info response null or invalid.");
            return;
        }

        try {
            // Parse current time
            int currentTime = XmlParser.findIntTagValue(responseMessage, "t");
            if (currentTime > 0) {
                // Assigning to the long field before multiplying makes the multiplication long
                // arithmetic, so seconds times 1000 does not wrap as an int would.
                serverTime = currentTime; serverTime = serverTime * 1000;
                TelveLiaLog.debug("ServerInfo", "Current server time: " + serverTime);
                // calculate time offset
                AppHelper.timeOffset = (int) (serverTime - System.currentTimeMillis());
                TelveLiaLog.debug("ServerInfo", "Timer offset = " + AppHelper.timeOffset);
            }

            // Whatever findIntTagValue returns for this tag, a result under one minute is raised
            // to 60000 ms; for example ct = 30000 becomes 60000.
            refreshIntervalMs = XmlParser.findIntTagValue(responseMessage, "ct" );

            // Enforce a minimum refresh interval of one minute
            if (ServerSession.refreshIntervalMs < 1000 * 60 ) {
                ServerSession.refreshIntervalMs = 1000 * 60;
            }
            // Server IP list
            String serversIP = XmlParser.findTagValue(responseMessage, "ip");
            if (serversIP != null) {
                int virtualHostSepPos = 0;
                int imageHostSepPos = 0;
                virtualHostSepPos = serversIP.indexOf(',');
                TelveLiaLog.debug("ServerInfo", "IP list response: " + serversIP );
                // A comma at index 0 or no comma at all skips both hosts, because imageHostSepPos
                // then stays 0.
                if (virtualHostSepPos > 0) {
                    String testHost = serversIP.substring(0, virtualHostSepPos).trim();
                    TelveLiaLog.debug("ServerInfo", "TELVELIA IP: " + testHost );
                    if (TelveLiaController.primaryServerHost != testHost && !TelveLiaController.primaryServerHost.equals(testHost)) {
                        TelveLiaController.primaryServerHost = testHost;
                        TelveLiaLog.debug("ServerInfo", "Server redirect to " + TelveLiaController.primaryServerHost );
                    }

                    // Get images IP (separated by commas)
                    imageHostSepPos = serversIP.indexOf(',', virtualHostSepPos + 1);
                 }

                // Get image ip address
                if (imageHostSepPos > (virtualHostSepPos + 1) && (virtualHostSepPos + 1) > 0) {
                    TelveLiaController.thirdServerHost = serversIP.substring(virtualHostSepPos + 1, imageHostSepPos).trim();
                    TelveLiaLog.debug("ServerInfo", "IMAGE IP: " + TelveLiaController.thirdServerHost);
                }
            }

            // A negative id is reset to 0 and not saved. Any other value, zero included, triggers
            // a full saveUserInfo, which also stores the hosts set above.
            if (userId == 0) {
                userId = XmlParser.findIntTagValue(responseMessage, "id");
                TelveLiaLog.debug("ServerInfo", "User id is: " + userId);
                if( userId < 0 ) {
                    userId = 0;
                } else {
                    saveUserInfo(TelveLiaController.appContext);
                }
            }

            // A missing "si" tag yields "", which still overwrites the previous newsSessionKey.
            String serverResponseSession = XmlParser.findTagValueOrDefault(responseMessage, "si", "");
            newsSessionKey = serverResponseSession;
            TelveLiaLog.debug("ServerInfo", "Got news session key. userId: " + userId );

            // A registered user who gets no session key loses the key, is set back to
            // unregisteredStatus with registerTime 0, and this is committed at once, so
            // isRegistered is false from here on and after a restart.
            if (serverResponseSession.length() < 1 && ServerSession.isRegistered()) {
                // registered, but the server returned no session key
                userKey = "";
                ServerSession.registerStep = registerStep = unregisteredStatus;
                ServerSession.registerTime = 0; ServerSession.saveRegisterInfo(TelveLiaController.appContext);
                TelveLiaLog.error("ServerInfo", "Invalid user key response. User need re-register!!!" );
            }

            // Current version parsed
            versionCode = XmlParser.findTagValue(responseMessage, "vc");
            minVersionCode = XmlParser.findTagValue(responseMessage, "vcm");

            // Parse application information
            provinceName = XmlParser.findTagValue(responseMessage, "pvn");
            if( provinceName == null) provinceName = "";
            TelveLiaLog.debug("ServerInfo", "Province name is: " + provinceName );

            // When "v" is missing the default "5.0.0" is compared. Only the characters at index 0
            // and 2 are compared, so appVersion must already hold at least three characters. For
            // app "4.2.1" against server "4.3.0" the first characters match and '2' < '3', so an
            // update is offered. updateAvailable is set only when a "vl" link is also present.
            String serverVersion = XmlParser.findTagValueOrDefault(responseMessage, "v", "5.0.0");
            if (serverVersion != null && serverVersion.length() > 3
                    && (appVersion.charAt(0) < serverVersion.charAt(0)
                    || (appVersion.charAt(0) == serverVersion.charAt(0) && appVersion.charAt(2) < serverVersion.charAt(2)))) {
                appVersion = serverVersion;
                updateLink = XmlParser.findTagValue(responseMessage, "vl");
                if (updateLink != null) {
                    updateAvailable = true;
                    TelveLiaLog.debug("ServerInfo", "News version found. Update link = " + updateLink);
                }
            }

            // The variable is reused for the "svid" and "ytid" tags; missing or empty values leave
            // the controller's current values in place.
            serverResponseSession = XmlParser.findTagValue(responseMessage, "svid");
            if (serverResponseSession != null && serverResponseSession.length() > 0) {
                TelveLiaController.gcmSenderId = serverResponseSession;
            }
            // Youtube Key
            serverResponseSession = XmlParser.findTagValue(responseMessage, "ytid");
            if (serverResponseSession != null && serverResponseSession.length() > 0) {
                TelveLiaController.youtubeKey = serverResponseSession;
                TelveLiaLog.info("ServerInfo", "Response youtube key received." );
            }
            // Set only when every step above finished without throwing.
            ServerSession.startupLoaded = true;
            TelveLiaLog.debug("ServerInfo", "Load startup info done. Current account type: " + accountType );
        } catch (Exception e) {
            // Fields changed before the exception keep their new values; only serverTime is marked
            // with -1.
            serverTime = -1;
            TelveLiaLog.debug("ServerInfo", "Error parse startup info: " + e.getMessage() );
            e.printStackTrace();
            return;
        }
    }

    public static void parseRegisterResponse(String responseMessage) {
        // parse register response
        try {
            TelveLiaLog.debug("ServerInfo", "Resister verify response received." );
            // Any status other than 1 leaves all state unchanged and saves nothing.
            int userStatus = XmlParser.findIntTagValue(responseMessage, "ust");
            if (userStatus == 1) {
                registerStep = registeredStatus;
                userKey = XmlParser.findTagValue(responseMessage, "k");
                msisdn = XmlParser.findTagValue(responseMessage, "c");
                // Parse user id
                userId = XmlParser.findIntTagValue(responseMessage, "id");
                // Using the user key as the session key lets requests made right after
                // registration run without a new startup reply.
                newsSessionKey = userKey;

                // Get account type
                if (XmlParser.findIntTagValue(responseMessage, "act" ) != -1) {
                    // updated account type
                    accountType = XmlParser.findIntTagValue(responseMessage, "act" );
                    TelveLiaLog.debug("ServerInfo", "Server response account type: " + accountType );
                }

                // registerTime is not changed here, so its current value is what gets saved.
                saveRegisterInfo(TelveLiaController.appContext);
            }
        } catch (Exception e) {
            TelveLiaLog.errorWithStack("ServerInfo", "Parse vefiy user error.", e);
        }
    }

    public static boolean isRegistered() {
        return registerStep == registeredStatus;
    }

    /**
     * Opens "BnStore" in mode 0 (private). A newly generated UUID is only kept in memory and flags
     * a new installation; it reaches storage when saveUserInfo runs.
     */
    public static void loadUserInfo(Context context) {
        // get credential info
        final SharedPreferences settings = context.getSharedPreferences("BnStore", 0);
        deviceUuid = settings.getString("uuId", "");
        if (deviceUuid.length() < 1) {
            deviceUuid = UUID.randomUUID().toString();
            TelveLiaController.newInstallation = true;
            TelveLiaLog.info("loadUserInfo", "Create new UUID for this installation: " + deviceUuid);
        }

        accountType = settings.getInt("accountTypeId", 0);

        userId = settings.getInt("userId", 0);

        // Region and location data
        regionId = settings.getInt("regionId", 0);
        provinceId = settings.getInt("provinceId", 0);
        districtId = settings.getInt("districtId", 0);
        // Coordinates are stored as strings under "longtitude" and "latitude". If the latitude
        // fails to parse, the longitude has already been updated; if the longitude fails, both
        // keep their previous values.
        String strLong = settings.getString("longtitude","0.0");
        String strLat = settings.getString("latitude","0.0");
        try{
            longitude = Double.parseDouble(strLong);
            latitude = Double.parseDouble(strLat);
        } catch (Exception e) {
            TelveLiaLog.error("Initialize", "Error parse long/lat");
        }

        // previous showing mode
        gcmRegId = settings.getString("gcmRegId", "");
        // Most controller settings use their current value as the default, so a key that is
        // missing from storage leaves that setting unchanged.
        TelveLiaController.frontpageShowOption = settings.getInt("frontpageShowOption", 2);
        frontpageName = settings.getString("frontpageName", "");
        frontpageSlogan  = settings.getString("frontpageSlogan", "");
        TelveLiaController.setPaused(settings.getBoolean("savingMode", false));
        // In paused (saving) mode the app always starts at state 0, ignoring the stored tab.
        if (TelveLiaController.isPaused()) {
            TelveLiaController.startupState = 0;
        } else {
            TelveLiaController.startupState = settings.getInt("currentTab", 0);
        }
        TelveLiaController.usingInternalCache = settings.getBoolean("cachedPosition", TelveLiaController.usingInternalCache);
        TelveLiaController.autoRefresh = settings.getBoolean("cachedOffLine", TelveLiaController.autoRefresh);
        TelveLiaController.offlineLoadTime = settings.getInt("cachedTime", TelveLiaController.offlineLoadTime);
        TelveLiaController.layoutMode = settings.getInt("selectedTheme", 1);
        TelveLiaController.fullScreen = settings.getBoolean("isFullScreen", TelveLiaController.fullScreen);
        TelveLiaController.hotNewsSubscribed = settings.getBoolean("isSubcribeHotNews", TelveLiaController.hotNewsSubscribed);
        TelveLiaController.robotoFont = settings.getBoolean("fontRoboto", TelveLiaController.robotoFont);
        TelveLiaController.themeFontSize = settings.getInt("fontSize", TelveLiaController.themeFontSize);
        TelveLiaController.fontSizeAdjust = settings.getInt("fontSizeAdjust", TelveLiaController.fontSizeAdjust);
        TelveLiaController.preloadImageCount = settings.getInt("defaultCachedImages", 3);
        TelveLiaController.connectionType = settings.getInt("connectionType", 0);
        // A height offset already measured in this run is not overwritten by the stored one.
        if( TelveLiaController.screenHeightOffset == 0 )
            TelveLiaController.screenHeightOffset = settings.getInt("screenHeightOffset", 0);

        if( registerTime < 1 )
            registerTime = settings.getLong("registerTime", registerTime);

        userKey = settings.getString("userKey", userKey);
        msisdn = settings.getString("msisdn", msisdn);
        userName = settings.getString("userName", userName);
        registerStep = settings.getInt("registerStep", registerStep);

        // Update time offset
        AppHelper.timeOffset = settings.getInt("timerOffset", AppHelper.timeOffset);

        // Last position
        TelveLiaController.primaryServerHost = settings.getString("socketHost", TelveLiaController.primaryServerHost);
        TelveLiaController.primaryServerPort = settings.getInt("socketPort", TelveLiaController.primaryServerPort);
        TelveLiaController.thirdServerHost = settings.getString("imageHost", TelveLiaController.thirdServerHost);
        TelveLiaController.thirdServerPort = settings.getInt("imagePort", TelveLiaController.thirdServerPort);

        // dataVersion is read once here; the value set below is what saveUserInfo writes back.
        TelveLiaController.startupVersion = settings.getInt("dataVersion", 0);
        // With no stored data version but a known user, font size comes from the screen class and
        // density. The version set below is saved with the settings, so this happens only once
        // and the user's own size is kept afterwards.
        if (TelveLiaController.startupVersion == 0 && userId > 0) {
            TelveLiaController.dataUpgraded = true;
            if (TelveLiaController.screenSizeClass <= TelveLiaController.screenSizeNormal &&
                    TelveLiaController.screenDensity <= 320) {
                // optimize for normal to small size
                TelveLiaController.themeFontSize = 1;
            } else {
                TelveLiaController.themeFontSize = 2;
            }
            TelveLiaController.fontSizeAdjust = 0;
        }
        TelveLiaController.startupVersion = 1;

        voted = settings.getBoolean("voted", false);
        // Defaults to 1 when never stored, so a first run does not show the prompt.
        logCount = settings.getInt("logCount", 1);
        if (! voted && (logCount % 3) == 0) {
            showVotePrompt = true;
        }

        autoChangeLoadMode = settings.getBoolean("autoChangeLoadMode", false);
        askedLoadMode = settings.getBoolean("askedLoadMode", false);
        askedImagePreload = settings.getBoolean("askedImagePreload", false);
        askedPushMessage= settings.getBoolean("askedPushMessage", false);

        // load home screen items
        loadFrontpageItems( settings );
    }

    /**
     * Writes only the "gcmRegId" key, asynchronously with apply, and does not change the gcmRegId
     * field. A later saveUserInfo writes the field's value to the same key.
     */
    public static void saveGcmRegId( Context context, String regId) {
        // Save to shared storage
        final SharedPreferences settings = context.getSharedPreferences("BnStore", 0);
        final SharedPreferences.Editor editor = settings.edit();

        // normal settings
        editor.putString("gcmRegId", regId);

        // Commit data to disk
        editor.apply();
    }

    /**
     * Mirrors the keys read by loadUserInfo, except that the registration fields other than userId
     * are left to saveRegisterInfo. apply returns before the data is on disk.
     */
    public static void saveUserInfo(Context context) {
        // Save to shared storage
        final SharedPreferences settings = context.getSharedPreferences("BnStore", 0);
        final SharedPreferences.Editor editor = settings.edit();

        // normal settings
        editor.putString("uuId", deviceUuid);
        editor.putInt("accountTypeId", accountType);
        editor.putInt("userId", userId);
        editor.putInt("regionId", regionId);
        editor.putInt("provinceId", provinceId);
        editor.putInt("districtId", districtId);
        editor.putString("longtitude" ,String.valueOf(longitude));
        editor.putString("latitude", String.valueOf(latitude));
        editor.putString("gcmRegId", gcmRegId);

        editor.putInt("frontpageShowOption", TelveLiaController.frontpageShowOption);
        editor.putString("frontpageName", frontpageName);
        editor.putString("frontpageSlogan", frontpageSlogan);
        editor.putInt("currentTab", TelveLiaController.startupState);
        editor.putBoolean("savingMode", TelveLiaController.isPaused());
        editor.putBoolean("cachedPosition", TelveLiaController.usingInternalCache);
        editor.putBoolean("cachedOffLine", TelveLiaController.autoRefresh);
        editor.putInt("cachedTime", TelveLiaController.offlineLoadTime);
        editor.putInt("selectedTheme", TelveLiaController.layoutMode);
        editor.putBoolean("isFullScreen", TelveLiaController.fullScreen);
        editor.putBoolean("isSubcribeHotNews", TelveLiaController.hotNewsSubscribed);
        editor.putBoolean("fontRoboto", TelveLiaController.robotoFont);
        editor.putInt("fontSize", TelveLiaController.themeFontSize);
        editor.putInt("fontSizeAdjust", TelveLiaController.fontSizeAdjust);
        editor.putInt("defaultCachedImages", TelveLiaController.preloadImageCount);
        editor.putInt("connectionType", TelveLiaController.connectionType);
        editor.putInt("screenHeightOffset", TelveLiaController.screenHeightOffset);
        editor.putInt("timerOffset", AppHelper.timeOffset);
        editor.putString("socketHost", TelveLiaController.primaryServerHost);
        editor.putInt("socketPort", TelveLiaController.primaryServerPort);
        editor.putString("imageHost", TelveLiaController.thirdServerHost);
        editor.putInt("imagePort", TelveLiaController.thirdServerPort);
        editor.putInt("dataVersion", TelveLiaController.startupVersion);
        editor.putBoolean("voted", voted);
        editor.putInt("logCount", logCount);

        editor.putBoolean("autoChangeLoadMode", autoChangeLoadMode);
        editor.putBoolean("askedLoadMode", askedLoadMode);
        editor.putBoolean("askedImagePreload", askedImagePreload);
        editor.putBoolean("askedPushMessage", askedPushMessage);

        saveFrontpageItems(editor);

        // Commit data to disk
        editor.apply();
    }

    /**
     * Uses commit, so the credentials are written before this returns, unlike the apply used by
     * saveUserInfo.
     */
    public static void saveRegisterInfo(Context context) {
        // save user information
        final SharedPreferences localSettings = context.getSharedPreferences("BnStore", 0);
        final SharedPreferences.Editor localEditor = localSettings.edit();
        localEditor.putInt("userId", userId);
        localEditor.putLong("registerTime", registerTime);
        localEditor.putString("userKey", userKey );
        localEditor.putString("msisdn", msisdn  );
        localEditor.putString("userName", userName  );
        localEditor.putInt("registerStep", registerStep);
        localEditor.commit();
    }

    /**
     * Writes each item under indexed keys "fpid_i", "fpcid_i" and "fpkw_i", plus one
     * "fp_icon_id_i" per slot. Nothing is written when frontPageItems is null. When the list
     * shrinks, older higher-indexed keys stay in the file but are not read back, because loading
     * stops at "frontpageSize".
     */
    static private void saveFrontpageItems( SharedPreferences.Editor editor ) {
        if (SiteData.frontPageItems != null) {
            int itemCount = SiteData.frontPageItems.size();
            editor.putInt("frontpageSize", itemCount);
            for (int ii = 0; ii < itemCount; ii ++) {

                SearchItem data1 = SiteData.frontPageItems.get(ii);
                StringBuffer sb1 = new StringBuffer("fpid_").append(ii);
                editor.putInt(sb1.toString(), data1.getId());
                sb1 = new StringBuffer("fpcid_").append(ii);
                editor.putInt(sb1.toString(), data1.getCategoryId());

                // Items with id 0 or 9 store their special text in the keyword key; every other
                // item stores its name there. loadFrontpageItems applies the same rule, so the two
                // must stay in step.
                if (data1.getId() != 0 && data1.getId() != 9) {
                    sb1 = new StringBuffer("fpkw_").append(ii);
                    editor.putString(sb1.toString(), data1.getName());

                } else {
                    // It has as title
                    sb1 = new StringBuffer("fpkw_").append(ii);
                    editor.putString(sb1.toString(), data1.getSpecialText());
                }

            }

            for( int ii=0; ii< SiteData.frontPageSlots.size(); ii++ ){
                SiteInfo data2 = SiteData.frontPageSlots.get(ii);
                StringBuffer sb2 = new StringBuffer("fp_icon_id_").append(ii);
                editor.putInt(sb2.toString(), data2.id);
            }
        }
    }

    static private void loadFrontpageItems( SharedPreferences settings ) {
        // With nothing saved the loop still runs 3 times; missing ids read as -1 and the filter
        // below drops them, so a fresh install ends with an empty list.
        int itemCount = settings.getInt("frontpageSize", 3);
        StringBuffer sb1, sb2;

        SiteData.frontPageItems = new ArrayList<SearchItem>( itemCount );
        for( int ii=0; ii< itemCount; ii++ ){
            SearchItem  data1 = new SearchItem();
            sb1 = new StringBuffer("fpid_").append(ii);
            data1.setId(settings.getInt(sb1.toString(), -1));
            sb1 = new StringBuffer("fpcid_").append(ii);
            data1.setCategoryId(settings.getInt(sb1.toString(), 0));
            if (data1.getId() != 0 && data1.getId() != 9) {
                sb1 = new StringBuffer("fpkw_").append(ii);
                data1.setName(settings.getString(sb1.toString(), ""));

            } else {
                // It has as title
                sb1 = new StringBuffer("fpkw_").append(ii);
                data1.setSpecialText(settings.getString(sb1.toString(), ""));
            }

            // Add to items
            if (data1.getId() > 0 || (data1.getId() == 0 && data1.getSpecialText().length() > 1)) {
                SiteData.frontPageItems.add( data1 );
            }
        }


        // Always builds exactly defaultRows slots, whatever count was saved.
        SiteData.frontPageSlots = new ArrayList<SiteInfo>( SiteData.defaultRows);

        for( int ii=0; ii< SiteData.defaultRows; ii++ ){
            SiteInfo data2 = new SiteInfo();
            sb2 = new StringBuffer("fp_icon_id_").append(ii);
            data2.id = settings.getInt(sb2.toString(), -1);
            // A missing or non-positive stored id falls back to a fixed id for indexes 0 to 4;
            // from index 5 on, the slot keeps -1 or whatever was stored.
            if (data2.id < 1) {
                if (ii == 0) {
                    data2.id = 1;
                } else if (ii == 1) {
                    data2.id = 13;
                } else if (ii == 2) {
                    data2.id = 35;
                } else if (ii == 3) {
                    data2.id = 36;
                } else if (ii == 4) {
                    data2.id = 38;
                }
            }
            SiteData.frontPageSlots.add(data2);
        }

    }
}
