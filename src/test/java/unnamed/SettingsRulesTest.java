/*
 * Saves the settings held in TelveLiaController and ServerSession statics, resets them with forget
 * as a new process would have them, and loads them back with loadUserInfo. Besides plain round
 * trips it checks two rules of loading. In saving mode the start tab is forced to 0. Settings
 * stored without a data version get a screen-based font size once. setUp resets the font, version
 * and user fields those rules read and write.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * ServerSession's save and load of the user's settings in BnStore, and the rules applied on load.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TelveLiaController.appContext = context;
        TelveLiaController.startupVersion = 0;
        TelveLiaController.themeFontSize = 1;
        TelveLiaController.fontSizeAdjust = 0;
        ServerSession.userId = 0;
        ServerSession.registerTime = 0;
        SiteData.frontPageItems = null;
    }

    /** Every field a setting lives in, to the values a fresh process has before loading. */
    private static void forget() {
        // These are the values the first start keeps when nothing is stored, as the assertions
        // after the first load show.
        TelveLiaController.setPaused(false);
        TelveLiaController.startupState = 0;
        TelveLiaController.usingInternalCache = true;
        TelveLiaController.layoutMode = 1;
        TelveLiaController.fullScreen = false;
        TelveLiaController.hotNewsSubscribed = false;
        TelveLiaController.robotoFont = false;
        TelveLiaController.themeFontSize = 1;
        TelveLiaController.fontSizeAdjust = 0;
        TelveLiaController.preloadImageCount = 3;
        ServerSession.autoChangeLoadMode = false;
        ServerSession.askedLoadMode = false;
        ServerSession.askedImagePreload = false;
        ServerSession.gcmRegId = "";
        ServerSession.userId = 0;
    }

    @Test
    public void everySettingChosenAfterInstallSurvivesARestart() {
        // first start: nothing stored, the defaults
        forget();
        ServerSession.loadUserInfo(context);
        assertFalse(TelveLiaController.isPaused());
        assertEquals(1, TelveLiaController.layoutMode);
        assertEquals(3, TelveLiaController.preloadImageCount);

        // the server's id, then the user's choices
        ServerSession.userId = 7;
        TelveLiaController.setPaused(true);
        TelveLiaController.startupState = 2;
        TelveLiaController.usingInternalCache = false;
        TelveLiaController.layoutMode = 0;
        TelveLiaController.fullScreen = true;
        TelveLiaController.hotNewsSubscribed = true;
        TelveLiaController.robotoFont = true;
        TelveLiaController.themeFontSize = 3;
        TelveLiaController.fontSizeAdjust = 4;
        TelveLiaController.preloadImageCount = 11;
        ServerSession.autoChangeLoadMode = true;
        ServerSession.askedLoadMode = true;
        ServerSession.askedImagePreload = true;
        ServerSession.gcmRegId = "GCM:1:mobi.telvelia";
        ServerSession.saveUserInfo(context);

        // the next start
        forget();
        ServerSession.loadUserInfo(context);
        assertEquals(7, ServerSession.userId);
        assertTrue(TelveLiaController.isPaused());
        // in saving mode the app starts on the hot-news tab, whatever tab was left open
        assertEquals(0, TelveLiaController.startupState);
        assertFalse(TelveLiaController.usingInternalCache);
        assertEquals(0, TelveLiaController.layoutMode);
        assertTrue(TelveLiaController.fullScreen);
        assertTrue(TelveLiaController.hotNewsSubscribed);
        assertTrue(TelveLiaController.robotoFont);
        assertEquals(3, TelveLiaController.themeFontSize);
        assertEquals(4, TelveLiaController.fontSizeAdjust);
        assertEquals(11, TelveLiaController.preloadImageCount);
        assertTrue(ServerSession.autoChangeLoadMode);
        assertTrue(ServerSession.askedLoadMode);
        assertTrue(ServerSession.askedImagePreload);
        assertEquals("GCM:1:mobi.telvelia", ServerSession.gcmRegId);

        // out of saving mode the tab left open is the start tab
        TelveLiaController.setPaused(false);
        TelveLiaController.startupState = 2;
        ServerSession.saveUserInfo(context);
        forget();
        ServerSession.loadUserInfo(context);
        assertEquals(2, TelveLiaController.startupState);
    }

    @Test
    public void aKnownUserWithoutDataVersionGetsTheScreensSizeOnce() {
        // settings of a version that stored no data version
        SharedPreferences.Editor old = context.getSharedPreferences("BnStore", 0).edit();
        old.putInt("userId", 7).putInt("fontSize", 0).putInt("fontSizeAdjust", 6).commit();
        // Normal screen class at density 240; the load replaces the stored 0 and 6 with size 1 and
        // adjustment 0.
        TelveLiaController.screenSizeClass = TelveLiaController.screenSizeNormal;
        TelveLiaController.screenDensity = 240;
        forget();
        ServerSession.loadUserInfo(context);
        assertEquals(1, TelveLiaController.themeFontSize);
        assertEquals(0, TelveLiaController.fontSizeAdjust);

        // the user's own size from then on
        TelveLiaController.themeFontSize = 3;
        ServerSession.saveUserInfo(context);
        forget();
        ServerSession.loadUserInfo(context);
        assertEquals(3, TelveLiaController.themeFontSize);
    }
}
