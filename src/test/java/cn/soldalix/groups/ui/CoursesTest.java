/*
 * Takes a student from the course tree down to a catalogue, joins its course, reads the course's
 * tabbed lists, works one course through rating, collecting, commenting, reporting and opening its
 * file, answers a reply, and leaves. The backend is seeded with a category tree (小学, then 三年级,
 * then 数学, then two units) and three subjects under 第一单元; drill repeats the walk down the tree
 * whenever the test needs those screens. Screens in the walk are started for a result, so results
 * are handed back by hand from the deepest screen upward. The tab helpers find pages by their
 * "type" argument, because a pager page exists only once it has been made.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.ReplyFooterPanel;
import server.BackendServer;
import server.Courses;
import server.User;

/**
 * Jobs F3, F1 and F2: the course tree down to a catalogue, joining its course, the course's three lists, taking
 * a course (look, rate, collect, comment, report, its file, answer a reply), and leaving the course.
 */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

    @Test
    public void aStudentJoinsACourseTakesItAndLeaves() throws Exception {
        BackendServer server = AppHost.startServers();
        User teacher = server.accounts.add("13800000194", "secret-194", "李老师");
        User me = server.accounts.add("13800000195", "secret-195", "周同学");
        Courses.Category primary = server.courses.addCategory(teacher, "5", null, "小学");
        server.courses.addCategory(teacher, "5", null, "初中");
        Courses.Category grade = server.courses.addCategory(teacher, "7", primary, "三年级");
        server.courses.addCategory(teacher, "7", primary, "四年级");
        Courses.Category maths = server.courses.addCategory(teacher, "8", grade, "数学");
        Courses.Category unit = server.courses.addCategory(teacher, "9", maths, "第一单元");
        server.courses.addCategory(teacher, "9", maths, "第二单元");
        Courses.Subject fractions = server.courses.addSubject(unit, teacher, 0, "分数的认识", "分数.pdf", "分数");
        server.courses.addSubject(unit, teacher, 0, "加法练习", "加法.doc", "加法");
        server.courses.addSubject(unit, teacher, 1, "口算视频", "口算.mp4", "口算");
        Activity main = AppHost.login("13800000195", "secret-195");

        // F3 and F1: down the tree to the catalogue, whose courses open only once joined; joining closes the tree.
        List<Activity> tree = drill(main);
        Activity catalogue = tree.get(tree.size() - 1);
        // The catalogue's title joins the grade and subject names with " - ".
        assertEquals("三年级 - 数学", ((TextView) catalogue.findViewById(R.id.title_text)).getText().toString());
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(catalogue).contains("第二单元"), 10000));
        // Before the course is joined, a tap on a unit in the catalogue is expected to report
        // false.
        assertFalse(AppHost.tap(catalogue.findViewById(R.id.list), "第一单元"));
        catalogue.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(catalogue::isFinishing, 10000));
        // Results go back from the deepest screen up: with four screens, i runs 3, 2, 1, handing
        // screen 3's result to 2, 2's to 1 and 1's to 0, after which the first screen must be
        // finishing.
        for (int i = tree.size() - 1; i > 0; i--) {
            AppHost.returnResult(tree.get(i - 1), tree.get(i));
        }
        assertTrue(tree.get(0).isFinishing());
        String id = String.valueOf(me.id);
        // Joining is confirmed by the course's group appearing in the local cache for this user.
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(main, CacheContract.G.URI, maths.group.number, id) != null, 10000));

        // Joined: the course opens its three lists, each from the stand-in.
        Activity joined = drill(main).get(3);
        // A second drill builds a fresh set of screens; index 3 is the catalogue, and the test
        // waits for its title right button to become visible now that the course is joined.
        assertTrue(AppHost.runUntil(() -> joined.findViewById(R.id.title_right_img_btn).getVisibility() == View.VISIBLE, 10000));
        assertTrue(AppHost.tap(joined.findViewById(R.id.list), "第一单元"));
        Activity tabs = AppHost.start(AppHost.nextStarted());
        // list returns null until a page is made, and lessons is read at once, so tab 0's page
        // must already exist when the tabs screen starts.
        ListView lessons = list(tabs, 0);
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(lessons).containsAll(List.of("分数的认识", "加法练习")), 10000));
        // Of the three subjects, the two seeded with 0 belong on tab 0 and the one seeded with 1
        // on tab 1.
        assertFalse(AppHost.rowTexts(lessons).contains("口算视频"));
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(1);
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(list(tabs, 1)).contains("口算视频"), 10000));

        // F2: the course is looked at, rated (not without a score), collected, commented on, reported, its file opened.
        assertTrue(AppHost.tap(lessons, "分数的认识"));
        // The course intent is kept so the same course can be opened a second time further down.
        Intent course = AppHost.nextStarted();
        Activity info = AppHost.start(course);
        assertTrue(AppHost.runUntil(() -> fractions.looks.contains(me.id), 10000));
        info.findViewById(R.id.evaluate).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        // OK with no stars set must only show the empty-score toast and leave the dialog's rating
        // bar to be set.
        rating.findViewById(R.id.ok).performClick();
        assertEquals(info.getString(R.string.evaluate_score_empty_toast), ShadowToast.getTextOfLatestToast());
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
        rating.findViewById(R.id.ok).performClick();
        // Integer.valueOf(4).equals avoids unboxing null while the scores map has no entry for
        // this user yet.
        assertTrue(AppHost.runUntil(() -> Integer.valueOf(4).equals(fractions.scores.get(me.id)), 10000));
        info.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.chooseOption(info.getString(R.string.collect_course));
        assertTrue(AppHost.runUntil(() -> fractions.collects.contains(me.id), 10000));
        ((ReplyFooterPanel) info.findViewById(R.id.footer_panel_stub)).getEditText().setText("讲得很清楚");
        info.findViewById(R.id.btn_ok).performClick();
        assertTrue(AppHost.runUntil(() -> server.courses.replies(fractions.id).size() == 1, 10000));
        // The replies sit in the refreshable view of the pull list, so the cast unwraps it to its
        // ListView.
        ListView replies = (ListView) ((MGSwipeRefreshListView) info.findViewById(R.id.pull_list)).getRefreshableView();
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(replies).contains("讲得很清楚"), 10000));
        info.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.chooseOption(info.getString(R.string.report));
        assertEquals(SelectReport.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        info.findViewById(R.id.icon).performClick();
        Intent file = AppHost.nextStarted();
        assertEquals(ViewFile.class.getName(), file.getComponent().getClassName());

        // An answer to the teacher's reply is stored with whom it answers as soon as it is saved, before the server's answer.
        server.courses.addReply(fractions.id, teacher, "下节课讲小数");
        Activity again = AppHost.start(course);
        ListView againReplies = (ListView) ((MGSwipeRefreshListView) again.findViewById(R.id.pull_list)).getRefreshableView();
        assertTrue(AppHost.runUntil(() -> AppHost.tap(againReplies, "下节课讲小数"), 10000));
        ((ReplyFooterPanel) again.findViewById(R.id.footer_panel_stub)).getEditText().setText("好的");
        again.findViewById(R.id.btn_ok).performClick();
        // try-with-resources closes the cursor; the query finds the locally cached reply by its
        // text and reads its tuName column.
        try (Cursor c = again.getContentResolver().query(CacheContract.Reply.CR_URI, new String[] {"tuName"},
                "content=?", new String[] {"好的"}, null)) {
            assertTrue(c.moveToFirst());
            // tuName must already hold the name of the teacher whose reply was tapped.
            assertEquals("李老师", c.getString(0));
        }

        // The collected course is in "mine" once it is pulled again; then the course is left from its catalogue.
        ((ViewPager) tabs.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Tab 2's page is made only after the pager moves to it, so the test waits until pull can
        // find it.
        assertTrue(AppHost.runUntil(() -> pull(tabs, 2) != null, 10000));
        pull(tabs, 2).setRefreshing(false);
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(list(tabs, 2)).contains("分数的认识"), 10000));
        joined.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.chooseOption(joined.getString(R.string.exit_course));
        assertTrue(AppHost.runUntil(joined::isFinishing, 10000));
        // After leaving, the backend's course group has no member record for this user.
        assertNull(maths.group.member(me));
    }

    /** Opens the tree and taps 小学, 三年级 and 数学; gives the screens, the catalogue last. */
    private static List<Activity> drill(Activity main) {
        // The starting type "5" is the same type the top categories were seeded with.
        Intent start = AddCourse.newIntent(main, "5");
        AddCourse.putTitle("选课", start);
        List<Activity> screens = new ArrayList<Activity>();
        screens.add(AppHost.start(start));
        // Each name is tapped in the newest screen and the screen it starts is opened for a
        // result, so three names leave four screens in the list, the catalogue last.
        for (String name : new String[] {"小学", "三年级", "数学"}) {
            Activity screen = screens.get(screens.size() - 1);
            // The tap is retried until the screen's list has loaded that row.
            assertTrue(AppHost.runUntil(() -> AppHost.tap(screen.findViewById(R.id.list), name), 10000));
            screens.add(AppHost.startForResult(screen));
        }
        return screens;
    }

    /** The list of the course tab at this position, once its page is made. */
    private static ListView list(Activity tabs, int position) {
        MGSwipeRefreshListView pull = pull(tabs, position);
        // Null passes through when the page is not made yet, so callers wait or read it only when
        // the page surely exists.
        return pull != null ? (ListView) pull.getRefreshableView() : null;
    }

    /**
     * Finds a tab's page among the support fragments by its "type" argument; fragments with no
     * arguments or no view yet are skipped, and a missing "type" reads as -1, which never matches
     * a position. Returns null when no page matches.
     */
    private static MGSwipeRefreshListView pull(Activity tabs, int position) {
        for (Fragment f : ((FragmentActivity) tabs).getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("type", -1) == position && f.getView() != null) {
                return f.getView().findViewById(R.id.pull_list);
            }
        }
        return null;
    }
}
