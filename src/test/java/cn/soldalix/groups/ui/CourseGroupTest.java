/*
 * A student who is already a member of a college course group reads its card feed and units, opens
 * the group's profile from the member list, turns do-not-disturb on and off, and leaves. The
 * backend is seeded with two units and two posts by the teacher, and the app must have the group
 * in its local cache before the feed opens. Do-not-disturb and leaving are checked on the
 * backend's member record, so each of those steps waits for the app's request to land there. The
 * feed activity stays alive across the whole test, so its title button can still be checked after
 * leaving.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Jobs F7 and F6: a course group's cards, its outline and merged units, then its profile from its members
 * (course, credits, managers, do-not-disturb) and leaving it.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseGroupTest {

    @Test
    public void aStudentReadsTheCourseGroupAndLeavesIt() throws Exception {
        BackendServer server = AppHost.startServers();
        User teacher = server.accounts.add("13800000198", "secret-198", "郑教授");
        User me = server.accounts.add("13800000199", "secret-199", "冯同学");
        Groups.Group english = server.colleges.addCourse(teacher, "大学英语（二班）", "大学英语", "13");
        server.groups.addMember(english, me, "2", "4");
        server.colleges.addUnit(english, "Unit 1");
        server.colleges.addUnit(english, "Unit 2");
        server.colleges.post(english, teacher, "第一周：自我介绍");
        server.colleges.post(english, teacher, "第二周：听力练习");
        AppHost.login("13800000199", "secret-199");
        Context app = RuntimeEnvironment.getApplication();
        // The feed intent takes the group's id as a string, while the cache lookups use the
        // group's number.
        String id = String.valueOf(english.id);
        // The feed is opened only after the group is cached under this user, looked up by group
        // number and user id.
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, english.number, String.valueOf(me.id)) != null, 10000));

        // F7: the cards, then the outline, then the merged units, which lead on to a unit's resources.
        Activity feed = AppHost.start(CourseMessage.newIntent(app, id, english.number, "13", english.name, "大学英语", null));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(feed).containsAll(List.of("第一周：自我介绍", "第二周：听力练习")), 10000));
        // The column button switches the same feed screen from the posts to the unit names.
        feed.findViewById(R.id.img_btn_column_wrapper).performClick();
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(feed).containsAll(List.of("Unit 1", "Unit 2")), 10000));
        feed.findViewById(R.id.title_right_btn).performClick();
        Activity units = AppHost.start(AppHost.nextStarted());
        // The tap is retried until the units list has loaded "Unit 2"; it only starts
        // CollegeCourseList, which is checked by class.
        assertTrue(AppHost.runUntil(() -> AppHost.tap(units.findViewById(R.id.list), "Unit 2"), 10000));
        assertEquals(CollegeCourseList.class.getName(), AppHost.nextStarted().getComponent().getClassName());

        // F6: the profile from the members' header: the course, its credits and managers, do-not-disturb, then leaving.
        feed.findViewById(R.id.title_right_img_btn).performClick();
        Activity members = AppHost.start(AppHost.nextStarted());
        ListView list = members.findViewById(R.id.list);
        boolean tapped = false;
        // The course info row is one of the list's header views, so only header positions are
        // built and tried, stopping at the first whose tap finds the row's text.
        for (int i = 0; i < list.getHeaderViewsCount() && !tapped; i++) {
            tapped = AppHost.tap(list.getAdapter().getView(i, null, list), members.getString(R.string.group_members_course_info));
        }
        assertTrue(tapped);
        Activity profile = AppHost.start(AppHost.nextStarted());
        assertTrue(AppHost.shownTexts(profile).containsAll(List.of("大学英语（二班）", english.number, "大学英语")));
        profile.findViewById(R.id.course_title_layout).performClick();
        // Taps on the course title and managers rows only start intents; the test checks their
        // target classes without opening them.
        assertEquals(CourseCollegeCatalog.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        profile.findViewById(R.id.managers_layout).performClick();
        assertEquals(GroupManagers.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        profile.findViewById(R.id.course_score_layout).performClick();
        Activity credits = AppHost.start(AppHost.nextStarted());
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(credits).containsAll(List.of("大学英语", "Unit 1", "Unit 2")), 10000));

        // The first click on disturb_on must write an m_disturb_on meta of "true" for this member;
        // the later click on its layout must turn it to "false".
        profile.findViewById(R.id.disturb_on).performClick();
        assertTrue(AppHost.runUntil(() -> english.member(me).metas.stream()
                .anyMatch(m -> "m_disturb_on".equals(m.kind) && "true".equals(m.name)), 10000));
        profile.findViewById(R.id.disturb_on_layout).performClick();
        assertTrue(AppHost.runUntil(() -> english.member(me).metas.stream()
                .anyMatch(m -> "m_disturb_on".equals(m.kind) && "false".equals(m.name)), 10000));
        profile.findViewById(R.id.title_right_img_btn).performClick();
        // Leaving is chosen from the options the title button shows, and afterwards the backend's
        // member record for this user must be gone.
        AppHost.chooseOption(profile.getString(R.string.exit_course));
        assertTrue(AppHost.runUntil(profile::isFinishing, 10000));
        assertNull(english.member(me));
        // The feed opened before leaving still shows its title right button.
        assertEquals(View.VISIBLE, feed.findViewById(R.id.title_right_btn).getVisibility());
    }
}
