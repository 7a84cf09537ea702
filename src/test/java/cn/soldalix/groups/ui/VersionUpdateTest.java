/*
 * Checks the update flow from Settings against versions published on the server: first with none
 * newer, then with an ordinary one, then with one whose dialog has no negative button. check
 * clicks the Settings row and starts the dialog activity that the click launched. install presses
 * download and compares the file handed to the installer, byte for byte, with the package the
 * server holds.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import server.BackendServer;

/** Job "app update": the check from Settings, the download with its progress, and the install. */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {

    @Test
    public void aNewerVersionIsDownloadedAndInstalledAndAForcedOneToo() throws Exception {
        BackendServer server = AppHost.startServers();
        server.accounts.add("13900000009", "pass-99", "冯老师");
        Activity main = AppHost.login("13900000009", "pass-99");
        Activity settings = AppHost.start(Settings.createIntent(main));
        AppHost.mountStorage();

        // The version that runs is the newest one.
        settings.findViewById(R.id.check_update_layout).performClick();
        // With no newer version on the server, the check only shows a toast.
        assertTrue(AppHost.toastShows(settings.getString(R.string.settings_no_version_update)));

        // The fixed seed makes the bytes random yet repeatable between runs.
        byte[] apk = new byte[300000];
        new Random(2).nextBytes(apk);
        server.versions.add(2, "1.1", "新增了班级相册", 1, apk);
        Activity dialog = check(settings);
        // The dialog's title is formatted with the new version name.
        assertTrue(AppHost.shownTexts(dialog).contains(dialog.getString(R.string.version_update_title_fmt, "1.1")));
        assertTrue(AppHost.shownTexts(dialog).contains("新增了班级相册"));
        install(dialog, apk);

        byte[] forced = new byte[200000];
        new Random(3).nextBytes(forced);
        server.versions.add(3, "1.2", "必须更新", 5, forced);
        dialog = check(settings);
        // For this version the negative button is gone, so download is the only button left to
        // press.
        assertEquals(View.GONE, dialog.findViewById(R.id.negative).getVisibility());
        install(dialog, forced);
    }

    /** Checks for an update from Settings and opens the dialog that it starts. */
    private static Activity check(Activity settings) {
        settings.findViewById(R.id.check_update_layout).performClick();
        // A one-element array lets the lambda store the intent it found, because locals captured
        // by a lambda must be effectively final.
        Intent[] next = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        return AppHost.start(next[0]);
    }

    /** Presses the dialog's download button and waits for the installer to be given the package. */
    private static void install(Activity dialog, byte[] apk) throws Exception {
        View download = dialog.findViewById(R.id.positive);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(dialog.getString(R.string.version_update_download), ((android.widget.Button) download).getText().toString());
        download.performClick();
        // The progress text starts at 0 right after the click.
        assertTrue(AppHost.shownTexts(dialog).contains(dialog.getString(R.string.version_update_progress_text, 0)));
        Intent[] next = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, next[0].getAction());
        assertEquals("application/vnd.android.package-archive", next[0].getType());
        // Reads the file at the path of the intent's URI and requires it to equal the published
        // bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(next[0].getData().getPath()).toPath()));
        // The dialog closes once the installer has been started.
        assertTrue(AppHost.runUntil(dialog::isFinishing, 10000));
    }
}
