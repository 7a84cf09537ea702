/*
 * Creates an official account owned by the logged-in user, with one subscriber and two posts; the
 * second already has a comment from the subscriber. The owner opens that post from the account's
 * card feed, adds two comments, checks that they list newest first and that the server holds three
 * replies, then likes the post so that the subscriber gets a push. Deleting the post finishes the
 * screen, sends a type "3" push to the subscriber and removes the local row. Hiding the first post
 * removes its local row at once.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Job B5 "read an official-account message": the account's owner opens a post from its feed, which shows its
 * comments newest first; comments twice, likes and deletes it; hides another.
 */
@RunWith(RobolectricTestRunner.class)
public class OfficialAccountMessageTest {

    @Test
    public void theOwnerCommentsLikesDeletesAndHides() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000198", "secret-198", "宣传处");
        User fan = server.accounts.add("13800000199", "secret-199", "孙同学");
        Groups.Group stars = server.subscriptions.addAccount(me, "天文台", "星空观测");
        server.groups.addMember(stars, fan, "2", null);
        long first = server.subscriptions.post(stars, "观测1", "第1次观测");
        long post = server.subscriptions.post(stars, "观测2", "今晚观测木星");
        server.content.reply(fan, post, null, "欢迎留言");
        Activity main = AppHost.login("13800000198", "secret-198");
        Context app = RuntimeEnvironment.getApplication();

        // The feed is opened with type "8" and the account's id, number and name.
        Activity feed = AppHost.start(SubscriberMessage.createIntent(main, String.valueOf(stars.id), stars.number, "8",
                stars.name));
        MGSwipeRefreshListView cards = feed.findViewById(R.id.pull_list);
        // The tap is retried inside runUntil because the card row appears only after the feed
        // loads.
        assertTrue(AppHost.runUntil(() -> AppHost.tap(cards.getRefreshableView(), "今晚观测木星"), 10000));
        Activity screen = AppHost.start(AppHost.nextStarted());
        // Comments sit in the refreshable view inside the swipe-refresh wrapper.
        ListView comments = ((MGSwipeRefreshListView) screen.findViewById(R.id.list)).getRefreshableView();
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(comments).contains("欢迎留言"), 10000));

        // The input is found under the footer stub, while the send button is looked up from the
        // whole screen.
        EditText input = screen.findViewById(R.id.footer_panel_stub).findViewById(R.id.text);
        input.setText("看到了木星的卫星");
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(comments).contains("看到了木星的卫星"), 10000));
        input.setText("下次观测土星吧");
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(comments).contains("下次观测土星吧"), 10000));
        // A smaller index means higher in the list: the newer comment comes first, and the comment
        // that was already there comes last.
        List<String> rows = AppHost.rowTexts(comments);
        assertTrue(rows.indexOf("下次观测土星吧") < rows.indexOf("看到了木星的卫星"));
        assertTrue(rows.indexOf("看到了木星的卫星") < rows.indexOf("欢迎留言"));
        // Two new comments plus the one made beforehand make three replies on the server.
        assertEquals(3, server.content.replies(post).size());
        screen.findViewById(R.id.like).performClick();
        assertTrue(AppHost.runUntil(() -> server.pushed(fan).stream().anyMatch(p -> p.contains("赞了这条消息")), 10000));

        // The post is deleted: gone on this phone, and its receipt reaches the subscriber.
        screen.findViewById(R.id.title_right_img_btn).performClick();
        // Delete is chosen from the title menu and then confirmed with ok.
        AppHost.chooseOption(screen.getString(R.string.delete));
        AppHost.chooseOption(screen.getString(R.string.ok));
        assertTrue(AppHost.runUntil(() -> server.pushed(fan).stream().anyMatch(p -> p.contains("\"type\":\"3\"")), 10000));
        // Checked without waiting, so the screen must already be finishing once the delete push
        // has arrived.
        assertTrue(screen.isFinishing());
        assertTrue(AppHost.runUntil(() -> DataHelper.ChatMessage.queryMessage(app, CacheContract.M.SUB_URI,
                String.valueOf(post), String.valueOf(me.id)) == null, 10000));

        // The other post is hidden on this phone only.
        assertTrue(AppHost.runUntil(() -> AppHost.tap(cards.getRefreshableView(), "第1次观测"), 10000));
        // The feed activity is still open, so its card list is reused for the second post.
        Activity other = AppHost.start(AppHost.nextStarted());
        other.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.chooseOption(other.getString(R.string.dismiss_forever));
        // Checked without waiting, so the local row must be gone as soon as the hide option is
        // chosen.
        assertNull(DataHelper.ChatMessage.queryMessage(app, CacheContract.M.SUB_URI, String.valueOf(first), String.valueOf(me.id)));
    }
}
