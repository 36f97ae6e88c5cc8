/*
 * Robolectric tests of TelveLiaController's static API against a NewsServer serving a temporary
 * folder with two sites and one JPEG. The results are seen in two places: local broadcasts, whose
 * actions are collected into a list, and the static lists of SiteData, DataService and ImageCache.
 * Each step issues a request and then awaits its action, which takes one occurrence out of the
 * list, so repeated broadcasts of one action are matched one per await. All of this state is
 * static, so tearDown resets startupState, shuts the controller down and stops the server before
 * the next test.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.telvelia.AppHost;
import newsserver.NewsServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The controller's network side against the news server's replacement on 127.0.0.1, with a data
 * folder written here: requests in, broadcasts and parsed lists out.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NewsServer server;
    private Context context;
    /**
     * It is a list, not a set, so two broadcasts of the same action are both kept. It is
     * synchronized because the receiver adds to it while await removes from it.
     */
    private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        File dir = tmp.getRoot();
        AppHost.writeTwoSites(dir);
        // This JPEG is the only image on the server; the offline test expects the downloaded image
        // files to hold exactly these bytes.
        Files.write(new File(dir, "NEWS/tinsang/110002_1.jpg").toPath(), AppHost.JPEG);
        server = AppHost.startServer(dir);

        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Every action awaited below must be in this filter, or it never reaches the list and
        // await fails after its timeout.
        for (String action : new String[] { "reciever.main", "reciever.channel", "reciever.newslist",
                "reciever.newsdetails", "reciever.searchresult", "reciever.nodata", "reciever.error",
                "network.error", "network.disconnect" }) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The offline test forces startupState to 3, so it is put back to 0 here for the next
        // test.
        TelveLiaController.startupState = 0;
        TelveLiaController.shutdown();
        server.stop();
    }

    @Test
    public void startupChannelPagesDetailsSearchThenServerDown() throws Exception {
        TelveLiaController.initialize(context);
        // set synchronously, before any answer
        assertNotNull(TelveLiaController.iconBitmap);
        assertEquals("5.1.0", ServerSession.appVersion);
        assertFalse(TelveLiaController.isInitialized());
        await("reciever.main");
        assertTrue(TelveLiaController.isInitialized());
        assertEquals("Tin Sáng", SiteData.findSiteById(11).getTitle());
        assertEquals("tinsang", SiteData.findSiteById(11).getTextId());

        // the site's categories, then the first category's page, newest first
        TelveLiaController.selectChannel(11);
        await("reciever.channel");
        assertEquals(2, SiteData.channelList.size());
        assertNotNull(DataService.readSiteData(11, SiteData.channelListKey));
        // selectChannel alone also loads the first category's page, so this second broadcast comes
        // without a further call.
        await("reciever.newslist");
        assertEquals(11, SiteData.newsItemList.size());
        assertEquals("Tin số 1", SiteData.newsItemList.get(0).getTitle());
        assertNotNull(DataService.readCategoryData(11, 0));
        // The offset is the 11 items already held, so the next page is appended: 11 + 3 = 14, and
        // the last of them is news 110020.
        TelveLiaController.loadNewsList(11, SiteData.selectedCategoryId, 11, false);
        await("reciever.newslist");
        assertEquals(14, SiteData.newsItemList.size());
        assertEquals(110020, SiteData.newsItemList.get(13).newsId);

        TelveLiaController.loadNewsDetails(11, 110020);
        await("reciever.newsdetails");
        assertTrue(SiteData.selectedNews.getBody(), SiteData.selectedNews.getBody().contains("Đường ngập"));
        // The identity check shows the details fill the list's own item, not a copy.
        assertTrue(SiteData.newsItemList.get(13) == SiteData.selectedNews);

        // with and without accents the same article; an unknown word finds nothing
        for (String query : new String[] { "Mưa lớn", "mua lon" }) {
            TelveLiaController.requestSearchResults(0, query);
            // A search sends both a newslist and a searchresult broadcast, and both are awaited so
            // neither is left over to satisfy a later await.
            await("reciever.newslist");
            await("reciever.searchresult");
            assertEquals(1, SiteData.newsItemList.size());
            assertEquals(110020, SiteData.newsItemList.get(0).newsId);
        }
        TelveLiaController.requestSearchResults(0, "xyzzy");
        await("reciever.nodata");

        // a screen stops the running load before the next one; the server is gone by then
        server.stop();
        // stopRequest comes before the new load, as a screen does; the load then fails with
        // network.error because nothing is serving.
        TelveLiaController.stopRequest();
        TelveLiaController.loadNewsList(11, 0, 0, false);
        await("network.error");
    }

    @Test
    public void offlineDownloadThenListsWithTheNetworkOff() throws Exception {
        TelveLiaController.initialize(context);
        await("reciever.main");

        // one site in the download box, loaded as TelveLiaMain starts the loader
        SiteData.downloadBoxSites = new int[15];
        SiteData.downloadBoxSites[0] = 11;
        TelveLiaController.initFilePaths(context);
        OfflineLoader loader = new OfflineLoader(TelveLiaController.thirdServerHost,
                TelveLiaController.thirdServerPort, TelveLiaController.serverTimeout);
        loader.start();
        // The loader is polled for up to 300 × 50 ms = 15 s.
        for (int i = 0; i < 300 && loader.isLoading(); i++) {
            AppHost.idle(50);
        }
        assertFalse(loader.isLoading());
        loader.closeSocket();
        assertArrayEquals(AppHost.JPEG, ImageCache.readImageFile(ImageCache.getImagePath("tinsang", 110020, 1)));
        assertArrayEquals(AppHost.JPEG, ImageCache.readImageFile(ImageCache.getMediumImagePath("tinsang", 110002)));

        // the network goes away: the controller relays it, and the download box still reads
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus the connectivity broadcast makes the controller send
        // network.disconnect.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("network.disconnect");
        server.stop();
        // started again without network, the app goes on with the cached site list
        TelveLiaController.shutdown();
        SiteData.siteList = null;
        TelveLiaController.initialize(context);
        await("reciever.main");
        // Without a server, reciever.main still comes from the cached site list, but the
        // controller does not count as initialized.
        assertFalse(TelveLiaController.isInitialized());
        TelveLiaController.startupState = 3;
        TelveLiaController.selectChannel(11);
        await("reciever.channel");
        // From the cache: the first page has 11 items, offset 11 appends 3 more for 14, and offset
        // 22 is past the cached items, so it gives nodata.
        assertEquals(11, SiteData.newsItemList.size());
        TelveLiaController.loadNewsList(11, 0, 11, false);
        await("reciever.newslist");
        assertEquals(14, SiteData.newsItemList.size());
        TelveLiaController.loadNewsList(11, 0, 22, false);
        await("reciever.nodata");
    }

    @Test
    public void cacheSizeCountsTheSavedNewsAndAvailableSpaceTheStorage() {
        // With Robolectric's default 4096-byte block, 25600 free blocks are 104,857,600 bytes, or
        // 100 MB, and 51200 blocks are 200 MB; getAvailableSpace is expected in whole MB.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100000, 25600, 25600);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 51200, 51200);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (boolean internal : new boolean[] { true, false }) {
            TelveLiaController.usingInternalCache = internal;
            TelveLiaController.initFilePaths(context);
            assertTrue(DataService.saveNews(1, new byte[2 * 1024 * 1024]));
            // The 2 MiB byte array saved as one news item is counted as a cache size of 2, so the
            // size is in MB.
            assertEquals(2, DataService.getCacheSize(context));
            assertEquals(internal ? 100 : 200, DataService.getAvailableSpace(context));
        }
        // The internal cache is put back because the loop leaves it set to false.
        TelveLiaController.usingInternalCache = true;
    }

    /** Runs the main looper until the controller has sent action, within 10 s. */
    private void await(String action) {
        for (int i = 0; i < 200; i++) {
            if (actions.remove(action)) {
                return;
            }
            AppHost.idle(50);
        }
        fail("no " + action + ", got " + actions);
    }
}
