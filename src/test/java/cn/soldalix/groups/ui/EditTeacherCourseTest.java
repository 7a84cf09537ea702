/*
 * Opens the signed-in teacher's own card in a new class and edits its teaching subjects twice
 * through pick, checking the backend member record and the card's text after each save. The second
 * pick taps only a subject that is already chosen, and the expected result drops it, so a tap on a
 * chosen row unselects it. Finally the picker is rebuilt through a configuration change to check
 * that recreation does not add a second fragment.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D16 "a teacher's subjects": from the own card, two subjects picked and saved; then one of them dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class EditTeacherCourseTest {

    @Test
    public void aTeacherPicksSubjectsFromTheCard() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000171", "secret-171", "严老师");
        // Three categories are seeded, and pick waits for the last of them to show as a sign the
        // list has loaded.
        server.categories.add("1", "语文", "1");
        server.categories.add("1", "数学", "1");
        server.categories.add("1", "英语", "1");
        Groups.Group grade = server.groups.addClass(me, "六年级一班", null, "1", "2020");
        AppHost.login("13800000171", "secret-171");
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, grade.number, String.valueOf(me.id)) != null, 10000));
        Activity card = AppHost.start(PersonInfo.newIntent(app, String.valueOf(me.id), grade.number, null, false));

        pick(card, "语文", "英语");
        assertEquals(List.of("语文", "英语"), grade.member(me).names("m_teach_course"));
        // The card shows the subjects joined by a comma with no space, in the stored order.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(card).contains("语文,英语"), 10000));
        // Tapping the chosen subject again unselects it, leaving only the first.
        pick(card, "英语");
        assertEquals(List.of("语文"), grade.member(me).names("m_teach_course"));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(card).contains("语文"), 10000));

        // Turned while open, the picker keeps one list.
        card.findViewById(R.id.my_teacher_course_layout).performClick();
        // The picker is built with Robolectric's ActivityController rather than AppHost.start so
        // that recreate() can simulate a rotation; setup() runs it through to resume.
        ActivityController<EditTeacherCourse> turned = Robolectric.buildActivity(EditTeacherCourse.class, AppHost.nextStarted()).setup();
        // A count of one after recreation means the restored fragment is reused instead of a new
        // one being added beside it.
        assertEquals(1, turned.recreate().get().getSupportFragmentManager().getFragments().size());
    }

    /** Opens the subjects from the card, taps the rows and saves. */
    private static void pick(Activity card, String... rows) {
        card.findViewById(R.id.my_teacher_course_layout).performClick();
        Activity picker = AppHost.start(AppHost.nextStarted());
        // The rows load asynchronously, so the test waits for the last seeded subject before
        // tapping.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(picker).contains("英语"), 10000));
        // Each tap flips a row's selection, so passing an already selected subject removes it.
        for (String row : rows) {
            AppHost.tap(picker.getWindow().getDecorView(), row);
        }
        picker.findViewById(R.id.title_right_img_btn).performClick();
        // Saving goes through the backend, and the picker finishes only after that reply.
        assertTrue(AppHost.runUntil(picker::isFinishing, 10000));
    }
}
