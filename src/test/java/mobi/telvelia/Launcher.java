package mobi.telvelia;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import mobi.telvelia.ui.view.TelveLiaSplash;
import newsserver.NewsServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app here: starts the news server's replacement on its sample data,
 * points the BnStore settings at it, opens the launcher activity as a launcher would, runs the main
 * looper until the next screen opens, and prints that screen and the texts it shows.
 * Run with: mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        NewsServer server = new NewsServer(new File("stubs/newsdata"));
        server.start(0);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("BnStore", 0).edit()
                .putString("socketHost", "news.example").putInt("socketPort", server.getPort())
                .putString("imageHost", "news.example").putInt("imagePort", server.getPort()).commit();
        ActivityController<TelveLiaSplash> splash = Robolectric.buildActivity(TelveLiaSplash.class).setup();
        Activity reached = null;
        for (int i = 0; i < 300 && reached == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            android.content.Intent next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
            if (next != null) {
                reached = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            Thread.sleep(20);
        }
        if (reached == null) {
            System.out.println("Still on " + splash.get().getClass().getSimpleName());
            printTexts(splash.get().getWindow().getDecorView(), "");
        } else {
            for (int i = 0; i < 20; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            System.out.println("Screen reached: " + reached.getClass().getSimpleName());
            printTexts(reached.getWindow().getDecorView(), "");
        }
        server.stop();
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent);
        }
    }
}
