package cn.soldalix.groups;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part (the backend stand-in and the broker, then MGApp from the manifest and the
 * launcher Activity, as Android does) and prints which screen shows and what it shows.
 * Run with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in: " + AppHost.startServers().getUrl());
        Activity screen = AppHost.launch();
        show(screen);
        // The launcher screen hands on to the next ones by itself; each later one opens on top.
        List<Intent> next = new ArrayList<Intent>();
        AppHost.runUntil(() -> screen.isFinishing(), 12000);
        for (Intent intent; (intent = AppHost.nextStarted()) != null; ) {
            next.add(0, intent);
        }
        for (Intent intent : next) {
            show(AppHost.start(intent));
        }
    }

    private static void show(Activity screen) {
        System.out.println("screen: " + screen.getClass().getSimpleName());
        for (String text : AppHost.shownTexts(screen)) {
            System.out.println("  " + text);
        }
    }
}
