/*
 * Test-side helpers that play the launcher's and the system's part around the app. They start a
 * local NewsServer and point the app at it, open activities from the intents the app sends, run
 * the main looper in short steps while the server's threads answer, and search view trees by text.
 * Timing rests on idle: followSoon, until and waitFor all loop over it, so their limits are counts
 * of 50 ms steps. resetApp and closeScreens put static state back between tests, and the last
 * methods build data folders for the server.
 */
package mobi.telvelia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import mobi.telvelia.ui.view.TelveLiaSplash;
import newsserver.NewsServer;
import unnamed.FileStorage;
import unnamed.ImageCache;
import unnamed.ServerSession;
import unnamed.SiteData;
import unnamed.TelveLiaController;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app here, as a launcher and the system would: the news server's
 * replacement, the settings that point the app at it, the launcher activity, the main looper.
 */
public class AppHost {

    /** Starts the replacement on a free port of 127.0.0.1 and points the BnStore settings at it. */
    public static NewsServer startServer(File dataDir) throws Exception {
        NewsServer server = new NewsServer(dataDir);
        // start(0) leaves the port to the system, so pointAt has to run after it to read the port
        // actually bound.
        server.start(0);
        pointAt(server);
        return server;
    }

    /** Starts the server's image host on port 80, which another run on this machine may hold for a while. */
    public static void startHttp80(NewsServer server) throws Exception {
        // Retries a BindException every 500 ms and rethrows it on the 121st failure, about a
        // minute in; any other exception ends the loop at once.
        for (int i = 0; ; i++) {
            try {
                server.startHttp(80);
                return;
            } catch (java.net.BindException e) {
                if (i >= 120) throw e;
                Thread.sleep(500);
            }
        }
    }

    /** Points this run's BnStore settings at a server already started. */
    public static void pointAt(NewsServer server) {
        // The socket host and the image host both go to the one server port; commit writes
        // synchronously, so the settings are in place before the app is launched.
        prefs().edit()
                .putString("socketHost", "news.example").putInt("socketPort", server.getPort())
                .putString("imageHost", "news.example").putInt("imagePort", server.getPort()).commit();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BnStore", 0);
    }

