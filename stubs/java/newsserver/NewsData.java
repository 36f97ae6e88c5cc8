/*
 * Stand-in for the news server's content store (part of the news-server replacement, see
 * NewsServer). It reads the sample data folder (stubs/newsdata, or one a test writes):
 *
 *   server.properties  ct (refresh interval, ms), v, vc, vcm, vl (optional), pvn, svid and ytid
 *                      (optional: the push sender id and the YouTube key)
 *   sites.txt          id|name|short name|folder|pk|type|version     (pk names the image folders)
 *                      [|ad|fbad|fnad|amnad]  (optional: the site's ad units, empty = the app's default)
 *   categories.txt     siteId|categoryId|name
 *   articles.txt       blocks "[newsId]" then "key = value" lines: pi, ci, nd, nt, ns, na, nu, nv,
 *                      nsl; every "nc" line is one paragraph of the body ("{N}" places image N).
 *                      nd is Unix seconds, or an age such as -90m, -5h, -3d (before the start).
 *                      Site 9 articles are the classifieds (nu = phone number).
 *   ads.txt            ai|ac|at|as|al|ast
 *   keywords.txt       "[news]" then one keyword a line, "[raovat]" then one a line
 *   ads.json           the promo answer of the HTTP port
 *   NEWS/<pk>/<newsId>_<n>.jpg (originals; the image count is how many there are),
 *   NEWS/<pk>/<newsId>_<n>_<size>.jpg (optional sized copies), LOGOS/, ICO/, ADS/
 *
 * Lines starting with '#' are comments. Files are UTF-8.
 */
package newsserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

class NewsData {

    static class Site {
        int id, type, version;
        String name, shortName, folder, pk;
        /** The site's ad units (optional columns 8-11): Admob, Facebook banner, Facebook native, Appnext. */
        String ad = "", fbad = "", fnad = "", amnad = "";
    }

    static class Category {
        int siteId, id;
        String name;
    }

    static class Article {
        int ni, pi, ci, img;
        long nd;
        String nt = "", ns = "", na = "", nu = "", nv = "", nsl = "", nis = "";
        StringBuilder nc = new StringBuilder();
    }

    static class Ad {
        String ai, ac, at, as, al, ast;
    }

    final File dir;
    final Properties config = new Properties();
    final List<Site> sites = new ArrayList<Site>();
    final List<Category> categories = new ArrayList<Category>();
    final List<Article> articles = new ArrayList<Article>();
    final List<Ad> ads = new ArrayList<Ad>();
    final List<String> newsKeywords = new ArrayList<String>();
    final List<String> raovatKeywords = new ArrayList<String>();

    NewsData(File dir) throws IOException {
        this.dir = dir;
        long now = System.currentTimeMillis() / 1000;
        File props = new File(dir, "server.properties");
        if (props.exists()) {
            Reader r = new InputStreamReader(new FileInputStream(props), StandardCharsets.UTF_8);
            try {
                config.load(r);
            } finally {
                r.close();
            }
        }
        for (String[] f : rows("sites.txt", 7)) {
            Site s = new Site();
            s.id = Integer.parseInt(f[0]);
            s.name = f[1];
            s.shortName = f[2];
            s.folder = f[3];
            s.pk = f[4];
            s.type = Integer.parseInt(f[5]);
            s.version = Integer.parseInt(f[6]);
            if (f.length > 10) {
                s.ad = f[7];
                s.fbad = f[8];
                s.fnad = f[9];
                s.amnad = f[10];
            }
            sites.add(s);
        }
        for (String[] f : rows("categories.txt", 3)) {
            Category c = new Category();
            c.siteId = Integer.parseInt(f[0]);
            c.id = Integer.parseInt(f[1]);
            c.name = f[2];
            categories.add(c);
        }
        for (String[] f : rows("ads.txt", 6)) {
            Ad a = new Ad();
            a.ai = f[0];
            a.ac = f[1];
            a.at = f[2];
            a.as = f[3];
            a.al = f[4];
            a.ast = f[5];
            ads.add(a);
        }
        List<String> kw = null;
        for (String line : lines("keywords.txt")) {
            if (line.equals("[news]")) {
                kw = newsKeywords;
            } else if (line.equals("[raovat]")) {
                kw = raovatKeywords;
            } else if (kw != null) {
                kw.add(line);
            }
        }
        Article a = null;
        for (String line : lines("articles.txt")) {
            if (line.startsWith("[")) {
                a = new Article();
                a.ni = Integer.parseInt(line.substring(1, line.indexOf(']')));
                articles.add(a);
                continue;
            }
            int eq = line.indexOf('=');
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            if (key.equals("pi")) a.pi = Integer.parseInt(value);
            else if (key.equals("ci")) a.ci = Integer.parseInt(value);
            else if (key.equals("nd")) a.nd = parseDate(value, now);
            else if (key.equals("nt")) a.nt = value;
            else if (key.equals("ns")) a.ns = value;
            else if (key.equals("na")) a.na = value;
            else if (key.equals("nu")) a.nu = value;
            else if (key.equals("nv")) a.nv = value;
            else if (key.equals("nsl")) a.nsl = value;
            else if (key.equals("nc")) a.nc.append(a.nc.length() > 0 ? "}" : "").append(value);
        }
        // The image count and the size of image 1 come from the files themselves
        for (Article x : articles) {
            String folder = "NEWS/" + pk(x.pi) + "/" + x.ni + "_";
            while (new File(dir, folder + (x.img + 1) + ".jpg").isFile()) {
                x.img++;
            }
            if (x.img > 0) {
                int[] wh = imageSize(Files.readAllBytes(new File(dir, folder + "1.jpg").toPath()));
                if (wh != null) {
                    x.nis = wh[0] + "x" + wh[1];
                }
            }
        }
        // newest first everywhere
        Collections.sort(articles, new Comparator<Article>() {
            public int compare(Article p, Article q) {
                return p.nd != q.nd ? (p.nd > q.nd ? -1 : 1) : q.ni - p.ni;
            }
        });
    }

