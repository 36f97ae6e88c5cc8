package newsserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mobi.telvelia.AppHost;

/**
 * The news-server replacement on 127.0.0.1 with a data folder written here: startup info, a page
 * of a site, a search and an image packet, all over one socket.
 */
public class NewsServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NewsServer server;
    private Socket socket;

    @Before
    public void setUp() throws IOException {
        File dir = tmp.getRoot();
        AppHost.writeTwoSites(dir);
        server = new NewsServer(dir).start(0);
        socket = new Socket("127.0.0.1", server.getPort());
    }

    @After
    public void tearDown() throws IOException {
        socket.close();
        server.stop();
    }

    @Test
    public void startupPageSearchAndImagesOverOneSocket() throws IOException {
        String startup = text(ask(startupInfo("uuid-a")));
        assertTrue(startup, startup.startsWith("<startupInfo><st>0</st><t>"));
        assertTrue(startup.contains("<ip>127.0.0.1,127.0.0.1,</ip><id>1</id>"));
        assertTrue(startup.contains("<p><pi>11</pi><pn>Tin Sáng</pn>"));
        assertTrue(startup.contains("<sv>1:1|11:3|</sv>"));
        assertTrue(text(ask(startupInfo("uuid-b"))).contains("<id>2</id>"));
        assertTrue(text(ask(startupInfo("uuid-a"))).contains("<id>1</id>"));

        // first page: 11 items, newest first, gzip as the request allows
        byte[] gz = ask(contentFeed(2, 11, 0, 0, true));
        assertEquals(0x1f, gz[0] & 0xff);
        assertEquals(0x8b, gz[1] & 0xff);
        String page = gunzip(gz);
        assertEquals(11, count(page, "<n>"));
        assertTrue(page, page.startsWith("<nl><pi>11</pi><n><ni>110001</ni><pi>11</pi><ci>1</ci><img>0</img><nd>"));
        assertTrue(page.endsWith("<vt>2</vt></nl>"));
        String next = text(ask(contentFeed(2, 11, 0, 11, false)));
        assertEquals(3, count(next, "<n>"));
        assertTrue(next.contains("<ni>110020</ni><pi>11</pi><ci>1</ci><img>1</img>"));
        assertTrue(next.contains("<nis>32x20</nis>"));

        // search without accents finds the accented title
        String found = text(ask("<cs src=\"android\"><iti>0</iti><nd>7</nd><rd>mua lon</rd><gz>false</gz></cs>"));
        assertEquals(1, count(found, "<n>"));
        assertTrue(found.contains("<nt>Mưa lớn ở miền Trung</nt>"));

        // image packet: a sized name served from the original, then a missing one
        String name0 = "/NEWS/tinsang/110020_1_240.jpg", name1 = "/NEWS/tinsang/110001_1_240.jpg";
        byte[] p = ask("<imgs src=\"android\" dest=\"vnt\"><ch>1</ch><id>1</id><c></c><il>" + name0 + "</il><il>"
                + name1 + "</il></imgs>");
        assertEquals('i', p[0]);
        assertEquals(2, p[1]);
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(p, 2, 16));
        int start0 = d.readInt(), nlen0 = d.readUnsignedByte(), size0 = d.readUnsignedShort() << 8 | d.readUnsignedByte();
        int start1 = d.readInt(), nlen1 = d.readUnsignedByte(), size1 = d.readUnsignedShort() << 8 | d.readUnsignedByte();
        assertEquals(18, start0);
        assertEquals(name0.length(), nlen0);
        assertEquals(AppHost.JPEG.length, size0);
        assertEquals(name0, new String(p, start0, nlen0, StandardCharsets.US_ASCII));
        byte[] image = new byte[size0];
        System.arraycopy(p, start0 + nlen0, image, 0, size0);
        assertArrayEquals(AppHost.JPEG, image);
        assertEquals(start0 + nlen0 + size0, start1);
        assertEquals(name1, new String(p, start1, nlen1, StandardCharsets.US_ASCII));
        assertEquals(0, size1);
        assertEquals(p.length, start1 + nlen1 + size1);

        assertEquals("<err><st>101</st></err>", text(ask("<what/>")));
    }

    private static String startupInfo(String uuid) {
        return "<startupInfo src=\"android\" dest=\"telvelia\"><ch>1</ch><act>0</act><c></c><id>0</id><uuid>" + uuid
                + "</uuid><pf></pf><dn></dn><ver>1.0</ver><pvi>0</pvi><lo>0.0</lo><la>0.0</la><gcm></gcm><k></k>"
                + "<cd>0</cd><sw>720</sw><sh>1280</sh><gz>false</gz><dver>23</dver></startupInfo>";
    }

    private static String contentFeed(int vt, int site, int category, int offset, boolean gzip) {
        return "<cf src=\"android\"><ch>1</ch><act>0</act><id>1</id><c></c><k>key</k><pvi>0</pvi><lo>0.0</lo>"
                + "<la>0.0</la><ver>1.0</ver><cht>3</cht><vt>" + vt + "</vt><pi>" + site + "</pi><gi>0</gi><ci>"
                + category + "</ci><ni>0</ni><ic>" + offset + "</ic><is>2</is><sw>720</sw><sh>1280</sh><rd></rd><gz>"
                + gzip + "</gz></cf>";
    }

    /** Sends one 0x82 frame and reads the one reply frame. */
    private byte[] ask(String xml) throws IOException {
        byte[] b = xml.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x82);
        out.write(b.length >> 8);
        out.write(b.length);
        out.write(b);
        socket.getOutputStream().write(out.toByteArray());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int type = in.readUnsignedByte();
        int length = type == 0x82 ? in.readUnsignedShort() : in.readInt();
        assertTrue(type == 0x82 || type == 0x84);
        assertTrue(length >= 12);
        byte[] reply = new byte[length];
        in.readFully(reply);
        return reply;
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String gunzip(byte[] b) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return text(out.toByteArray());
    }

    private static int count(String s, String part) {
        int n = 0;
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
