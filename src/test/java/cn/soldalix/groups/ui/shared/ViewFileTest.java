/*
 * Checks the file viewer's two paths against the test backend. A 150 KB PDF is downloaded after
 * the user confirms with OK, handed to whatever activity views PDFs, and returned as a local path
 * in the screen's result. A four-byte MP4 goes to VideoPlayer instead. A fake reader activity is
 * registered so the view intent resolves, and AppHost.nextStarted gives the intent each screen
 * launched.
 */
package cn.soldalix.groups.ui.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewFile;
import server.BackendServer;

/** Job H3 "open a file": an attachment downloaded from the file server (confirmed off Wi-Fi) and opened; a video goes to the player. */
@RunWith(RobolectricTestRunner.class)
public class ViewFileTest {

    @Test
    public void anAttachmentIsDownloadedAndOpened() throws Exception {
        BackendServer server = AppHost.startServers();
        server.accounts.add("13800000301", "secret-301", "周老师");
        AppHost.login("13800000301", "secret-301");
        AppHost.mountStorage();
        // 150 × 1024 = 153 600 bytes of 'p'. The same length is passed to the intent as the file
        // size and compared byte for byte after the download.
        byte[] pdf = new byte[150 * 1024];
        Arrays.fill(pdf, (byte) 'p');
        String plan = server.files.add(new server.Files.StoredFile("plan.pdf", "application/pdf", pdf));
        String lesson = server.files.add(new server.Files.StoredFile("lesson.mp4", "video/mp4", new byte[] {0, 0, 0, 24}));
        Context app = RuntimeEnvironment.getApplication();
        // A reader that opens PDF files, as a phone has one.
        ComponentName reader = new ComponentName("com.example.reader", "com.example.reader.View");
        // Without an activity whose filter matches ACTION_VIEW with type application/pdf and
        // scheme file, the view intent for the download would have no activity to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(reader);
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addDataType("application/pdf");
        pdfs.addDataScheme("file");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(reader, pdfs);

        Activity view = AppHost.start(ViewFile.createIntent(app, null, "31", plan, null, "plan.pdf", pdf.length));
        // Confirms the download prompt; the screen then finishes once the file is saved and the
        // reader is started.
        AppHost.chooseOption(view.getString(R.string.ok));
        assertTrue(AppHost.runUntil(view::isFinishing, 10000));
        Intent opened = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The view intent carries a file URI, so its path is the downloaded copy on local storage.
        File local = new File(opened.getData().getPath());
        assertArrayEquals(pdf, Files.readAllBytes(local.toPath()));
        assertEquals(local.getPath(), shadowOf(view).getResultIntent().getStringExtra("local_uri"));

        // No option is chosen here: for this video the screen is expected to finish on its own and
        // start the player.
        Activity video = AppHost.start(ViewFile.createIntent(app, null, null, lesson, null, "lesson.mp4", 4));
        assertTrue(AppHost.runUntil(video::isFinishing, 10000));
        assertEquals(VideoPlayer.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
