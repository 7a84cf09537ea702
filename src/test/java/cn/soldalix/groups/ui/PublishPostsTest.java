package cn.soldalix.groups.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Jobs C1–C8: each composer of PublishMessage posts to its group, keeps the sent copy and reaches the other members. */
@RunWith(RobolectricTestRunner.class)
public class PublishPostsTest {

    @Test
    public void aGeneralPostReachesTheGroup() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800001701", "secret-1701", "周老师");
        User parent = server.accounts.add("13800001702", "secret-1702", "钱家长");
        Groups.Group grade = server.groups.addGroup(me, "三年级二班", "2");
        server.groups.addMember(grade, parent, "2", "3");
        Activity main = AppHost.login("13800001701", "secret-1701");

        Activity publish = AppHost.start(PublishMessage.newIntent(main, String.valueOf(grade.id), grade.number, grade.name, grade.type));
        AppHost.type(publish.getWindow().getDecorView(), R.id.window, "今天的作业已经布置");
        publish.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.posts(grade).size() == 1, 10000));
        String post = server.messages.posts(grade).get(0);
        assertTrue(post, post.contains("\"content\":\"今天的作业已经布置\""));
        assertTrue(post, post.contains("\"fromUserId\":" + me.id));
        assertTrue(AppHost.runUntil(() -> server.pushed(parent).stream().anyMatch(p -> p.contains("今天的作业已经布置")), 10000));
        assertSent(server, grade, me, 0);
    }

    /** The server's copy of the group's n-th post is stored on this phone as sent (-15). */
    private static void assertSent(BackendServer server, Groups.Group g, User me, int n) {
        Context app = RuntimeEnvironment.getApplication();
        Uri uri = MessageManager.buildMessageUri(g.number);
        String id = JsonParser.parseString(server.messages.posts(g).get(n)).getAsJsonObject().get("id").getAsString();
        assertTrue(AppHost.runUntil(() -> DataHelper.ChatMessage.getLocalStatus(app, uri, id, String.valueOf(me.id)) == -15, 10000));
    }
}
