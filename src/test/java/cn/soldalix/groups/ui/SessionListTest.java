/*
 * Follows the conversation list on Main as messages arrive from the server: two direct messages
 * from one member and one group message in a shared group. Rows are checked as texts, such as a
 * name followed by the unread count in parentheses, and the newest row must come first. Opening a
 * conversation must drop its count and send the server a sys/readed report. readMarks pulls those
 * reports from the server's received() log.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import cn.soldalix.groups.AppHost;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job B1 "conversation list": Main lists a chat and a group chat with the last message and unread count; reading one clears its count. */
@RunWith(RobolectricTestRunner.class)
public class SessionListTest {

    @Test
    public void mainListsEachConversationAndReadingOneClearsItsCount() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000071", "secret-71", "冯老师");
        User parent = server.accounts.add("13800000072", "secret-72", "陈家长");
        User teacher = server.accounts.add("13800000073", "secret-73", "褚老师");
        Groups.Group team = server.groups.addGroup(teacher, "语文教研组", "1");
        server.groups.addMember(team, me, "2", "2");
        server.groups.addMember(team, parent, "2", "3");
        // login returns the Main activity, which stays live and is polled for its texts
        // throughout.
        Activity main = AppHost.login("13800000071", "secret-71");

        // Two messages from one sender make a single row with count 2, whose last line is the
        // second message.
        server.messages.sendText(parent, me, team, "孩子今天请假");
        server.messages.sendText(parent, me, team, "谢谢老师");
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(main).containsAll(List.of("陈家长 (2)", "谢谢老师")), 10000));
        // A null receiver sends to the group itself, which makes a second row named after the
        // group.
        server.messages.sendText(teacher, null, team, "下午三点开会");
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(main).containsAll(
                List.of("陈家长 (2)", "谢谢老师", "语文教研组 (1)", "下午三点开会")), 10000));
        List<String> rows = AppHost.shownTexts(main);
        // The group row must come before the direct row, because its message arrived later.
        assertTrue("newest first: " + rows, rows.indexOf("语文教研组 (1)") < rows.indexOf("陈家长 (2)"));

        // A tap opens the chat; reading it clears its count and reports the read mark.
        assertTrue(AppHost.tap(main.getWindow().getDecorView(), "陈家长 (2)"));
        Intent open = AppHost.nextStarted();
        assertEquals(Chat.class.getName(), open.getComponent().getClassName());
        assertEquals(String.valueOf(parent.id), open.getStringExtra("chat_user_id"));
        Activity chat = AppHost.start(open);
        assertTrue(AppHost.shownTexts(chat).containsAll(List.of("孩子今天请假", "谢谢老师")));
        // Once the chat is read, its row shows the name with no count.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(main).contains("陈家长"), 10000));
        assertTrue(AppHost.shownTexts(main).contains("语文教研组 (1)"));
        // The read report starts with sys/readed, the user's mobile and a space.
        assertTrue(AppHost.runUntil(() -> server.received().stream()
                .anyMatch(r -> r.startsWith("sys/readed 13800000071 ")), 10000));
        chat.finish();

        assertTrue(AppHost.tap(main.getWindow().getDecorView(), "语文教研组 (1)"));
        Activity group = AppHost.start(AppHost.nextStarted());
        assertTrue(AppHost.shownTexts(group).contains("下午三点开会"));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(main).contains("语文教研组"), 10000));
        // The direct chat's count must not come back after the group is read.
        assertFalse(AppHost.shownTexts(main).contains("陈家长 (2)"));

        // The read mark of the group chat reports its own message only: the chat's was reported once.
        String chatRead = String.valueOf(server.messages.chats().get(0).id);
        // There must be exactly two read reports, one for each opened conversation.
        assertTrue(AppHost.runUntil(() -> readMarks(server).size() == 2, 10000));
        // Only one report contains the chat's id, so reading the group did not report the chat
        // again.
        assertEquals(1, readMarks(server).stream().filter(r -> r.contains(chatRead)).count());
        // That report's JSON body must also hold extensionType 1009.
        assertTrue(readMarks(server).stream().anyMatch(r -> r.contains(chatRead) && r.contains("\"extensionType\":\"1009\"")));
    }

    private static List<String> readMarks(BackendServer server) {
        // Keeps only the received lines that start with sys/readed and a space.
        return server.received().stream().filter(r -> r.startsWith("sys/readed ")).collect(Collectors.toList());
    }
}