    private List<String> lines(String name) throws IOException {
        List<String> out = new ArrayList<String>();
        File f = new File(dir, name);
        if (f.exists()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    out.add(line);
                }
            }
        }
        return out;
    }

    private List<String[]> rows(String name, int fields) throws IOException {
        List<String[]> out = new ArrayList<String[]>();
        for (String line : lines(name)) {
            String[] f = line.split("\\|", -1);
            if (f.length < fields) {
                throw new IOException(name + ": " + fields + " fields expected: " + line);
            }
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            out.add(f);
        }
        return out;
    }

    /** Unix seconds, or an age before now: -90m, -5h, -3d. */
    static long parseDate(String value, long now) {
        if (value.startsWith("-")) {
            long n = Long.parseLong(value.substring(1, value.length() - 1));
            char unit = value.charAt(value.length() - 1);
            return now - n * (unit == 'd' ? 86400 : unit == 'h' ? 3600 : 60);
        }
        return Long.parseLong(value);
    }

    /** Width and height of a PNG or JPEG, or null. */
    static int[] imageSize(byte[] b) {
        if (b.length > 24 && (b[0] & 0xff) == 0x89 && b[1] == 'P') {
            return new int[] { be(b, 16, 4), be(b, 20, 4) };
        }
        int i = 2;
        while (i + 9 < b.length && (b[i] & 0xff) == 0xff) {
            int m = b[i + 1] & 0xff;
            if (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) {
                return new int[] { be(b, i + 7, 2), be(b, i + 5, 2) };
            }
            i += 2 + be(b, i + 2, 2);
        }
        return null;
    }

    private static int be(byte[] b, int at, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (b[at + i] & 0xff);
        }
        return v;
    }

    Site site(int id) {
        for (Site s : sites) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    String pk(int siteId) {
        Site s = site(siteId);
        return s == null ? String.valueOf(siteId) : s.pk;
    }

    Article article(int ni) {
        for (Article a : articles) {
            if (a.ni == ni) {
                return a;
            }
        }
        return null;
    }

    /**
     * Articles of a site and category, newest first. Category 0 = all the site's categories. Site 1
     * (and 0) is the aggregator: the news of every site except the classifieds (9).
     */
    List<Article> items(int siteId, int categoryId) {
        List<Article> out = new ArrayList<Article>();
        for (Article a : articles) {
            if (siteId <= 1 ? a.pi != 9 : a.pi == siteId && (categoryId == 0 || a.ci == categoryId)) {
                out.add(a);
            }
        }
        return out;
    }

    /** Vietnamese letters folded as TextNormalizer.stripAccents(s, true, false) does. */
    static String fold(String in) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                sb.append((char) (c + 32));
            } else if (c <= 127) {
                sb.append(c);
            } else if (c >= 0x1EA0 && c <= 0x1EF9) {
                // the Vietnamese block: A..., E..., I..., O..., U..., Y... in both cases
                sb.append(c <= 0x1EB7 ? 'a' : c <= 0x1EC7 ? 'e' : c <= 0x1ECB ? 'i' : c <= 0x1EE3 ? 'o'
                        : c <= 0x1EF1 ? 'u' : 'y');
            } else {
                for (String group : FOLD) {
                    if (group.indexOf(c, 1) > 0) {
                        sb.append(group.charAt(0));
                        break;
                    }
                }
            }
        }
        return sb.toString();
    }

    private static final String[] FOLD = {
        "aÀÁÂÃĂàáâãă", "eÈÉÊèéê", "iÌÍĨìíĩ", "oÒÓÔÕƠòóôõơ", "uÙÚŨƯùúũư", "yÝý", "dĐđ" };
}
