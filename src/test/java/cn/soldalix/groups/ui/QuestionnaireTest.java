/*
 * Drives a student through an exercise end to end: the teacher posts it as a message carrying the
 * EXERCISE JSON, the student opens it from that message, and answers by tapping option rows.
 * Submitting with a question unanswered brings up a warning that is cancelled; once both are
 * answered, submitting is confirmed. The test then expects the score row and a hidden submit
 * button.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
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
 * Job B9 "answer a questionnaire": an exercise opened from its message; one question left unanswered is
 * warned of, then both are answered and submitted, and the screen turns read-only with the score.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest {

    /**
     * Two questions worth 5 each, full score 10; the options with isCorrent 1 are 701 and 704, so
     * the taps below (等于2 right, 等于5 wrong) should score 5.
     */
    static final String EXERCISE = "{\"id\":501,\"title\":\"数学小测验\",\"fullScore\":10,\"questions\":["
            + "{\"id\":601,\"title\":\"1+1=?\",\"score\":5,\"options\":[{\"id\":701,\"content\":\"等于2\",\"isCorrent\":1},"
            + "{\"id\":702,\"content\":\"等于3\",\"isCorrent\":0}]},"
            + "{\"id\":602,\"title\":\"2×3=?\",\"score\":5,\"options\":[{\"id\":703,\"content\":\"等于5\",\"isCorrent\":0},"
            + "{\"id\":704,\"content\":\"等于6\",\"isCorrent\":1}]}]}";

    @Test
    public void anExerciseIsAnsweredAndScored() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000191", "secret-191", "沈同学");
        User teacher = server.accounts.add("13800000192", "secret-192", "韩老师");
        Groups.Group grade = server.groups.addGroup(teacher, "四年级三班", "2");
        server.groups.addMember(grade, me, "2", "4");
        Activity main = AppHost.login("13800000191", "secret-191");
        Context app = RuntimeEnvironment.getApplication();
        // The post returns the new message's id, and that id is used both to find the local copy
        // and to open the screen.
        String msgId = String.valueOf(server.content.post(teacher, grade, "1018", "数学小测验", null,
                "questionnaire", EXERCISE));
        // ViewMessage reads from the local store, so this waits until the pushed message is saved
        // there for this user.
        assertTrue(AppHost.runUntil(() -> DataHelper.ChatMessage.queryMessage(app,
                MessageManager.buildMessageUri(grade.number), msgId, String.valueOf(me.id)) != null, 10000));

        Activity screen = AppHost.start(ViewMessage.createIntent(main, String.valueOf(grade.id), grade.number, "2",
                grade.name, msgId));
        // The tap is retried inside runUntil because the card only holds the title after the
        // message loads.
        assertTrue(AppHost.runUntil(() -> AppHost.tap(screen.findViewById(R.id.card_item), "数学小测验"), 10000));
        Activity example = AppHost.start(AppHost.nextStarted());
        ListView list = example.findViewById(R.id.list);
        View ok = example.findViewById(R.id.title_right_img_btn);
        // Polling for the last option ensures both questions are listed before any tap.
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(list).contains("等于6"), 10000));
        assertTrue(AppHost.tap(list, "等于2"));
        ok.performClick();
        // The format argument 1 is the count of unanswered questions, since only the first
        // question has an answer here.
        assertTrue(AppHost.dialogTexts().contains(example.getString(R.string.submit_question_tip_title, 1)));
        AppHost.chooseOption(example.getString(R.string.cancel));

        // This picks the wrong option for the second question, so only the first question's 5
        // points count.
        assertTrue(AppHost.tap(list, "等于5"));
        ok.performClick();
        assertTrue(AppHost.dialogTexts().contains(example.getString(R.string.submit_question)));
        AppHost.chooseOption(example.getString(R.string.ok));
        // The score row is the full-score text followed directly by the score text, e.g. 10 then
        // 5.
        String score = example.getString(R.string.full_score_fmt, 10) + example.getString(R.string.score_fmt, 5);
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(list).contains(score), 10000));
        // A hidden submit button is how the screen shows it is read-only after scoring.
        assertEquals(View.GONE, ok.getVisibility());
    }
}
