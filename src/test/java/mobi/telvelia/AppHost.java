package mobi.telvelia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobi.telvelia.ui.view.TelveLiaSplash;
import newsserver.NewsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app here, as a launcher and the system would: the news server's
 * replacement, the settings that point the app at it, the launcher activity, the main looper.
 */
public class AppHost {

    /** Starts the replacement on a free port of 127.0.0.1 and points the BnStore settings at it. */
    public static NewsServer startServer(File dataDir) throws Exception {
        NewsServer server = new NewsServer(dataDir);
        server.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("BnStore", 0).edit()
                .putString("socketHost", "news.example").putInt("socketPort", server.getPort())
                .putString("imageHost", "news.example").putInt("imagePort", server.getPort()).commit();
        return server;
    }

    /** Runs the main looper for about ms milliseconds, letting the socket threads answer meanwhile. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Opens the launcher activity and follows it to the screen it opens, within about 15 s. */
    public static Activity launch() {
        Activity splash = Robolectric.buildActivity(TelveLiaSplash.class).setup().get();
        Activity next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            idle(50);
            next = follow(splash);
        }
        return next != null ? next : splash;
    }

    /** Opens the activity that from started last, or gives null when it started none. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        try {
            Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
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
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
