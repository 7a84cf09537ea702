/*
 * Logs in a member of a class group and has the server post five messages: a questionnaire, two
 * leave requests addressed to this user, a meeting with one date a day ahead, and a lesson post.
 * Each message is opened straight in ViewMessage through open and acted on through buttons on its
 * card. Results are checked either in the server's push list or in the local copy, read back
 * through the content provider by stored and approver. The test waits for the last post's stored
 * row before opening any screen.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.util.TimeFormatUtil;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Job B4's other actions on a message: vote, agree to an approval or hand it on, answer a meeting, rate, and share;
 * each answer comes back from the server into the message's stored copy.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

    /**
     * One question with two options, posted as the questionnaire field of the vote message; with
     * only this user's vote cast, the chosen option's share is 100%.
     */
    private static final String VOTE = "{\"id\":301,\"title\":\"春游去哪里\",\"questions\":[{\"id\":302,\"title\":\"春游去哪里\","
            + "\"options\":[{\"id\":303,\"content\":\"植物园\"},{\"id\":304,\"content\":\"动物园\"}]}]}";

    @Test
    public void aMemberVotesApprovesAnswersRatesAndShares() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000195", "secret-195", "韩老师");
        User teacher = server.accounts.add("13800000196", "secret-196", "王主任");
        User parent = server.accounts.add("13800000197", "secret-197", "杨家长");
        Groups.Group grade = server.groups.addGroup(teacher, "四年级三班", "2");
        server.groups.addMember(grade, me, "2", "2");
        server.groups.addMember(grade, parent, "2", "3");
        Activity main = AppHost.login("13800000195", "secret-195");
        // Meeting start a day ahead, written with milliseconds and zone in a US locale so the text
        // is the same under any device locale; the same string is parsed again below for the
        // expected display.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US)
                .format(new Date(System.currentTimeMillis() + 86400000L));
        long vote = server.content.post(teacher, grade, "1007", "投票", "春游去哪里", "questionnaire", VOTE);
        // Both leave requests name this user in toUsers, which makes this user their approver.
        long leave = server.content.post(parent, grade, "1001", "请假", "孩子发烧，请假一天", "toUsers", me);
        long trip = server.content.post(parent, grade, "1001", "请假", "外出比赛，请假三天", "toUsers", me);
        long meeting = server.content.post(teacher, grade, "1040", "教研会", "周四教研会",
                "addressDates", List.of(Map.of("id", 1, "startTime", tomorrow, "status", "1")));
        long lesson = server.content.post(teacher, grade, "1031", "公开课", "公开课《春》");
        // The lesson is posted last, and its row is waited for before any screen opens.
        assertTrue(AppHost.runUntil(() -> stored(grade, lesson, "content") != null, 10000));

        // A vote for one option: its share shows.
        Activity screen = open(main, grade, vote);
        // The option is tapped by its text inside the card view.
        assertTrue(AppHost.tap(screen.findViewById(R.id.card_item), "植物园"));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(screen).contains("100%"), 10000));
        // The vote is recorded in the stored ex column as joinFlag true, read without waiting once
        // the share showed.
        assertTrue(stored(grade, vote, "ex").contains("\"joinFlag\":true"));

        // The approver agrees.
        Activity approval = open(main, grade, leave);
        // The tap is retried inside runUntil because the agree button appears only after the card
        // loads.
        assertTrue(AppHost.runUntil(() -> AppHost.tap(approval.findViewById(R.id.card_item),
                approval.getString(R.string.approval_agree)), 10000));
        // The agree button vanishing marks the answer's return; the parent's most recent push must
        // then carry the agreement text.
        assertTrue(AppHost.runUntil(() -> !AppHost.shownTexts(approval).contains(approval.getString(R.string.approval_agree)), 10000));
        assertTrue(server.pushed(parent).get(server.pushed(parent).size() - 1).contains("同意"));

        // The approver hands the other one on to the next approver, picked among the members.
        Activity next = open(main, grade, trip);
        assertTrue(AppHost.runUntil(() -> AppHost.tap(next.findViewById(R.id.card_item),
                next.getString(R.string.approval_next_step_person)), 10000));
        // The next-approver button starts a picker for result; the chosen member is confirmed with
        // the title's right button and its result handed back.
        Activity picker = AppHost.startForResult(next);
        assertTrue(AppHost.runUntil(() -> AppHost.tap(picker.getWindow().getDecorView(), "王主任"), 10000));
        picker.findViewById(R.id.title_right_btn).performClick();
        AppHost.returnResult(next, picker);
        // Approval rows are keyed by message and member id: after the hand-on, the chosen
        // teacher's status is "1" and this user's is "4".
        assertTrue(AppHost.runUntil(() -> "1".equals(approver(trip, teacher)) && "4".equals(approver(trip, me)), 10000));

        // The meeting is joined.
        Activity join = open(main, grade, meeting);
        assertTrue(AppHost.runUntil(() -> AppHost.tap(join.findViewById(R.id.card_item),
                join.getString(R.string.meeting_join_title)), 10000));
        // Joining needs a confirmation chosen from the option dialog, after which the stored
        // readed column becomes "4".
        AppHost.chooseOption(join.getString(R.string.confirm_meeting_join));
        assertTrue(AppHost.runUntil(() -> "4".equals(stored(grade, meeting, "readed")), 10000));
        // The answer refreshes the message, which still shows the meeting's time.
        String when = TimeFormatUtil.formatSmartDateTime(join, TimeFormatUtil.parseGmtTime(tomorrow).getTime());
        // The expected time is formatted from the same posted string through parseGmtTime and
        // formatSmartDateTime, so the check holds in any time zone.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(join).contains(when), 10000));

        // A rating of none is refused, then four stars.
        Activity rate = open(main, grade, lesson);
        assertTrue(AppHost.runUntil(() -> AppHost.tap(rate.findViewById(R.id.card_item), rate.getString(R.string.evaluate)), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressing ok with no stars set must give the empty-score toast and leave the dialog open
        // for the second try.
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(AppHost.toastShows(rate.getString(R.string.evaluate_score_empty_toast)));
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(4);
        dialog.findViewById(R.id.ok).performClick();
        // With four stars set, ok closes the dialog at once, and the stored score later becomes
        // "4".
        assertFalse(dialog.isShowing());
        assertTrue(AppHost.runUntil(() -> "4".equals(stored(grade, lesson, "score")), 10000));
        // The lesson is opened in a new screen so that the review count, formatted with 1, comes
        // from the refreshed copy.
        Activity rated = open(main, grade, lesson);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(rated).contains(rated.getString(R.string.review_count_fmt, 1)), 10000));

        // Sharing asks the server for the message's link, which is kept.
        rate.findViewById(R.id.more).performClick();
        // Sharing goes through the more menu on the first lesson screen; the ex column then holds
        // the server's base URL plus the share path and the message id.
        AppHost.chooseOption(rate.getString(R.string.card_message_list_share));
        assertTrue(AppHost.runUntil(() -> stored(grade, lesson, "ex") != null, 10000));
        assertEquals(server.getUrl() + "/rest/message/share/" + lesson, stored(grade, lesson, "ex"));
    }

    /**
     * Starts ViewMessage for one message of the given group directly, without passing through a
     * list, and returns the created activity.
     */
    private static Activity open(Activity main, Groups.Group g, long msgId) {
        return AppHost.start(ViewMessage.createIntent(main, String.valueOf(g.id), g.number, g.type, g.name,
                String.valueOf(msgId)));
    }

    /** The status of the user's approval of the message, as stored, or null. */
    private static String approver(long msgId, User user) {
        Context app = RuntimeEnvironment.getApplication();
        // Reads the status of the first row matching both ids; null when the provider gives no
        // cursor or no row, and try-with-resources closes the cursor either way.
        try (Cursor c = app.getContentResolver().query(CacheContract.Mm.URI, new String[] {"status"}, "msgId=? AND muId=?",
                new String[] {String.valueOf(msgId), String.valueOf(user.id)}, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A column of the message's stored copy, or null. */
    private static String stored(Groups.Group g, long msgId, String column) {
        Context app = RuntimeEnvironment.getApplication();
        // The messages URI is built from the group number, so each lookup is made for the group
        // the message was posted in.
        Uri uri = MessageManager.buildMessageUri(g.number);
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, "msgId=?",
                new String[] {String.valueOf(msgId)}, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}

