package cn.soldalix.groups.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.Main;
import server.BackendServer;
import server.Files;
import server.Groups;
import server.User;

/** Job B19 "incoming push": a group message, a chat (its voice downloaded by itself), an announcement and a delete receipt are stored; a message raises the notification. */
@RunWith(RobolectricTestRunner.class)
public class IncomingPushTest {

    @Test
    public void pushesAreStoredAndAMessageRaisesTheNotificationThatOpensMain() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000091", "secret-91", "沈老师");
        User teacher = server.accounts.add("13800000092", "secret-92", "韩老师");
        User parent = server.accounts.add("13800000093", "secret-93", "杨家长");
        Groups.Group grade = server.groups.addGroup(teacher, "四年级三班", "2");
        server.groups.addMember(grade, me, "2", "2");
        server.groups.addMember(grade, parent, "2", "3");
        Activity main = AppHost.login("13800000091", "secret-91");
        Context app = RuntimeEnvironment.getApplication();
        String mine = String.valueOf(me.id);
        // The user leaves the app: no screen of it is in front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);

        // A group message: its notice comes by push, the message itself is fetched by id.
        long post = server.messages.post(teacher, grade, "1006", "家长会通知", "周五下午三点开家长会");
        Uri posts = MessageManager.buildMessageUri(grade.number);
        assertTrue(AppHost.runUntil(() -> DataHelper.ChatMessage.queryMessage(app, posts, String.valueOf(post), mine) != null, 10000));
        assertEquals("周五下午三点开家长会", DataHelper.ChatMessage.queryMessage(app, posts, String.valueOf(post), mine).getContent());

        // A chat, stored and told in the notification, whose tap opens Main.
        server.messages.sendText(parent, me, grade, "老师好，孩子发烧了");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.runUntil(() -> String.valueOf(notificationText(notifications)).contains("老师好，孩子发烧了"), 10000));
        String chat = String.valueOf(server.messages.chats().get(0).id);
        assertNotNull(DataHelper.MessageRecord.queryByMsgId(app, IMManager.resolveUri("1009", null), chat, mine));
        shadowOf(notifications).getNotification(4097).contentIntent.send();
        Intent open = AppHost.nextStarted();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());

        // A voice message in the chat is downloaded by itself.
        String voice = server.files.add(new Files.StoredFile("voice.amr", "audio/amr", "#!AMR\n".getBytes()));
        server.messages.chat(parent, JsonParser.parseString(String.format("{\"type\":\"1009\",\"userId\":%d,\"groupId\":\"%s\","
                + "\"medias\":[{\"type\":\"audio\",\"fileId\":\"%s\"}]}", me.id, grade.number, voice)).getAsJsonObject());
        assertTrue(AppHost.runUntil(() -> server.files.downloaded(voice), 10000));

        // An announcement of the server's staff.
        long notice = server.messages.announce(grade, "放假通知", "国庆放假七天");
        assertTrue(AppHost.runUntil(() -> DataHelper.Notice.queryMsgIds(app, new String[]{String.valueOf(notice)}, mine).size() == 1, 10000));

        // The teacher deletes the group message: its receipt removes it here.
        server.messages.deletePost(teacher, post);
        assertTrue(AppHost.runUntil(() -> DataHelper.ChatMessage.queryMessage(app, posts, String.valueOf(post), mine) == null, 10000));
    }

    private static CharSequence notificationText(NotificationManager notifications) {
        Notification n = shadowOf(notifications).getNotification(4097);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