    /** Runs the main looper for about ms milliseconds, letting the socket threads answer meanwhile. */
    public static void idle(long ms) {
        // Each step moves the looper's clock 50 ms, then sleeps 25 ms of real time so the socket
        // threads can post their answers. ms is rounded up to whole steps: idle(120) runs steps at
        // 0, 50 and 100, which is 150 ms in all.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Opens the launcher activity and follows it to the screen it opens, within about 15 s. */
    public static Activity launch() {
        // setup drives the splash through create, start and resume, as the system would on launch.
        Activity splash = Robolectric.buildActivity(TelveLiaSplash.class).setup().get();
        Activity next = followSoon(splash);
        // When the splash starts nothing in time, the splash itself is returned.
        return next != null ? next : splash;
    }

    /** Opens the activity that from starts within about 15 s, or gives null when it starts none. */
    public static Activity followSoon(Activity from) {
        Activity next = null;
        // 300 rounds of idle(50) give 15000 ms of looper time; follow adds its own 300 ms idle
        // only once something has started.
        for (int i = 0; i < 300 && next == null; i++) {
            idle(50);
            next = follow(from);
        }
        return next;
    }

    /** Opens the activity that from started last, or gives null when it started none. */
    public static Activity follow(Activity from) {
        // getNextStartedActivity takes the intent off the activity's queue, so a second follow
        // will not open the same screen again.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    /** Opens the activity of the intent, as the system would. */
    public static Activity open(Intent next) {
        try {
            // The activity is built with the intent, so its getIntent sees the extras; the intent
            // must name a component, since an implicit intent has none to build.
            Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // Lets the new screen's first posted work and loads run before it is handed back.
            idle(300);
            return opened;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped along with all its children, so the texts reflect only
        // what is on screen. Empty texts are left out, which makes an empty ad slot give [].
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Children are visited in index order, depth first, which gives layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The view under root showing text, or null. */
    public static View byText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        // Only a whole-text match counts, and the first match in depth-first order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = byText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first image view under view that takes clicks, or null. */
    public static View clickableImage(View view) {
        // Unlike texts and byText, this search does not check visibility.
        if (view instanceof android.widget.ImageView && view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickableImage(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view, or the nearest parent that takes clicks. */
    public static void click(View v) {
        // A text label often sits inside the clickable row or icon, so the loop below climbs
        // parents until one has a listener.
        assertNotNull(v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle(300);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds, within about a minute on a busy machine, and
     * gives whether it holds then.
     */
    public static boolean until(BooleanSupplier condition) {
        // 1200 rounds of idle(50) come to 60 s of looper time. A NullPointerException or
        // ClassCastException in the condition counts as not yet true, since views may not exist
        // yet or may be of another type.
        for (int i = 0; i < 1200; i++) {
            try {
                if (condition.getAsBoolean()) return true;
            } catch (NullPointerException | ClassCastException e) {
                // not there yet
            }
            idle(50);
        }
        // This last check runs unguarded, so such an exception then reaches the caller.
        return condition.getAsBoolean();
    }

    /** As until, failing the test when the condition is not reached. */
    public static void waitFor(BooleanSupplier condition) {
        assertTrue("condition not reached", until(condition));
    }

    /** The next activity started from a, once one has been. */
    public static Intent waitStarted(Activity a) {
        // A one-slot array carries the intent out of the lambda, which may only capture
        // effectively final locals.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    public static void drainStarted(Activity a) {
        // Empties the queue so that a later follow or waitStarted sees only screens started
        // afterwards.
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
    }

    /** The screens opened from now on that are still open; closeScreens closes them. */
    public static List<Activity> trackScreens() {
        final List<Activity> screens = new ArrayList<Activity>();
        // The callbacks are registered on the current application and stay for its lifetime;
        // screens created afterwards are added, and removed again when destroyed.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, android.os.Bundle b) { screens.add(a); }
            public void onActivityDestroyed(Activity a) { screens.remove(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) { }
        });
        return screens;
    }

    /** Closes the screens a test opened, the last first, as a new start of the process would find none. */
    public static void closeScreens(List<Activity> screens) {
        // Destroys from the newest back, so a screen goes before the one that opened it; onDestroy
        // runs directly through Instrumentation.
        for (int i = screens.size() - 1; i >= 0; i--) new android.app.Instrumentation().callActivityOnDestroy(screens.get(i));
        idle(200);
    }

    /**
     * The app's state is static and the test runner keeps it from one test to the next, while
     * each test has its own application and files: after a test, the state a new process starts
     * with (no controller, files of the next application, a new broadcast manager).
     */
    public static void resetApp() {
        try {
            TelveLiaController.shutdown();
        } catch (RuntimeException e) {
            // the receiver went with the last test's application
        }
        ImageCache.stop();
        TelveLiaController.offlineLoading = false;
        SiteData.newsItemList = null;
        ServerSession.showVotePrompt = false;
        ServerSession.updateAvailable = false;
        // LocalBroadcastManager keeps its singleton in mInstance; clearing it makes the next
        // getInstance build a manager for the next application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FileStorage.class, "filesDir", null);
    }

    /**
     * The platform's makeText gives a text toast its view while the app targets API 28; the
     * runner's own makeText leaves it out, and the app's toasts style and center that view.
     */
    @Implements(android.widget.Toast.class)
    public static class ToastWithView extends ShadowToast {
        @Implementation
        protected static android.widget.Toast makeText(Context context, CharSequence text, int duration) {
            // Starts from the runner's own toast, then sets a LinearLayout holding one TextView
            // with the message as its view, so getView gives a view to style and center.
            android.widget.Toast toast = ShadowToast.makeText(context, text, duration);
            android.widget.LinearLayout layout = new android.widget.LinearLayout(context);
            TextView message = new TextView(context);
            message.setText(text);
            layout.addView(message);
            toast.setView(layout);
            return toast;
        }
    }

    // ------------------------------------------------------------------ data folders for the server

    /** A JPEG header that says 32x20. */
    public static final byte[] JPEG = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xc0, 0, 0x11, 8, 0, 20, 0, 32,
            3, 1, 0x22, 0, 2, 0x11, 1, 3, 0x11, 1, (byte) 0xff, (byte) 0xd9 };

    public static void write(File dir, String name, String text) throws IOException {
        // UTF-8 keeps the Vietnamese text intact, and an existing file is overwritten.
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A copy of the data folder from, in a new temporary folder, to change. */
    public static File copyData(String from) throws IOException {
        // from is read relative to the working directory; each call makes a new temporary folder,
        // so changes stay with that copy.
        final Path source = new File(from).toPath();
        final Path to = Files.createTempDirectory("newsdata");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk gives the root first and each directory before its contents, so every
            // folder exists before a file is copied into it. The root relativizes to an empty path
            // and resolves to the new folder itself.
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to.toFile();
    }

    /**
     * Two sites, Tin nóng and Tin Sáng; Tin Sáng's "Thời sự" has 14 articles, 110001 the newest of
     * 13 numbered ones, 110020 a day old with an image.
     */
    public static void writeTwoSites(File dir) throws IOException {
        write(dir, "sites.txt", "1|Tin nóng|Tin nóng|tinnong.example|tinnong|0|1\n"
                + "11|Tin Sáng|Tin Sáng|tinsang.example|tinsang|1|3\n");
        // The first field of both categories matches site 11, Tin Sáng.
        write(dir, "categories.txt", "11|0|Trang chủ\n11|1|Thời sự\n");
        StringBuilder articles = new StringBuilder();
        // Ids are 1100 followed by a two-digit number, so i = 7 gives 110007 and i = 13 gives
        // 110013. nd is -i followed by h, for example -7h.
        for (int i = 1; i <= 13; i++) {
            articles.append("[1100").append(i < 10 ? "0" : "").append(i).append("]\npi = 11\nci = 1\nnd = -")
                    .append(i).append("h\nnt = Tin số ").append(i).append("\nnc = Nội dung ").append(i).append('\n');
        }
        articles.append("[110020]\npi = 11\nci = 1\nnd = -1d\nnt = Mưa lớn ở miền Trung\nnc = Đường ngập {1}\n");
        write(dir, "articles.txt", articles.toString());
        // Files.write does not create parent folders, so NEWS/tinsang is made first.
        new File(dir, "NEWS/tinsang").mkdirs();
        Files.write(new File(dir, "NEWS/tinsang/110020_1.jpg").toPath(), JPEG);
    }
}
