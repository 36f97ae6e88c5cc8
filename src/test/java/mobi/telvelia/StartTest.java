/*
 * Robolectric tests of the app's launch against a NewsServer that serves a stub data folder, each
 * checking which activity the launcher reaches. The first expects the main screen and the sites'
 * titles after a tab click. The second clears the static controller and site state and serves an
 * empty site list so the splash waits. It then puts sites into the running server and expects a
 * fresh launch to reach the main screen. The third stops the server before launching and expects
 * the splash to stay up with the network error dialog.
 */
package mobi.telvelia;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import mobi.telvelia.ui.view.TelveLiaMain;
import mobi.telvelia.ui.view.TelveLiaSplash;
import newsserver.NewsServer;
import unnamed.SiteData;
import unnamed.TelveLiaController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The program's start: the launcher against the news server's replacement, and with the server down.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensMainWithTheServersSites() throws Exception {
        NewsServer server = AppHost.startServer(new File("stubs/newsdata"));
        Activity main = AppHost.launch();
        // The splash is expected to have forwarded to the main screen by the time launch returns
        // the activity it reached.
        assertEquals(TelveLiaMain.class, main.getClass());
        main.findViewById(R.id.telveliaTabAll).performClick();
        // The tab's site list arrives asynchronously, so the looper is given time before the view
        // tree is read.
        AppHost.idle(500);
        List<String> texts = AppHost.texts(main.getWindow().getDecorView());
        // The full text list is the failure message, so a failed run shows what was on screen
        // instead of only false.
        assertTrue(texts.toString(), texts.contains("Tin Sáng") && texts.contains("Báo Phố Biển"));
        server.stop();
    }

    @Test
    public void aNewSplashAfterAnAnswerWithoutSitesOpensMainWhenTheSitesCome() throws Exception {
        // a new process (none of the last test's controller, sites or files), whose server has no sites yet
        ReflectionHelpers.setStaticField(TelveLiaController.class, "connectivityReceiver", null);
        AppHost.resetApp();
        SiteData.siteList = null;
        RuntimeEnvironment.getApplication().deleteFile("startupinfo");
        File noSites = AppHost.copyData("stubs/newsdata");
        // An empty sites.txt makes the server answer with no sites, which leaves the splash
        // waiting instead of forwarding.
        AppHost.write(noSites, "sites.txt", "");
        NewsServer server = AppHost.startServer(noSites);
        ActivityController<TelveLiaSplash> first = Robolectric.buildActivity(TelveLiaSplash.class).setup();
        // The controller counts as initialized once the empty answer is in, so the splash is known
        // to be waiting on the sites from here on.
        AppHost.waitFor(TelveLiaController::isInitialized);
        // the system closes the waiting splash; the server has its sites when the app is started again
        first.pause().stop().destroy();
        // Reflection reaches the running server's own site list and appends the sites read from
        // the full stub folder, so the next request gets them without a restart.
        List<Object> sites = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "data"), "sites");
        sites.addAll(ReflectionHelpers.getField(ReflectionHelpers.getField(new NewsServer(new File("stubs/newsdata")), "data"), "sites"));
        assertEquals(TelveLiaMain.class, AppHost.launch().getClass());
        server.stop();
        // The static state is cleared again so later tests do not start from this test's
        // controller and sites.
        AppHost.resetApp();
    }

    @Test
    public void serverDownShowsTheNetworkErrorDialog() throws Exception {
        NewsServer server = AppHost.startServer(new File("stubs/newsdata"));
        // Stopping at once leaves the launcher with nothing to connect to.
        server.stop();
        Activity reached = AppHost.launch();
        assertEquals(TelveLiaSplash.class, reached.getClass());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // The message is compared with the app's own string resource, not a literal, so the check
        // holds in any locale.
        assertEquals(reached.getString(R.string.network_error_message),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }
}
