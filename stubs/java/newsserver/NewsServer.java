/*
 * Stand-in for the app's news server, which can't be had here: the socket server the app reaches
 * through socketHost/socketPort (startupInfo, cf, cs) and imageHost/imagePort (img, imgs, and the
 * offline download box), plus the promo host's HTTP "ads.json". It speaks the client's protocol
 * and computes every answer from the request and the data folder (see NewsData for its format; a
 * sample is in stubs/newsdata).
 *
 *   java -cp target/classes newsserver.NewsServer <port> <datadir> [<httpPort>]
 *
 * It listens on 127.0.0.1. Frames are 0x82 + 2-byte length (0x84 + 4 bytes when larger), one
 * reply per request, many requests per connection; XML replies are gzipped when the request's
 * <gz> is true. In a test: new NewsServer(dir).start(0), getPort(), stop().
 */
package newsserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class NewsServer {
    /** Error status: the request could not be read. */
    static final int ST_BAD_REQUEST = 101;
    /** Error status: a cf view type the server does not know. */
    static final int ST_BAD_VIEW = 102;
    /** startupInfo's own error status (ServerSession.parseStartupInfo ignores such a reply). */
    static final int ST_STARTUP_ERROR = 103;
    static final int PAGE_SIZE = 11;

    /** Started by main: log each request and keep the process alive (threads not daemon). */
    static boolean standalone = false;

    private final NewsData data;
    private final String host = "127.0.0.1";
    private final Map<String, Integer> userIds = new HashMap<String, Integer>();
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
    private ServerSocket server;
    private ServerSocket httpServer;

    /** Reads the data folder. */
    public NewsServer(File dataDir) throws IOException {
        data = new NewsData(dataDir);
    }

    /** Listens on 127.0.0.1:port (0 = any free port, see getPort). */
    public NewsServer start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName(host));
        thread("NewsServer-" + getPort(), new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        clients.add(s);
                        thread("NewsServer-client", new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
        return this;
    }

    /**
     * Serves GET /ads.json?... (the data folder's ads.json) and the image host's
     * /newsapp/images/NEWS/... (ImageCache.getImageUrl) on 127.0.0.1:port.
     */
    public NewsServer startHttp(int port) throws IOException {
        httpServer = new ServerSocket(port, 50, InetAddress.getByName(host));
        thread("NewsServer-http", new Runnable() {
            public void run() {
                while (!httpServer.isClosed()) {
                    try {
                        Socket s = httpServer.accept();
                        try {
                            serveHttp(s);
                        } finally {
                            s.close();
                        }
                    } catch (IOException e) {
                        // closed by stop(), or a client gone
                    }
                }
            }
        });
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer.getLocalPort();
    }

    public void stop() {
        close(server);
        close(httpServer);
        synchronized (clients) {
            for (Socket s : clients) {
                close(s);
            }
            clients.clear();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: NewsServer <port> <datadir> [<httpPort>]");
            System.exit(2);
        }
        standalone = true;
        NewsServer ns = new NewsServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("News server on " + ns.host + ":" + ns.getPort() + ", data " + args[1]
                + ", " + ns.data.sites.size() + " sites, " + ns.data.articles.size() + " articles");
        if (args.length > 2) {
            ns.startHttp(Integer.parseInt(args[2]));
            System.out.println("ads.json on http://" + ns.host + ":" + ns.getHttpPort() + "/ads.json");
        }
    }

    // ---------------------------------------------------------------- connections and frames

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int type = in.read();
                if (type == -1) {
                    break;
                }
                // like the client, skip anything before a frame type byte
                if (type != 0x82 && type != 0x84) {
                    continue;
                }
                int length = type == 0x82 ? in.readUnsignedShort() : in.readInt();
                byte[] request = new byte[length];
                in.readFully(request);
                out.write(frame(answer(request)));
                out.flush();
            }
        } catch (EOFException e) {
            // the client closed mid-frame
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(s);
            close(s);
        }
    }

    static byte[] frame(byte[] payload) {
        int n = payload.length;
        ByteArrayOutputStream b = new ByteArrayOutputStream(n + 5);
        if (n <= 65535) {
            b.write(0x82);
        } else {
            b.write(0x84);
            b.write(n >>> 24);
            b.write(n >>> 16);
        }
        b.write(n >>> 8);
        b.write(n);
        b.write(payload, 0, n);
        return b.toByteArray();
    }

    /** One request in, one reply payload out. */
    byte[] answer(byte[] request) {
        String xml = new String(request, StandardCharsets.UTF_8);
        String root = xml.startsWith("<") ? xml.substring(1, Math.max(1, endOfName(xml))) : "";
        if (standalone) {
            System.out.println("<- " + xml);
        }
        try {
            if (root.equals("img") || root.equals("imgs")) {
                return imagePacket(values(xml, "il"));
            }
            String reply;
            if (root.equals("startupInfo")) {
                reply = startupInfo(xml);
            } else if (root.equals("cf")) {
                reply = contentFeed(xml);
            } else if (root.equals("cs")) {
                reply = search(xml);
            } else {
                reply = error(ST_BAD_REQUEST);
            }
            if (standalone) {
                System.out.println("-> " + reply);
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            String gz = value(xml, "gz");
            return "true".equals(gz) || "1".equals(gz) ? gzip(bytes) : bytes;
        } catch (RuntimeException e) {
            // a missing or non-numeric field
            return (root.equals("startupInfo") ? "<startupInfo><st>" + ST_STARTUP_ERROR + "</st></startupInfo>"
                    : error(ST_BAD_REQUEST)).getBytes(StandardCharsets.UTF_8);
        }
    }

    private static int endOfName(String xml) {
        int i = 1;
        while (i < xml.length() && xml.charAt(i) != ' ' && xml.charAt(i) != '>') {
            i++;
        }
        return i;
    }

    // ---------------------------------------------------------------- answers

    private String startupInfo(String xml) {
        int id = Integer.parseInt(value(xml, "id"));
        String uuid = value(xml, "uuid");
        if (id <= 0) {
            if (uuid == null || uuid.length() == 0 || uuid.equals("null")) {
                throw new IllegalArgumentException("no uuid");
            }
            synchronized (userIds) {
                Integer known = userIds.get(uuid);
                if (known == null) {
                    known = userIds.size() + 1;
                    userIds.put(uuid, known);
                }
                id = known;
            }
        }
        StringBuilder sb = new StringBuilder("<startupInfo>");
        el(sb, "st", "0");
        el(sb, "t", String.valueOf(System.currentTimeMillis() / 1000));
        el(sb, "ct", data.config.getProperty("ct", "600000"));
        // hosts only: the client takes no port from this list
        el(sb, "ip", host + "," + host + ",");
        el(sb, "id", String.valueOf(id));
        el(sb, "si", UUID.randomUUID().toString().replace("-", ""));
        for (String key : new String[] { "vc", "vcm", "pvn", "v", "vl", "svid", "ytid" }) {
            if (data.config.getProperty(key) != null) {
                el(sb, key, data.config.getProperty(key));
            }
        }
        sb.append("<pl>");
        StringBuilder versions = new StringBuilder();
        for (NewsData.Site s : data.sites) {
            sb.append("<p>");
            el(sb, "pi", String.valueOf(s.id));
            el(sb, "pn", s.name);
            el(sb, "ps", s.shortName);
            el(sb, "pw", s.folder);
            el(sb, "pk", s.pk);
            el(sb, "ti", String.valueOf(s.type));
            el(sb, "pver", String.valueOf(s.version));
            el(sb, "ad", s.ad);
            el(sb, "fbad", s.fbad);
            el(sb, "fnad", s.fnad);
            el(sb, "amnad", s.amnad);
            sb.append("</p>");
            versions.append(s.id).append(':').append(s.version).append('|');
        }
        sb.append("</pl>");
        el(sb, "sv", versions.toString());
        sb.append("<ads>");
        for (NewsData.Ad a : data.ads) {
            sb.append("<a>");
            el(sb, "ai", a.ai);
            el(sb, "ac", a.ac);
            el(sb, "at", a.at);
            el(sb, "as", a.as);
            el(sb, "al", a.al);
            el(sb, "ast", a.ast);
            sb.append("</a>");
        }
        sb.append("</ads>");
        keywords(sb);
        return sb.append("</startupInfo>").toString();
    }

    /** The keyword blocks: every line ends with '\n', none before the first. */
    private void keywords(StringBuilder sb) {
        sb.append("<newskeywords>");
        for (String k : data.newsKeywords) {
            sb.append(escape(k)).append('\n');
        }
        sb.append("</newskeywords><raovatkeywords>");
        for (String k : data.raovatKeywords) {
            sb.append(escape(k)).append('\n');
        }
        sb.append("</raovatkeywords><categories>");
        for (NewsData.Category c : data.categories) {
            sb.append(c.siteId).append('|').append(c.id).append('|').append(escape(c.name)).append('\n');
        }
        sb.append("</categories>");
    }

    private String contentFeed(String xml) {
        int vt = Integer.parseInt(value(xml, "vt"));
        String pi = value(xml, "pi");
        int site = pi == null || pi.length() == 0 ? 0 : Integer.parseInt(pi);
        String rd = unescape(value(xml, "rd"));
        StringBuilder sb = new StringBuilder();
        switch (vt) {
        case 1: {
            sb.append("<ch>");
            el(sb, "pi", String.valueOf(site));
            StringBuilder list = new StringBuilder();
            int count = 0;
            for (NewsData.Category c : data.categories) {
                if (c.siteId == site) {
                    list.append("<c>");
                    el(list, "ci", String.valueOf(c.id));
                    el(list, "cn", c.name);
                    list.append("</c>");
                    count++;
                }
            }
            el(sb, "cht", String.valueOf(count));
            sb.append(list);
            el(sb, "vt", "1");
            return sb.append("</ch>").toString();
        }
        case 2:
        case 7:
        case 13: {
            List<NewsData.Article> all = data.items(site, Integer.parseInt(value(xml, "ci")));
            int from = Math.min(Math.max(0, Integer.parseInt(value(xml, "ic"))), all.size());
            return itemList(site, all.subList(from, Math.min(from + PAGE_SIZE, all.size())), false, vt);
        }
        case 3: {
            List<NewsData.Article> one = new ArrayList<NewsData.Article>();
            NewsData.Article a = data.article(Integer.parseInt(value(xml, "ni")));
            if (a != null) {
                one.add(a);
            }
            return itemList(site, one, true, vt);
        }
        case 4: {
            sb.append("<tn>");
            for (String id : split(rd)) {
                List<NewsData.Article> top = data.items(Integer.parseInt(id.trim()), 0);
                if (!top.isEmpty()) {
                    NewsData.Article a = top.get(0);
                    sb.append("<n>");
                    el(sb, "pi", id.trim());
                    el(sb, "ni", String.valueOf(a.ni));
                    el(sb, "nd", String.valueOf(a.nd));
                    el(sb, "nt", a.nt);
                    sb.append("</n>");
                }
            }
            el(sb, "vt", "4");
            return sb.append("</tn>").toString();
        }
        case 5: {
            // one item per "site:category" slot, in slot order; a news (0) or classifieds (9) slot
            // "site:category:keyword" takes the newest item its search would find
            List<NewsData.Article> slots = new ArrayList<NewsData.Article>();
            for (String slot : split(rd)) {
                String[] f = slot.split(":", 3);
                int s = Integer.parseInt(f[0].trim());
                List<NewsData.Article> l = f.length > 2 ? matching(s, NewsData.fold(f[2]).trim(), Long.MIN_VALUE)
                        : data.items(s, Integer.parseInt(f[1].trim()));
                if (l.isEmpty() && f.length < 3) {
                    l = data.items(s, 0);
                }
                if (l.isEmpty()) {
                    // a site without news (the guide, 2) or a keyword without a match still takes
                    // its slot: the app pairs by position
                    NewsData.Article none = new NewsData.Article();
                    none.pi = s;
                    l.add(none);
                }
                slots.add(l.get(0));
            }
            return itemList(site, slots, false, vt);
        }
        case 6: {
            // "newsId.siteId,newsId.siteId,..."
            List<NewsData.Article> sources = new ArrayList<NewsData.Article>();
            for (String src : split(rd)) {
                int dot = src.indexOf('.');
                NewsData.Article a = data.article(Integer.parseInt((dot < 0 ? src : src.substring(0, dot)).trim()));
                if (a != null) {
                    sources.add(a);
                }
            }
            return itemList(site, sources, false, vt);
        }
        case 8: {
            sb.append("<kw>");
            keywords(sb);
            el(sb, "vt", "8");
            return sb.append("</kw>").toString();
        }
        default:
            return error(ST_BAD_VIEW);
        }
    }

    /** Articles (iti 0) or classifieds (iti 9) whose title or body holds the query, within nd days. */
    private String search(String xml) {
        int type = Integer.parseInt(value(xml, "iti"));
        int days = Integer.parseInt(value(xml, "nd"));
        String query = NewsData.fold(unescape(value(xml, "rd"))).trim();
        long since = days > 0 ? System.currentTimeMillis() / 1000 - days * 86400L : Long.MIN_VALUE;
        String list = itemList(type, matching(type, query, since), false, 10);
        StringBuilder cl = new StringBuilder("<cl>\n");
        if (query.length() > 0) {
            for (String k : type == 9 ? data.raovatKeywords : data.newsKeywords) {
                if (NewsData.fold(k).contains(query)) {
                    el(cl, "cn", k);
                    cl.append('\n');
                }
            }
        }
        cl.append("</cl>");
        return list.substring(0, list.length() - "</nl>".length()) + cl + "</nl>";
    }

    /** Articles (type 0) or classifieds (type 9) since then whose title or body holds the folded query. */
    private List<NewsData.Article> matching(int type, String query, long since) {
        List<NewsData.Article> found = new ArrayList<NewsData.Article>();
        if (query.length() > 0) {
            for (NewsData.Article a : data.articles) {
                if ((type == 9) == (a.pi == 9) && a.nd >= since
                        && (NewsData.fold(a.nt).contains(query) || NewsData.fold(a.nc.toString()).contains(query))) {
                    found.add(a);
                }
            }
        }
        return found;
    }

    /** <nl><pi>..</pi><n>..</n>...<vt>..</vt></nl>; full adds the details tags. */
    private String itemList(int site, List<NewsData.Article> items, boolean full, int vt) {
        StringBuilder sb = new StringBuilder("<nl>");
        el(sb, "pi", String.valueOf(site));
        for (NewsData.Article a : items) {
            sb.append("<n>");
            el(sb, "ni", String.valueOf(a.ni));
            el(sb, "pi", String.valueOf(a.pi));
            el(sb, "ci", String.valueOf(a.ci));
            el(sb, "img", String.valueOf(a.img));
            el(sb, "nd", String.valueOf(a.nd));
            el(sb, "nt", a.nt);
            el(sb, "ns", a.ns);
            el(sb, "nis", a.nis);
            if (full) {
                el(sb, "nc", a.nc.toString());
                el(sb, "na", a.na);
                el(sb, "nu", a.nu);
                el(sb, "nv", a.nv);
                el(sb, "nsl", a.nsl);
            }
            sb.append("</n>");
        }
        el(sb, "vt", String.valueOf(vt));
        return sb.append("</nl>").toString();
    }

    private static String error(int status) {
        return "<err><st>" + status + "</st></err>";
    }

    /**
     * The image packet: 'i', count, then per image START(4) NLEN(1) SIZE(3), then each name and its
     * bytes in directory order. A name the data folder lacks gets size 0; /NEWS/s/id_n_size.jpg falls
     * back to the original /NEWS/s/id_n.jpg.
     */
    byte[] imagePacket(List<String> names) {
        int n = Math.min(names.size(), 127);
        ByteArrayOutputStream dir = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        dir.write('i');
        dir.write(n);
        int start = 2 + 8 * n;
        for (int j = 0; j < n; j++) {
            byte[] name = names.get(j).getBytes(StandardCharsets.UTF_8);
            byte[] image = image(names.get(j));
            dir.write(start >>> 24);
            dir.write(start >>> 16);
            dir.write(start >>> 8);
            dir.write(start);
            dir.write(name.length);
            dir.write(image.length >>> 16);
            dir.write(image.length >>> 8);
            dir.write(image.length);
            body.write(name, 0, name.length);
            body.write(image, 0, image.length);
            start += name.length + image.length;
        }
        byte[] packet = new byte[Math.max(12, dir.size() + body.size())];
        System.arraycopy(dir.toByteArray(), 0, packet, 0, dir.size());
        System.arraycopy(body.toByteArray(), 0, packet, dir.size(), body.size());
        if (standalone) {
            System.out.println("-> image packet, " + n + " images, " + packet.length + " bytes");
        }
        return packet;
    }

    private byte[] image(String name) {
        if (!name.startsWith("/") || name.contains("..")) {
            return new byte[0];
        }
        File f = new File(data.dir, name.substring(1));
        if (!f.isFile() && name.startsWith("/NEWS/")) {
            // id_n_size.jpg -> id_n.jpg
            int dot = name.lastIndexOf('.'), us = name.lastIndexOf('_');
            if (us > name.lastIndexOf('/') && name.indexOf('_', name.lastIndexOf('/')) < us) {
                f = new File(data.dir, name.substring(1, us) + name.substring(dot));
            }
        }
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
        } catch (IOException e) {
            return new byte[0];
        }
    }

    // ---------------------------------------------------------------- HTTP (ads.json, full-size images)

    private void serveHttp(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        String[] line = readLine(in).split(" ");
        String header;
        do {
            header = readLine(in);
        } while (header.length() > 0);
        File json = new File(data.dir, "ads.json");
        boolean ok = line.length > 1 && line[0].equals("GET") && line[1].startsWith("/ads.json") && json.isFile();
        byte[] body = ok ? Files.readAllBytes(json.toPath()) : "not found\n".getBytes(StandardCharsets.UTF_8);
        // The image host's full-size images: /newsapp/images/NEWS/<id parts>/<id>_<n>[_<size>].jpg
        // names no site, so the file of that name is looked for in each site's folder.
        boolean image = !ok && line.length > 1 && line[0].equals("GET") && line[1].startsWith("/newsapp/images/NEWS/");
        if (image) {
            String name = line[1].substring(line[1].lastIndexOf('/') + 1);
            File[] folders = new File(data.dir, "NEWS").listFiles();
            for (int i = 0; !ok && folders != null && i < folders.length; i++) {
                byte[] found = image("/NEWS/" + folders[i].getName() + "/" + name);
                if (found.length > 0) {
                    body = found;
                    ok = true;
                }
            }
        }
        if (standalone) {
            System.out.println("<- HTTP " + (line.length > 1 ? line[1] : "?") + " -> " + (ok ? 200 : 404));
        }
        header = "HTTP/1.1 " + (ok ? "200 OK" : "404 Not Found") + "\r\nContent-Type: "
                + (ok && image ? "image/jpeg" : ok ? "application/json; charset=utf-8" : "text/plain; charset=utf-8")
                + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        OutputStream out = s.getOutputStream();
        out.write(header.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** One header line without its line end ("" at the end of the stream). */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- helpers

    /** Text of the first <tag>..</tag>, or null. */
    static String value(String xml, String tag) {
        int s = xml.indexOf("<" + tag + ">");
        if (s < 0) {
            return null;
        }
        s += tag.length() + 2;
        int e = xml.indexOf("</" + tag + ">", s);
        return e < 0 ? null : xml.substring(s, e);
    }

    static List<String> values(String xml, String tag) {
        List<String> out = new ArrayList<String>();
        String open = "<" + tag + ">", close = "</" + tag + ">";
        int s = xml.indexOf(open);
        while (s >= 0) {
            int e = xml.indexOf(close, s);
            if (e < 0) {
                break;
            }
            out.add(xml.substring(s + open.length(), e));
            s = xml.indexOf(open, e);
        }
        return out;
    }

    private static List<String> split(String list) {
        List<String> out = new ArrayList<String>();
        if (list != null) {
            for (String part : list.split(",")) {
                if (part.trim().length() > 0) {
                    out.add(part);
                }
            }
        }
        return out;
    }

    /** Appends <tag>value</tag>, leaving out empty values (the client reads them as missing). */
    private static void el(StringBuilder sb, String tag, String value) {
        if (value != null && value.length() > 0) {
            sb.append('<').append(tag).append('>').append(escape(value)).append("</").append(tag).append('>');
        }
    }

    /** Only < and > are escaped: the client reads values up to the next '<' and never decodes &amp;. */
    private static String escape(String s) {
        return s.replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The request side escapes <, > and & (XmlUtils.toXmlElement). */
    private static String unescape(String s) {
        return s == null ? null : s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    static byte[] gzip(byte[] bytes) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            GZIPOutputStream z = new GZIPOutputStream(b);
            z.write(bytes);
            z.close();
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(!standalone);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
