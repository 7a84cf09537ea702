/*
 * Exercises the image viewer on a card holding two JPEGs. Once both attachments are cached, the
 * pager shows two pages, and moving to the second makes the app fetch that file. Its long-press
 * menu then saves the picture to the app's images folder and, on a second press, opens the report
 * screen. Each step waits through AppHost.runUntil, because downloads and file writes finish some
 * time after the action that starts them.
 */
package cn.soldalix.groups.ui.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.SelectReport;
import cn.soldalix.groups.ui.ViewImages;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job H2 "view images": a message's two pictures from the file server, one saved to the images folder, the report. */
@RunWith(RobolectricTestRunner.class)
public class ViewImagesTest {

    @Test
    public void aMessagesImagesArePagedSavedAndReported() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000291", "secret-291", "周老师");
        User colleague = server.accounts.add("13800000292", "secret-292", "吴老师");
        Groups.Group group = server.groups.addGroup(colleague, "教研组", "1");
        server.groups.addMember(group, me, "2", "2");
        AppHost.login("13800000291", "secret-291");
        AppHost.mountStorage();
        String first = server.files.add(new server.Files.StoredFile("blackboard.jpg", "image/jpeg",
                Files.readAllBytes(AppHost.picture("blackboard.jpg", 0x225522).toPath())));
        String second = server.files.add(new server.Files.StoredFile("desk.jpg", "image/jpeg",
                Files.readAllBytes(AppHost.picture("desk.jpg", 0x883311).toPath())));
        long message = server.messages.postCard(colleague, group, null, "今天的板书", first, second);
        Context app = RuntimeEnvironment.getApplication();
        String msgId = String.valueOf(message);
        // Waits until the local cache holds one attachment row per picture, two for this message
        // id, before the viewer reads them.
        assertTrue(AppHost.runUntil(() -> DataHelper.getCount(app.getContentResolver().query(CacheContract.Atta.URI,
                null, "msgId=?", new String[] {msgId}, null)) == 2, 10000));

        // Opens at page 0 with saving switched on.
        Activity viewer = AppHost.start(ViewImages.withSaveEnabled(ViewImages.createMessageIntent(app, msgId, 0), true));
        ViewPager pager = viewer.findViewById(R.id.gallery);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // Waits until the server has served the second picture after the pager moves to index 1.
        assertTrue(AppHost.runUntil(() -> server.files.downloaded(second), 10000));
        // This is the first view with id image in the pager's tree; its long click opens the menu.
        View image = pager.findViewById(R.id.image);
        // The menu offers saving once the picture is in the loader's cache.
        assertTrue(AppHost.runUntil(() -> image.performLongClick() && (AppHost.tap(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView(), viewer.getString(R.string.save)) || dismiss()), 10000));
        // A one-slot array is used because the lambda can only capture effectively final locals.
        // The check passes when the images folder lists exactly one file, the saved picture.
        File[] saved = new File[1];
        assertTrue(AppHost.runUntil(() -> (saved[0] = MGApp.getImagesDir()).list() != null && saved[0].list().length == 1, 10000));

        image.performLongClick();
        // A second long click, this time choosing Report, must launch SelectReport.
        AppHost.chooseOption(viewer.getString(R.string.report));
        assertEquals(SelectReport.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    /**
     * Returns false so that, at the end of the || chain above, a missing Save option counts as a
     * failed poll.
     */
    private static boolean dismiss() {
        ShadowDialog.getLatestDialog().dismiss();
        return false;
    }
}
