/*
 * Checks that a teacher can score each question of a questionnaire that a parent posted to the
 * class, through the message screen and the score screen it opens. The questionnaire is posted on
 * the server as JSON with two questions and an expiry one day ahead, and the test waits for it to
 * reach the local message store before opening the screen. A save with only one rating set is
 * refused; then both ratings are set, and the saved action text is checked for the joined flag and
 * the first question's score. collect walks the whole view tree to find the rating bars.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job B10 "teacher scores": each item of a parent's request scored from its message; a zero score is refused. */
@RunWith(RobolectricTestRunner.class)
public class TeacherEncourageTest {

    @Test
    public void aTeacherScoresEachItem() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000193", "secret-193", "韩老师");
        User parent = server.accounts.add("13800000194", "secret-194", "杨家长");
        Groups.Group grade = server.groups.addGroup(me, "四年级三班", "2");
        server.groups.addMember(grade, parent, "2", "3");
        Activity main = AppHost.login("13800000193", "secret-193");
        Context app = RuntimeEnvironment.getApplication();
        // The expiry lies 86400000 ms, one day, after now; the US locale keeps the formatting
        // independent of the default locale.
        String until = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US)
                .format(new Date(System.currentTimeMillis() + 86400000L));
        String msgId = String.valueOf(server.content.post(parent, grade, "1032", "本周在家表现", "本周在家表现",
                "questionnaire", "{\"id\":801,\"title\":\"本周在家表现\",\"expirationDate\":\"" + until + "\",\"questions\":["
                        + "{\"id\":901,\"title\":\"按时完成作业\"},{\"id\":902,\"title\":\"帮忙做家务\"}]}"));
        Uri posts = MessageManager.buildMessageUri(grade.number);
        String mine = String.valueOf(me.id);
        // The message screen is opened only once the message is in the local store.
        assertTrue(AppHost.runUntil(() -> DataHelper.ChatMessage.queryMessage(app, posts, msgId, mine) != null, 10000));

        Activity screen = AppHost.start(ViewMessage.createIntent(main, String.valueOf(grade.id), grade.number, "2",
                grade.name, msgId));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(screen).contains(screen.getString(R.string.instant_encourage)), 10000));
        // The action row opens the score screen through an intent, which is started by hand.
        screen.findViewById(R.id.action_item).performClick();
        Activity encourage = AppHost.start(AppHost.nextStarted());
        // Each question is shown with a 1-based number before its title.
        assertTrue(AppHost.shownTexts(encourage).contains("1.按时完成作业"));
        List<RatingBar> bars = new ArrayList<RatingBar>();
        collect(encourage.getWindow().getDecorView(), bars);
        // There is one rating bar for each of the two questions in the JSON.
        assertEquals(2, bars.size());
        bars.get(0).setRating(4);
        encourage.findViewById(R.id.title_right_img_btn).performClick();
        // With the second bar still at zero, saving is refused with a tip and the screen stays
        // open.
        assertTrue(AppHost.toastShows(encourage.getString(R.string.teacher_encourage_empty_tip)));
        assertFalse(encourage.isFinishing());

        bars.get(1).setRating(5);
        encourage.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(encourage::isFinishing, 10000));
        String scored = DataHelper.ChatMessage.queryMessage(app, posts, msgId, mine).getAction();
        // The action text is the assertion message, so a failure shows what was saved; only the
        // first question's score of 4 is matched exactly.
        assertTrue(scored, scored.contains("\"joinFlag\":true") && scored.contains("{\"id\":901,\"title\":\"按时完成作业\",\"score\":4}"));
        // Once the request is scored, the action row on the message screen is hidden.
        assertTrue(AppHost.runUntil(() -> screen.findViewById(R.id.action_item).getVisibility() == View.GONE, 10000));
    }

    /**
     * Depth-first and pre-order: a view is added before its children, so the bars come out in
     * layout order; for a view that is not a ViewGroup, the loop ends at once.
     */
    private static void collect(View view, List<RatingBar> bars) {
        if (view instanceof RatingBar) {
            bars.add((RatingBar) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), bars);
        }
    }
}
