/*
 * Drives the owner of a subscription account through the search screen, the account's profile and
 * two text editors, then through an avatar pick and crop. Each change is checked on the
 * Groups.Group object that the server returned when the account was added. edit opens an editor
 * from a profile row, types, confirms, waits for the editor to finish and returns its result to
 * the profile, so each edit completes before the next row is clicked.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job E2 as the account's owner: found by its name, the profile edits its name, description and avatar. */
@RunWith(RobolectricTestRunner.class)
public class SubscriberOwnerTest {

    @Test
    public void theOwnerEditsTheAccountsNameDescriptionAndAvatar() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000193", "secret-193", "钱主编");
        Groups.Group paper = server.subscriptions.addAccount(me, "校报", "校园新闻");
        Activity main = AppHost.login("13800000193", "secret-193");

        Activity search = AppHost.start(SearchSubscriber.newIntent(main));
        // The pull list wraps a ListView; taps and row lookups go to the inner view that
        // getRefreshableView returns.
        ListView list = (ListView) ((MGSwipeRefreshListView) search.findViewById(R.id.pull_list)).getRefreshableView();
        // The tap is retried inside runUntil because the search results arrive later; the test
        // fails if no row showing the account name can be tapped within the 10000 bound.
        assertTrue(AppHost.runUntil(() -> AppHost.tap(list, "校报"), 10000));
        // The tapped row started the profile for a result, so it is launched from search rather
        // than through start.
        Activity detail = AppHost.startForResult(search);
        assertTrue(AppHost.shownTexts(detail).contains("校园新闻"));

        // The name and the description, each through its editor; the profile shows what the stand-in took.
        edit(detail, R.id.name_item, "校报编辑部");
        assertEquals("校报编辑部", paper.name);
        edit(detail, R.id.info_item, "每周一期");
        assertEquals("每周一期", paper.description);
        assertTrue(AppHost.shownTexts(detail).contains("校报编辑部"));
        assertTrue(AppHost.shownTexts(detail).contains("每周一期"));

        // The avatar: picked, cropped and uploaded, then set on the account.
        AppHost.mountStorage();
        detail.findViewById(R.id.avatar_item).performClick();
        AppHost.chooseOption(detail.getString(R.string.choose_image));
        AppHost.pickImage(detail, AppHost.picture("paper.jpg", 0x993322));
        AppHost.cropImage(detail);
        // logo stays null until the upload and the account update are done, so it is polled; its
        // value then serves as the key of the stored file.
        assertTrue(AppHost.runUntil(() -> paper.logo != null, 10000));
        assertNotNull(server.files.get(paper.logo));
    }

    private static void edit(Activity detail, int row, String text) {
        detail.findViewById(row).performClick();
        Activity editor = AppHost.startForResult(detail);
        View form = AppHost.top(editor);
        // The text goes into the edit field of the editor's top view.
        AppHost.type(form, R.id.edit, text);
        form.findViewById(R.id.title_right_img_btn).performClick();
        // Waiting for isFinishing makes sure the editor has closed before its result is handed to
        // the profile.
        assertTrue(AppHost.runUntil(editor::isFinishing, 10000));
        AppHost.returnResult(detail, editor);
    }
}
