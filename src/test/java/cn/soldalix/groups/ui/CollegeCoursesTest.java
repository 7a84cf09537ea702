/*
 * Walks a student through a college course: the unit catalogue, a unit's resources, a courseware
 * item and its reply count, a scored exercise, and the credits screen. The backend is seeded with
 * one course of two units, where only the first unit holds a courseware item and a two-question
 * exercise; everything the screens show comes from that seed. Screens are opened one after another
 * from each previous screen's started intent, and earlier activities stay alive, so later asserts
 * read the catalogue and unit screens again after work done elsewhere. Most checks poll with
 * runUntil up to 10000, because lists, replies and answers land asynchronously.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.ReplyFooterPanel;
import server.BackendServer;
import server.Colleges;
import server.Groups;
import server.User;

/**
 * Jobs F4 and F5: a college course's units, a unit's courseware (its file opens, its replies are counted) and an
 * exercise that is answered and scored, then the credits that the stand-in computes for the user.
 */
@RunWith(RobolectricTestRunner.class)
public class CollegeCoursesTest {

    @Test
    public void aStudentOpensCoursewareAnswersAnExerciseAndSeesTheCredits() throws Exception {
        BackendServer server = AppHost.startServers();
        User teacher = server.accounts.add("13800000196", "secret-196", "王教授");
        User me = server.accounts.add("13800000197", "secret-197", "吴同学");
        Groups.Group maths = server.colleges.addCourse(teacher, "高等数学（一班）", "高等数学", "13");
        Colleges.Unit limits = server.colleges.addUnit(maths, "第一章 极限");
        server.colleges.addUnit(maths, "第二章 导数");
        Colleges.Resource notes = server.colleges.addCourseware(limits, "北京大学", "极限讲义", "极限.pdf", "极限");
        Colleges.Resource exercise = server.colleges.addExercise(limits, "清华大学", "极限练习");
        server.colleges.addQuestion(exercise, "1/n 的极限", 5, "0", "1");
        server.colleges.addQuestion(exercise, "n/(n+1) 的极限", 5, "1", "0");
        Activity main = AppHost.login("13800000197", "secret-197");

        // F4: the units, then a unit's courseware and exercise; the courseware's file opens.
        Activity catalog = AppHost.start(CourseCollegeCatalog.newIntent(main, maths.number, "高等数学"));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(catalog).contains("第二章 导数"), 10000));
        assertTrue(AppHost.tap(catalog.findViewById(R.id.list), "第一章 极限"));
        Activity unit = AppHost.start(AppHost.nextStarted());
        ListView list = (ListView) ((MGSwipeRefreshListView) unit.findViewById(R.id.pull_list)).getRefreshableView();
        // The 10 in un_answer_fmt equals the two exercise questions' 5 each added together, shown
        // before anything is answered.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(unit).containsAll(
                List.of("北京大学", "清华大学", unit.getString(R.string.un_answer_fmt, 10))), 10000));
        assertTrue(AppHost.tap(list, "北京大学"));
        Activity courseware = AppHost.start(AppHost.nextStarted());
        courseware.findViewById(R.id.icon).performClick();
        // A tap on the icon only starts ViewFile; the test checks the started intent's class
        // without launching it.
        assertEquals(ViewFile.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        // Its replies are counted: none, then the one sent, once the unit is opened again.
        assertTrue(AppHost.shownTexts(courseware).contains(courseware.getString(R.string.course_reply_count_fmt, 0)));
        ((ReplyFooterPanel) courseware.findViewById(R.id.footer_panel_stub)).getEditText().setText("讲得很清楚");
        courseware.findViewById(R.id.btn_ok).performClick();
        // The reply is counted on the backend under the courseware's id before the app's count is
        // read again.
        assertTrue(AppHost.runUntil(() -> server.courses.replies(notes.id).size() == 1, 10000));
        assertTrue(AppHost.tap(catalog.findViewById(R.id.list), "第一章 极限"));
        Activity again = AppHost.start(AppHost.nextStarted());
        // The tap is retried inside runUntil because the reopened unit's list may not hold the row
        // yet.
        assertTrue(AppHost.runUntil(() -> AppHost.tap(again.findViewById(R.id.pull_list), "北京大学"), 10000));
        Activity replied = AppHost.start(AppHost.nextStarted());
        assertTrue(AppHost.shownTexts(replied).contains(replied.getString(R.string.course_reply_count_fmt, 1)));

        // The exercise: submitting with a question left asks first; one right answer of two scores 5 of 10.
        assertTrue(AppHost.tap(list, "清华大学"));
        Activity example = AppHost.start(AppHost.nextStarted());
        ListView questions = example.findViewById(R.id.list);
        // getView with no recycled view builds the row for adapter position 1 on its own, and its
        // "0" option is tapped there.
        assertTrue(AppHost.tap(questions.getAdapter().getView(1, null, questions), "0"));
        example.findViewById(R.id.title_right_img_btn).performClick();
        // With one question still unanswered, the dialog's text must equal
        // submit_question_tip_title formatted with 1; choosing cancel keeps the exercise open for
        // the second answer.
        assertEquals(example.getString(R.string.submit_question_tip_title, 1),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        AppHost.chooseOption(example.getString(R.string.cancel));
        assertTrue(AppHost.tap(questions.getAdapter().getView(2, null, questions), "0"));
        example.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.chooseOption(example.getString(R.string.ok));
        assertTrue(AppHost.runUntil(() -> exercise.answers.containsKey(me.id), 10000));
        // After submission the title's submit button is expected to be hidden.
        assertTrue(AppHost.runUntil(() -> example.findViewById(R.id.title_right_img_btn).getVisibility() == View.GONE, 10000));
        // The unit screen opened earlier is still alive and must come to show the score as 5 out
        // of 10.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(unit).contains(unit.getString(R.string.answer_example_fmt, 5, 10)), 10000));

        // F5: the credits, by unit under the course's total.
        catalog.findViewById(R.id.title_right_btn).performClick();
        Activity credits = AppHost.start(AppHost.nextStarted());
        // The rows must match exactly and in order: the course name, then each unit followed by
        // its credits, with 0 for the second unit, which was seeded with no exercise.
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(credits.findViewById(R.id.list)).equals(List.of("高等数学", "第一章 极限", "5", "第二章 导数", "0")), 10000));
    }
}
