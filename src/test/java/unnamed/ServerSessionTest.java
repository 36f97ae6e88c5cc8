/*
 * Checks how ServerSession.parseStartupInfo turns the server's startup XML into static fields on
 * ServerSession and TelveLiaController. It also checks that saveUserInfo followed by loadUserInfo
 * restores every setting from the BnStore preferences. Those fields are static and outlive a test,
 * so setUp puts the hosts, interval, user id and startup flag back to known values for the
 * assertions to compare against.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerSessionTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TelveLiaController.appContext = context;
        TelveLiaController.primaryServerHost = "news.example";
        TelveLiaController.thirdServerHost = "images.example";
        ServerSession.appVersion = "5.1.0";
        ServerSession.serverTime = 0;
        // Ten minutes, 600000 ms, the value errorStatus103ChangesNothing expects to survive.
        ServerSession.refreshIntervalMs = 1000 * 60 * 10;
        ServerSession.userId = 0;
        ServerSession.startupLoaded = false;
        SiteData.frontPageItems = null;
    }

    @Test
    public void parseStartupInfo() {
        // the server clock runs one hour ahead of the device
        long serverSeconds = System.currentTimeMillis() / 1000 + 3600;
        // ip lists the main host then the image host with a trailing comma; si is the session key
        // and pvn the province name.
        ServerSession.parseStartupInfo("<startupInfo><st>0</st><t>" + serverSeconds + "</t><ct>120000</ct>"
                + "<ip>main.example,img.example,</ip><id>42</id><si>sess-abc</si><pvn>Hà Nội</pvn></startupInfo>");

        // t is stored in milliseconds.
        assertEquals(serverSeconds * 1000, ServerSession.serverTime);
        // timeOffset is server time minus the device clock, about 3600000 ms; ten seconds of slack
        // cover the time between reading the clock here and in the parser.
        assertTrue(Math.abs(AppHelper.timeOffset - 3600 * 1000) < 10000);
        assertEquals(120000, ServerSession.refreshIntervalMs);
        // The first ip entry replaces the primary host and the second the image host; the trailing
        // comma adds nothing.
        assertEquals("main.example", TelveLiaController.primaryServerHost);
        assertEquals("img.example", TelveLiaController.thirdServerHost);
        assertEquals(42, ServerSession.userId);
        assertEquals("sess-abc", ServerSession.newsSessionKey);
        assertEquals("Hà Nội", ServerSession.provinceName);
        assertTrue(ServerSession.startupLoaded);
        // the new user id was saved with the settings
        assertEquals(42, context.getSharedPreferences("BnStore", 0).getInt("userId", 0));
    }

    @Test
    public void refreshIntervalHasAMinimumOfOneMinute() {
        // 30000 ms is below the floor and is raised to 60000.
        ServerSession.parseStartupInfo("<startupInfo><t>1700000000</t><ct>30000</ct></startupInfo>");
        assertEquals(60000, ServerSession.refreshIntervalMs);
        // no ip list: the hosts stay
        assertEquals("news.example", TelveLiaController.primaryServerHost);
        assertEquals("images.example", TelveLiaController.thirdServerHost);
    }

    @Test
    public void errorStatus103ChangesNothing() {
        // With status 103 nothing is applied, though the other tags are well formed.
        ServerSession.parseStartupInfo("<startupInfo><st>103</st><t>1700000000</t><ct>120000</ct>"
                + "<ip>main.example,img.example,</ip><id>42</id></startupInfo>");

        // Every field keeps its setUp value.
        assertEquals(0, ServerSession.serverTime);
        assertEquals(600000, ServerSession.refreshIntervalMs);
        assertEquals("news.example", TelveLiaController.primaryServerHost);
        assertEquals(0, ServerSession.userId);
        assertFalse(ServerSession.startupLoaded);
    }

    @Test
    public void settingsSurviveSaveAndLoad() {
        // Each setting gets a value unlike both its setUp value and its cleared value, so a
        // setting that is not saved or not loaded fails an assertion.
        ServerSession.deviceUuid = "uuid-1";
        ServerSession.userId = 7;
        ServerSession.provinceId = 79;
        ServerSession.districtId = 5;
        ServerSession.longitude = 106.5;
        ServerSession.latitude = 10.75;
        ServerSession.askedLoadMode = true;
        TelveLiaController.primaryServerHost = "main.example";
        TelveLiaController.primaryServerPort = 13579;
        TelveLiaController.thirdServerHost = "img.example";
        TelveLiaController.thirdServerPort = 13580;
        TelveLiaController.layoutMode = 0;
        TelveLiaController.preloadImageCount = 5;
        TelveLiaController.usingInternalCache = true;

        // Front-page items of both kinds: a site with a category and a name, and a search with id
        // 0 that carries its text as special text.
        SiteData.frontPageItems = new ArrayList<SearchItem>();
        SearchItem site = new SearchItem();
        site.setId(11);
        site.setCategoryId(3);
        site.setName("the keyword");
        SiteData.frontPageItems.add(site);
        SearchItem search = new SearchItem();
        search.setId(0);
        search.setSpecialText("giá vàng");
        SiteData.frontPageItems.add(search);
        SiteData.frontPageSlots = new ArrayList<SiteInfo>();
        // defaultRows slots numbered from 20, so slot 4 must come back as 24.
        for (int i = 0; i < SiteData.defaultRows; i++) {
            SiteInfo slot = new SiteInfo();
            slot.id = 20 + i;
            SiteData.frontPageSlots.add(slot);
        }

        ServerSession.saveUserInfo(context);

        // Clearing every field first means the assertions below pass only through loadUserInfo.
        ServerSession.deviceUuid = "";
        ServerSession.userId = 0;
        ServerSession.provinceId = 0;
        ServerSession.districtId = 0;
        ServerSession.longitude = 0;
        ServerSession.latitude = 0;
        ServerSession.askedLoadMode = false;
        TelveLiaController.primaryServerHost = "";
        TelveLiaController.primaryServerPort = 0;
        TelveLiaController.thirdServerHost = "";
        TelveLiaController.thirdServerPort = 0;
        TelveLiaController.layoutMode = 1;
        TelveLiaController.preloadImageCount = 3;
        TelveLiaController.usingInternalCache = false;
        SiteData.frontPageItems = null;
        SiteData.frontPageSlots = null;

        ServerSession.loadUserInfo(context);

        assertEquals("uuid-1", ServerSession.deviceUuid);
        assertEquals(7, ServerSession.userId);
        assertEquals(79, ServerSession.provinceId);
        assertEquals(5, ServerSession.districtId);
        assertEquals(106.5, ServerSession.longitude, 0);
        assertEquals(10.75, ServerSession.latitude, 0);
        assertTrue(ServerSession.askedLoadMode);
        assertEquals("main.example", TelveLiaController.primaryServerHost);
        assertEquals(13579, TelveLiaController.primaryServerPort);
        assertEquals("img.example", TelveLiaController.thirdServerHost);
        assertEquals(13580, TelveLiaController.thirdServerPort);
        assertEquals(0, TelveLiaController.layoutMode);
        assertEquals(5, TelveLiaController.preloadImageCount);
        assertTrue(TelveLiaController.usingInternalCache);

        // The item list is rebuilt in order with each item's own fields, and the slot list at its
        // full length.
        assertEquals(2, SiteData.frontPageItems.size());
        assertEquals(11, SiteData.frontPageItems.get(0).getId());
        assertEquals(3, SiteData.frontPageItems.get(0).getCategoryId());
        assertEquals("the keyword", SiteData.frontPageItems.get(0).getName());
        assertEquals("giá vàng", SiteData.frontPageItems.get(1).getSpecialText());
        assertEquals(SiteData.defaultRows, SiteData.frontPageSlots.size());
        assertEquals(20, SiteData.frontPageSlots.get(0).id);
        assertEquals(24, SiteData.frontPageSlots.get(4).id);
    }
}
