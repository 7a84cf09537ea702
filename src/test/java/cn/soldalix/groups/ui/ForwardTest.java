package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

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

/**
 * Job B6 "forward a message": a teacher's message forwarded from its screen to two of my other groups, where
 * it is mine; then B4's delete of my own message, which the other members' phones are told of.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest {

    @Test
    public void aMessageIsForwardedToTwoGroupsAndDeletedThere() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000183", "secret-183", "沈家长");
        User teacher = server.accounts.add("13800000184", "secret-184", "韩老师");
        User friend = server.accounts.add("13800000185", "secret-185", "杨家长");
        Groups.Group grade = server.groups.addGroup(teacher, "四年级三班", "2");
        server.groups.addMember(grade, me, "2", "3");
        Groups.Group parents = server.groups.addGroup(me, "家长群", "1");
        server.groups.addMember(parents, friend, "2", "3");
        Groups.Group club = server.groups.addGroup(me, "兴趣小组", "1");
        Activity main = AppHost.login("13800000183", "secret-183");
        Context app = RuntimeEnvironment.getApplication();
        // The message is posted after login, so the test waits until sync has stored it in the
        // class's table for my id before opening its screen.
        String msgId = String.valueOf(server.messages.post(teacher, grade, "1006", "春游通知", "下周三去植物园春游"));
        String mine = String.valueOf(me.id);
        assertTrue(AppHost.runUntil(() -> DataHelper.ChatMessage.queryMessage(app,
                MessageManager.buildMessageUri(grade.number), msgId, mine) != null, 10000));

        Activity screen = AppHost.start(ViewMessage.createIntent(main, String.valueOf(grade.id), grade.number, "2",
                grade.name, msgId));
        screen.findViewById(R.id.more).performClick();
        AppHost.chooseOption(screen.getString(R.string.card_message_list_forward));
        Activity forward = AppHost.start(AppHost.nextStarted());
        ListView list = forward.findViewById(R.id.list);
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(list).contains("兴趣小组")
                && AppHost.rowTexts(list).contains("家长群"), 10000));
        // The class the message came from must not be offered as a target.
        assertFalse(AppHost.rowTexts(list).contains("四年级三班"));
        forward.findViewById(R.id.title_right_btn).performClick();
        // Confirming with no row checked keeps the screen open.
        assertFalse(forward.isFinishing());
        for (int i = 0; i < list.getCount(); i++) {
            list.setItemChecked(i, true);
        }
        forward.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.toastShows(forward.getString(R.string.forward_success)));
        assertTrue(forward.isFinishing());
        // Only the parents' group has another member, so the friend's pushes show the forward
        // reached that group.
        assertTrue(String.join("", server.pushed(friend)).contains("下周三去植物园春游"));
        // The club copy's id is kept so the end of the test can confirm that deleting the other
        // copy left it alone.
        String copy = forwarded(app, club, mine);
        assertTrue(AppHost.runUntil(() -> forwarded(app, parents, mine) != null, 10000));

        // My own copy in the parents' group is deleted; the friend's phone gets its receipt.
        String other = forwarded(app, parents, mine);
        Activity own = AppHost.start(ViewMessage.createIntent(main, String.valueOf(parents.id), parents.number, "1",
                parents.name, other));
        own.findViewById(R.id.more).performClick();
        AppHost.chooseOption(own.getString(R.string.delete));
        // Delete asks for confirmation, so the delete option and then OK are chosen in turn.
        AppHost.chooseOption(own.getString(R.string.ok));
        // Waits until the friend's latest push carries type "3", the notice sent when my message
        // is deleted.
        assertTrue(AppHost.runUntil(() -> server.pushed(friend).get(server.pushed(friend).size() - 1)
                .contains("\"type\":\"3\""), 10000));
        assertTrue(own.isFinishing());
        assertEquals(copy, forwarded(app, club, mine));
    }

    /** The id of the one message stored in the group's table, or null. */
    private static String forwarded(Context app, Groups.Group g, String userId) {
        // Each group number has its own message URI, so the query sees only that group's messages.
        Uri uri = MessageManager.buildMessageUri(g.number);
        // Rows with status 'd' are skipped, so a deleted copy counts as missing; only the first
        // matching row's id is returned, and a null or empty cursor gives null.
        try (Cursor c = app.getContentResolver().query(uri, new String[] {"msgId"}, "userId=? AND status NOT IN ('d')",
                new String[] {userId}, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
