/*
 * Runs the program without asserting anything: it starts the server on stubs/newsdata, launches,
 * idles one second, prints the reached screen's class name and every text found under its decor
 * view, then stops the server.
 */
package mobi.telvelia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import newsserver.NewsServer;

/**
 * Starts the program here: the news server's replacement on its sample data, then the launcher
 * activity under Robolectric; prints the screen reached and the texts it shows.
 * Run with: mvn -B -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        NewsServer server = AppHost.startServer(new File("stubs/newsdata"));
        Activity reached = AppHost.launch();
        AppHost.idle(1000);
        System.out.println("Screen reached: " + reached.getClass().getSimpleName());
        for (String text : AppHost.texts(reached.getWindow().getDecorView())) {
            System.out.println(text);
        }
        server.stop();
    }
}
