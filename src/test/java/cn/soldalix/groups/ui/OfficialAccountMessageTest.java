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
import java.util.Map;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Job B5 "read an official-account message": a post opened from the account's feed shows its comments,
 * newest first; a subscriber comments twice, likes it and hides it.
 */
@RunWith(RobolectricTestRunner.class)
public class OfficialAccountMessageTest {

    @Test
    public void aSubscriberCommentsAndLikes() throws Exception {
        BackendServer server = AppHost.startServers();
        User owner = server.accounts.add("13800000198", "secret-198", "宣传处");
        User me = server.accounts.add("13800000199", "secret-199", "孙同学");
        Groups.Group stars = server.subscriptions.addAccount(owner, "天文台", "星空观测");
        server.groups.addMember(stars, me, "2", null);
        server.subscriptions.post(stars, "观测1", "第1次观测");
        long post = server.subscriptions.post(stars, "观测2", "今晚观测木星");
        server.content.reply(owner, post, null, "欢迎留言");
        Activity main = AppHost.login("13800000199", "secret-199");

        Activity feed = AppHost.start(SubscriberMessage.createIntent(main, String.valueOf(stars.id), stars.number, "8",
                stars.name));
        MGSwipeRefreshListView cards = feed.findViewById(R.id.pull_list);
        assertTrue(AppHost.runUntil(() -> AppHost.tap(cards.getRefreshableView(), "今晚观测木星"), 10000));
        Activity screen = AppHost.start(AppHost.nextStarted());
        ListView comments = ((MGSwipeRefreshListView) screen.findViewById(R.id.list)).getRefreshableView();
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(comments).contains("欢迎留言"), 10000));

        EditText input = screen.findViewById(R.id.footer_panel_stub).findViewById(R.id.text);
        input.setText("看到了木星的卫星");
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(comments).contains("看到了木星的卫星"), 10000));
        input.setText("下次观测土星吧");
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(comments).contains("下次观测土星吧"), 10000));
        List<String> rows = AppHost.rowTexts(comments);
        assertTrue(rows.indexOf("下次观测土星吧") < rows.indexOf("看到了木星的卫星"));
        assertTrue(rows.indexOf("看到了木星的卫星") < rows.indexOf("欢迎留言"));
        List<Map<String, Object>> replies = server.content.replies(post);
        assertEquals(3, replies.size());

        screen.findViewById(R.id.like).performClick();
        assertTrue(AppHost.runUntil(() -> server.pushed(owner).stream().anyMatch(p -> p.contains("赞了这条消息")), 10000));

        // Hidden on this phone: gone from the feed's stored posts.
        screen.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.chooseOption(screen.getString(R.string.dismiss_forever));
        Context app = RuntimeEnvironment.getApplication();
        assertNull(DataHelper.ChatMessage.queryMessage(app, CacheContract.M.SUB_URI, String.valueOf(post), String.valueOf(me.id)));
    }
}
