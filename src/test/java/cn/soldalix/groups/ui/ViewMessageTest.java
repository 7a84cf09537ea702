/*
 * Follows one parent through a teacher's notice: a praise that is taken back, a reply, the
 * teacher's answer and a reply to it, deleting the first reply, and hiding the message. Each step
 * is checked in up to three places: the newest push sent to the teacher, the server's reply
 * records, and the views on the screen. reply uses find to search the visible view tree for a
 * clickable TextView whose text ends with the given words; last reads the newest push, or an empty
 * string.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Job B4 "read a group message": a teacher's notice opened from its card; praise and take it back,
 * reply, the teacher's reply to it, a reply to that reply, delete my reply, and hide the message. The
 * teacher's phone gets each change pushed.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewMessageTest {

    @Test
    public void aMemberPraisesRepliesAndHidesAMessage() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000181", "secret-181", "沈家长");
        User teacher = server.accounts.add("13800000182", "secret-182", "韩老师");
        Groups.Group grade = server.groups.addGroup(teacher, "四年级三班", "2");
        server.groups.addMember(grade, me, "2", "3");
        Activity main = AppHost.login("13800000181", "secret-181");
        Context app = RuntimeEnvironment.getApplication();
        long post = server.messages.post(teacher, grade, "1006", "家长会通知", "周五下午三点开家长会");
        Uri posts = MessageManager.buildMessageUri(grade.number);
        String msgId = String.valueOf(post);
        // The message screen is opened only once the message is in the local store.
        assertTrue(AppHost.runUntil(() -> DataHelper.ChatMessage.queryMessage(app, posts, msgId, String.valueOf(me.id)) != null, 10000));

        Activity screen = AppHost.start(ViewMessage.createIntent(main, String.valueOf(grade.id), grade.number, "2",
                grade.name, msgId));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(screen).contains("周五下午三点开家长会"), 10000));
        // Both lists are read again in later polls and are expected to show new pushes and replies
        // as the server records them.
        List<String> toTeacher = server.pushed(teacher);
        List<Map<String, Object>> replies = server.content.replies(post);

        // Praise, then take it back.
        screen.findViewById(R.id.like).performClick();
        // Only the newest push is checked, so each step's text has to arrive after the one before
        // it.
        assertTrue(AppHost.runUntil(() -> last(toTeacher).contains("赞了这条消息"), 10000));
        screen.findViewById(R.id.like).performClick();
        assertTrue(AppHost.runUntil(() -> last(toTeacher).contains("取消了赞"), 10000));

        // A reply to the message; the teacher replies to it, and I reply to the teacher's reply.
        screen.findViewById(R.id.reply).performClick();
        // The input sits in the footer panel that the reply button opened.
        EditText input = screen.findViewById(R.id.footer_panel_stub).findViewById(R.id.text);
        input.setText("收到，准时参加");
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(AppHost.runUntil(() -> last(toTeacher).contains("收到，准时参加") && reply(screen, "收到，准时参加") != null, 10000));
        // The first reply record is this reply, and its id is used to look up its local delivery
        // status.
        String first = String.valueOf(replies.get(0).get("id"));
        assertTrue(AppHost.runUntil(() -> DataHelper.Delivery.getLocalStatus(app, MessageManager.getReplyUri(), first, msgId,
                String.valueOf(me.id)) == -15, 10000));
        server.content.reply(teacher, post, me, "谢谢配合");
        assertTrue(AppHost.runUntil(() -> reply(screen, "谢谢配合") != null, 10000));
        // Clicking the teacher's reply row makes the next text a reply to it.
        reply(screen, "谢谢配合").performClick();
        input.setText("不客气");
        screen.findViewById(R.id.btn_ok).performClick();
        assertTrue(AppHost.runUntil(() -> last(toTeacher).contains("不客气"), 10000));
        Map<String, Object> answer = replies.get(replies.size() - 1);
        // The newest record goes from this parent to the teacher: fromUserId is the parent and
        // userId is the teacher.
        assertEquals(List.of(me.id, teacher.id), List.of(answer.get("fromUserId"), answer.get("userId")));
        assertTrue(AppHost.runUntil(() -> reply(screen, "收到，准时参加") != null && reply(screen, "不客气") != null, 10000));

        // My first reply is deleted; the message is hidden on this phone.
        assertTrue(AppHost.runUntil(() -> reply(screen, "收到，准时参加").performLongClick(), 10000));
        AppHost.chooseOption(screen.getString(R.string.delete));
        assertTrue(AppHost.runUntil(() -> reply(screen, "收到，准时参加") == null, 10000));
        // The server keeps the deleted reply's record and marks its status as "d".
        assertTrue(AppHost.runUntil(() -> "d".equals(replies.get(0).get("status")), 10000));
        screen.findViewById(R.id.more).performClick();
        AppHost.chooseOption(screen.getString(R.string.dismiss_forever));
        // The hidden message must be gone from the local store right away, with no wait.
        assertNull(DataHelper.ChatMessage.queryMessage(app, posts, msgId, String.valueOf(me.id)));
    }

    private static String last(List<String> pushed) {
        // An empty list gives "", so contains checks simply fail until the first push arrives.
        return pushed.isEmpty() ? "" : pushed.get(pushed.size() - 1);
    }

    /** The row of the message's replies that shows this text, or null. */
    static View reply(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // An invisible view hides its whole subtree, so nothing under it can match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The text only has to end with the words, so text placed before them still matches;
        // requiring a click listener leaves out TextViews that do not react to clicks.
        if (view instanceof TextView && view.hasOnClickListeners() && String.valueOf(((TextView) view).getText()).endsWith(text)) {
            return view;
        }
        // Depth-first: the first match in child order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
