/*
 * Tests the settings from the main screen: list preferences on the settings screen, items in the
 * main screen's drawer and its dialog fragments. Each choice is checked in the app's shared
 * preferences, in the statics of TelveLiaController and ServerSession, and in how the screens
 * react (restarts, the fullscreen flag, fonts, toasts, files). Each test starts its own NewsServer
 * after resetting the static settings, then shuts the controller down and stops that server, so no
 * choice leaks into the next test. The helpers choose, drawer, dialogView and resume do the
 * Robolectric plumbing. AppHost.follow stands for the system moving to the next screen.
 */
package mobi.telvelia;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.ListPreference;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.infteh.comboseekbar.ComboSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import mobi.telvelia.services.RegistrationIntentService;
import mobi.telvelia.ui.view.SiteNewsDetails;
import mobi.telvelia.ui.view.TelveLiaMain;
import mobi.telvelia.ui.view.TelveLiaPreferences;
import mobi.telvelia.ui.view.TelveLiaSplash;
import mobi.telvelia.utils.LocalPush;
import newsserver.NewsServer;
import unnamed.FileStorage;
import unnamed.ServerSession;
import unnamed.TelveLiaController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings jobs from the program's start: the settings screen, the drawer switches and the
 * settings dialogs of the main screen, each saved in BnStore and followed by the screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ToastWithView.class)
public class SettingsTest {

    /**
     * One server per test, started in setUp and stopped in tearDown.
     */
    private NewsServer server;

    /**
     * Resets the statics before anything is launched. Otherwise a theme, font or mode from an
     * earlier test would survive and change what the screens show.
     */
    @Before
    public void setUp() throws Exception {
        // The app's settings are statics: start each test from a fresh install
        TelveLiaController.layoutMode = 1;
        TelveLiaController.fullScreen = false;
        TelveLiaController.hotNewsSubscribed = false;
        TelveLiaController.robotoFont = false;
        TelveLiaController.usingInternalCache = true;
        TelveLiaController.themeFontSize = 1;
        TelveLiaController.fontSizeAdjust = 0;
        TelveLiaController.setPaused(false);
        ServerSession.autoChangeLoadMode = false;
        ServerSession.askedLoadMode = false;
        ServerSession.askedImagePreload = false;
        ServerSession.gcmRegId = "";
        // Started last, after the statics hold their fresh-install values.
        server = AppHost.startServer(new File("stubs/newsdata"));
    }

    @After
    public void tearDown() {
        // Shuts the controller down before stopping its server.
        TelveLiaController.shutdown();
        server.stop();
    }

    /** The main screen, the saving-mode question already answered. */
    private static TelveLiaMain main() {
        // Marks the load-mode question as asked so the saving-mode dialog does not come up. The
        // saving-mode test launches without this helper to get that dialog.
        AppHost.prefs().edit().putBoolean("askedLoadMode", true).commit();
        Activity main = AppHost.launch();
        assertEquals(TelveLiaMain.class, main.getClass());
        return (TelveLiaMain) main;
    }

    private static TelveLiaPreferences openPreferences(Activity from) {
        from.findViewById(R.id.telveliaSetting).performClick();
        // Expects the settings button to start the preferences screen and returns it as brought up
        // by follow.
        return (TelveLiaPreferences) AppHost.follow(from);
    }

    /** Taps the row of the list preference, then entry index in its list dialog. */
    private static void choose(TelveLiaPreferences prefs, String key, int index) {
        // The preference list's adapter holds Preference objects, so the row is found by its key
        // rather than by position.
        ListView list = prefs.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ListPreference && key.equals(((ListPreference) item).getKey())) {
                // Passes no view; a preference row click needs only the position to open its
                // dialog.
                list.performItemClick(null, i, i);
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // Picks the entry by its index in the dialog, in the order of the preference's
                // entries.
                shadowOf(dialog).clickOnItem(index);
                // the list dialog closes itself through a post on its window, which is not attached here
                dialog.dismiss();
                AppHost.idle(100);
                return;
            }
        }
        // A wrong key fails here instead of silently choosing nothing.
        throw new AssertionError("no preference " + key);
    }

    /** Taps the item of the main screen's drawer. */
    private static void drawer(TelveLiaMain main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Idle time lets the drawer item's handler show its dialog or apply its change.
        AppHost.idle(200);
    }

    private static View dialogView(TelveLiaMain main, String tag, int id) {
        // Idle time lets the fragment transaction commit before the fragment is looked up by tag.
        AppHost.idle(200);
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        // Requires a showing dialog, not just a fragment that was added, before its view is
        // returned.
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getDialog().findViewById(id);
    }

    /** Opens the first hot-news article from the main screen and gives its first paragraph. */
    private static TextView firstParagraph(TelveLiaMain main) {
        ListView list = (ListView) main.findViewById(R.id.newsList);
        // The hot-news list fills from the server, so the test waits for at least one row.
        AppHost.until(() -> list.getCount() > 0);
        // performItemClick is given a freshly inflated row view for row 0, because the row may not
        // be on screen as a child.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity details = AppHost.follow(main);
        assertEquals(SiteNewsDetails.class, details.getClass());
        // Gives the article screen time to lay out its paragraphs.
        AppHost.idle(700);
        ViewGroup content = (ViewGroup) details.findViewById(R.id.newsDetailsContent);
        // The first TextView among the content's children is taken as the first paragraph,
        // skipping any other views before it.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextView) return (TextView) content.getChildAt(i);
        }
        throw new AssertionError("no paragraph");
    }

    /** The system bringing a screen back to the front. */
    private static void resume(Activity activity) {
        // A bare Instrumentation calls onResume directly, as when the user comes back from another
        // screen.
        new Instrumentation().callActivityOnResume(activity);
        AppHost.idle(100);
    }

    private static boolean fullscreen(Activity activity) {
        // True only when the window's attributes carry the fullscreen flag.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    // J28 + J26: the settings screen changes the theme, saves it and restarts; the main screen follows
    @Test
    public void settingsScreenSwitchesThemeAndFullscreen() {
        TelveLiaMain main = main();
        TelveLiaPreferences prefs = openPreferences(main);
        // "1" is the value for the light theme, which the fresh install starts with.
        assertEquals("1", ((ListPreference) prefs.findPreference("themePref")).getValue());

        choose(prefs, "themePref", 0);
        // Entry 0 saves theme 0 and finishes the screen, so the screen restarts in the new theme.
        assertEquals(0, AppHost.prefs().getInt("selectedTheme", -1));
        assertTrue(prefs.isFinishing());
        // The restarted preferences screen must use the dark theme.
        prefs = (TelveLiaPreferences) AppHost.follow(prefs);
        assertEquals(R.style.TelveLiaTheme, prefs.getThemeResId());

        // Entry 1 of the fullscreen preference turns fullscreen on, and the restarted screen must
        // carry the flag.
        choose(prefs, "fullPref", 1);
        assertTrue(AppHost.prefs().getBoolean("isFullScreen", false));
        prefs = (TelveLiaPreferences) AppHost.follow(prefs);
        assertTrue(fullscreen(prefs));

        // Back from the settings only finishes them. The main screen notices the change when it
        // resumes.
        prefs.findViewById(R.id.actionBack).performClick();
        assertTrue(prefs.isFinishing());
        // back on the main screen: it restarts in the dark theme, full screen
        resume(main);
        // On resume with changed settings the main screen finishes itself, and a new one starts in
        // the dark theme and fullscreen.
        assertTrue(main.isFinishing());
        Activity again = AppHost.follow(main);
        assertEquals(TelveLiaMain.class, again.getClass());
        assertEquals(R.style.TelveLiaTheme, again.getThemeResId());
        assertTrue(fullscreen(again));
    }

    // J26: the drawer switches the full screen at once and the theme by restarting the main screen
    @Test
    public void drawerSwitchesFullscreenAndTheme() {
        TelveLiaMain main = main();
        drawer(main, R.id.nav_setting_full);
        // The drawer's fullscreen item applies at once, without a restart.
        assertTrue(fullscreen(main));
        assertTrue(AppHost.prefs().getBoolean("isFullScreen", false));

        // The theme item saves theme 0 and restarts the main screen.
        drawer(main, R.id.nav_setting_theme);
        assertEquals(0, AppHost.prefs().getInt("selectedTheme", -1));
        assertTrue(main.isFinishing());
        // one new main screen, not one per handling of the switch
        Intent restart = null;
        int restarts = 0;
        // Drains every started intent and counts only those for the main screen, so a double
        // handling of the switch would count 2.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (TelveLiaMain.class.getName().equals(started.getComponent().getClassName())) {
                restart = started;
                restarts++;
            }
        }
        assertEquals(1, restarts);
        // The single restart intent is built into a real screen to check its theme.
        Activity again = Robolectric.buildActivity(TelveLiaMain.class, restart).setup().get();
        assertEquals(R.style.TelveLiaTheme, again.getThemeResId());
    }

    // J22: on mobile data the saving-mode question; "change" turns saving on for this and later starts;
    // the settings' load mode offers normal, saving and automatic
    @Test
    public void savingModeDialogAndLoadModePreference() {
        // Launched without the helper, so the saving-mode question is showing.
        Activity launched = AppHost.launch();
        TelveLiaMain main = (TelveLiaMain) launched;
        // "Change" pauses loading, confirms with a toast and saves the mode so later starts open
        // in saving mode.
        dialogView(main, "savingMode", R.id.btnChange).performClick();
        AppHost.idle(200);
        assertTrue(TelveLiaController.isPaused());
        assertEquals(main.getString(R.string.main_change_mode_to_saving), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.prefs().getBoolean("savingMode", false));

        TelveLiaPreferences prefs = openPreferences(main);
        // In saving mode the load-mode value is "1", and the image preload preference is disabled
        // with an explanatory summary.
        assertEquals("1", ((ListPreference) prefs.findPreference("modePref")).getValue());
        assertFalse(prefs.findPreference("imagePref").isEnabled());
        assertEquals(main.getString(R.string.prefer_setting_image_disable), prefs.findPreference("imagePref").getSummary());

        // Entry 0 returns to normal loading, which unpauses loading and re-enables the image
        // preference.
        choose(prefs, "modePref", 0);
        assertFalse(TelveLiaController.isPaused());
        assertFalse(AppHost.prefs().getBoolean("savingMode", true));
        assertTrue(prefs.findPreference("imagePref").isEnabled());
        // Entry 3 of the image preference sets five preloaded images per article.
        choose(prefs, "imagePref", 3);
        assertEquals(5, TelveLiaController.preloadImageCount);

        // Entry 2 is automatic mode. Choosing it also marks the load-mode question as asked.
        choose(prefs, "modePref", 2);
        assertTrue(AppHost.prefs().getBoolean("autoChangeLoadMode", false));
        assertTrue(AppHost.prefs().getBoolean("askedLoadMode", false));
        // automatic: saving while the network is not fast
        assertEquals(!TelveLiaController.isFastNetwork(), TelveLiaController.isPaused());
    }

    // J24: the drawer's image preload dialog, each step of its bar sets the images an article preloads
    @Test
    public void imagePreloadStepsSetImagesPerArticle() {
        TelveLiaMain main = main();
        // Images per article for each bar step: step 0 preloads none, step 4 preloads 11.
        int[] values = {0, 1, 3, 5, 11, 1000};
        for (int step = 0; step < values.length; step++) {
            drawer(main, R.id.nav_setting_image);
            ComboSeekBar bar = (ComboSeekBar) dialogView(main, "imagePreload", R.id.imageSeekbar);
            // Six steps, 0 to 5, one for each value above.
            assertEquals(5, bar.getMax());
            bar.setProgress(step);
            ((View) bar.getParent()).findViewById(R.id.btnSave).performClick();
            AppHost.idle(200);
            // Save must update the static and the stored preference with the same value.
            assertEquals(values[step], TelveLiaController.preloadImageCount);
            assertEquals(values[step], AppHost.prefs().getInt("defaultCachedImages", -1));
        }
        assertTrue(AppHost.prefs().getBoolean("askedImagePreload", false));

        // in saving mode the dialog is not offered
        drawer(main, R.id.nav_setting_mode);
        // In saving mode the image item only shows a toast instead of the dialog.
        drawer(main, R.id.nav_setting_image);
        assertEquals(main.getString(R.string.prefer_setting_image_disable), ShadowToast.getTextOfLatestToast());
    }

    // J25: the font dialog and the settings switch the reading font to the bundled Roboto and back
    @Test
    public void fontDialogAndPreferenceSwitchRoboto() {
        TelveLiaMain main = main();
        drawer(main, R.id.nav_setting_font);
        RadioGroup group = (RadioGroup) dialogView(main, "fontDialog", R.id.radio_group);
        // Two font choices; the second one's label is checked by name.
        assertEquals(2, group.getChildCount());
        assertEquals("Roboto", ((TextView) group.getChildAt(1)).getText().toString());
        // The fresh install reads in the default font, so the first choice is checked.
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        ((RadioButton) group.getChildAt(1)).performClick();
        ((View) group.getParent()).findViewById(R.id.btnDone).performClick();
        AppHost.idle(200);
        // The choice is stored, and the opened article's paragraph must use a typeface different
        // from a plain TextView's default.
        assertTrue(AppHost.prefs().getBoolean("fontRoboto", false));
        // the article's text is in the bundled Roboto
        assertNotEquals(new TextView(main).getTypeface(), firstParagraph(main).getTypeface());

        TelveLiaPreferences prefs = openPreferences(main);
        // "1" reflects the font picked in the dialog. Entry 0 reverts it and restarts the settings
        // screen.
        assertEquals("1", ((ListPreference) prefs.findPreference("fontPref")).getValue());
        choose(prefs, "fontPref", 0);
        assertFalse(AppHost.prefs().getBoolean("fontRoboto", true));
        assertTrue(prefs.isFinishing());
    }

    // J23: the default reading size from the drawer's dialog and from the settings
    @Test
    public void textSizeDialogAndPreferenceSetReadingSize() {
        // Set before launch so the save below can be seen to reset the size adjustment to 0.
        TelveLiaController.fontSizeAdjust = 4;
        TelveLiaMain main = main();
        drawer(main, R.id.nav_setting_text);
        RadioGroup group = (RadioGroup) dialogView(main, "textSizeDialog", R.id.radio_group);
        // Four sizes, with the button at index themeFontSize (1 after setUp) checked.
        assertEquals(4, group.getChildCount());
        assertTrue(((RadioButton) group.getChildAt(TelveLiaController.themeFontSize)).isChecked());
        ((RadioButton) group.getChildAt(2)).performClick();
        ((View) group.getParent()).findViewById(R.id.btnDone).performClick();
        AppHost.idle(200);
        // The saved size is the index of the button picked.
        assertEquals(2, AppHost.prefs().getInt("fontSize", -1));
        assertEquals(0, AppHost.prefs().getInt("fontSizeAdjust", -1));

        TelveLiaPreferences prefs = openPreferences(main);
        // Entry 3, the extra-large size, is saved as 3 and restarts the settings screen. An
        // article opened afterwards uses the extra-large paragraph size.
        choose(prefs, "textPref", 3);
        assertEquals(3, AppHost.prefs().getInt("fontSize", -1));
        assertTrue(prefs.isFinishing());
        // articles open in the extra large size
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.size_text_details_paragraph_xlarge),
                firstParagraph(main).getTextSize(), 0.1);
    }

    // J27: a new cache location clears the old cache when leaving the settings, with its message
    @Test
    public void cacheLocationChangeClearsTheOldCache() throws Exception {
        TelveLiaMain main = main();
        // Creates the internal news cache directory with one file so its removal can be seen.
        File oldCache = FileStorage.getInternalFile(main, "telvelia/news", "");
        oldCache.mkdirs();
        new FileOutputStream(new File(oldCache, "1_100_0")).close();

        TelveLiaPreferences prefs = openPreferences(main);
        assertEquals("1", ((ListPreference) prefs.findPreference("cachePref")).getValue());
        // Entry 0 picks the other location, but the static still reads internal. The switch is
        // only applied when the settings are left.
        choose(prefs, "cachePref", 0);
        assertTrue(TelveLiaController.usingInternalCache);
        // a theme change restarts the screen before Back
        choose(prefs, "themePref", 0);
        prefs = (TelveLiaPreferences) AppHost.follow(prefs);
        // Leaving the settings applies the switch, shows its message and removes the old cache in
        // the background.
        prefs.onBackPressed();
        assertFalse(TelveLiaController.usingInternalCache);
        assertEquals(main.getString(R.string.main_offline_memory_to_sdcard), ShadowToast.getTextOfLatestToast());
        // Polls for up to 300 steps of 50 ms until the old directory is gone.
        for (int i = 0; i < 300 && oldCache.exists(); i++) AppHost.idle(50);
        assertFalse(oldCache.exists());
        assertTrue(prefs.isFinishing());
    }

    // J27: the hot-news subscription: the event, the push registration and its id in the next startup
    // request, the local pushes that open the app
    @Test
    public void hotNewsSubscriptionAndPushes() throws Exception {
        // Clears earlier logs so logged sees only this test's events.
        ShadowLog.clear();
        TelveLiaMain main = main();
        drawer(main, R.id.nav_setting_hot_news);
        assertTrue(AppHost.prefs().getBoolean("isSubcribeHotNews", false));
        // The subscription is logged as an event, with the key's spelling as the app writes it.
        assertTrue(logged("Event: PushMessage | HotNews | subcribe"));

        // with push available the splash starts the registration service, with the sender id (svid)
        // of the sample server.properties
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().handleIntent();
        String token = AppHost.prefs().getString("gcmRegId", "");
        assertTrue(token, token.contains(":100000000001:"));
        // the next start sends it with the startup request
        TelveLiaController.shutdown();
        // A fresh loopback socket on a free port, with a backlog of 1, takes the place of the
        // server for the next start.
        ServerSocket nextServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // accept gives up after 15 s, so a start that never connects fails rather than hangs.
        nextServer.setSoTimeout(15000);
        // The stored port points the next initialize at this socket.
        AppHost.prefs().edit().putInt("socketPort", nextServer.getLocalPort()).commit();
        TelveLiaController.initialize(main);
        Socket client = nextServer.accept();
        DataInputStream in = new DataInputStream(client.getInputStream());
        // The request is framed as one leading byte, then an unsigned 16-bit length, then that
        // many bytes of body.
        in.readByte();
        byte[] request = new byte[in.readUnsignedShort()];
        in.readFully(request);
        client.close();
        nextServer.close();
        // The body must include the saved push token.
        assertTrue(new String(request, "UTF-8").contains("<gcm>" + token + "</gcm>"));

        // the local pushes of the coming days, each a notification that opens the app
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // 15 local pushes are scheduled.
        assertEquals(15, alarms.getScheduledAlarms().size());
        // Delivers one local push by hand. Its notification must open the splash screen.
        new LocalPush().onReceive(main, new Intent(main, LocalPush.class));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(TelveLiaSplash.class.getName(), opens.getComponent().getClassName());
    }

    /**
     * Only an exact match of the whole log message counts.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    // J30: support writes an e-mail with the version and the device; without a mail app the web page
    @Test
    public void supportMailAndItsFallback() throws Exception {
        TelveLiaMain main = main();
        // The installed version name must appear in the mail subject.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        drawer(main, R.id.nav_info_support);
        Intent mail = shadowOf(main).getNextStartedActivity();
        // SENDTO to the app's mailto address, with the version and device model in the subject and
        // the OS release in the body.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse(main.getString(R.string.comment_email_mailto)), mail.getData());
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        assertTrue(subject, subject.contains(version) && subject.contains(Build.MODEL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Build.VERSION.RELEASE));

        // no mail app: the settings' support row opens the web page
        TelveLiaPreferences prefs = openPreferences(main);
        // With activity checking on, starting an intent that no activity handles throws, so the
        // mail intent now finds no app and the app falls back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news.example"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered only for the web page's intent, so only the fallback can start.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
        ListView list = prefs.getListView();
        // Clicks every row keyed "supportPref". The loop does not stop after the first match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.preference.Preference
                    && "supportPref".equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        // The last started intent must be the web fallback, a view of the support page.
        Intent opened = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://news.example", opened.getDataString());
    }
}
