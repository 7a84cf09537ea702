/*
 * Drives a new class's members screen through the add-members hub into direct add, fills two rows,
 * and checks what the fake backend stored and what the list shows. It then opens direct add by
 * itself for a student row. Server state is seeded before login, and the test waits for the class
 * to reach the local cache before opening any screen built on it. Each screen opened for a result
 * is caught with AppHost.startForResult and answered with AppHost.returnResult before the test
 * goes back to reading its caller.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Jobs D9 "add-members hub" and D10 "add a member directly": from the members list, the hub offers a
 * manager its three ways; direct add enters a teacher with two subjects, a parent with a child, and a
 * student whose birthday was left unchosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DirectAddPersonTest {

    @Test
    public void aTeacherAndAParentAreAddedAndListed() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000101", "secret-101", "许老师");
        // Two subject categories are seeded so that the subject picker later has both rows to tap.
        server.categories.add("1", "美术", "1");
        server.categories.add("1", "音乐", "1");
        Groups.Group grade = server.groups.addClass(me, "五年级三班", null, "1", "2021");
        AppHost.login("13800000101", "secret-101");
        Context app = RuntimeEnvironment.getApplication();
        // The members screen reads the class from the local cache, so the test waits until login's
        // sync has stored it for this user.
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, grade.number, String.valueOf(me.id)) != null, 10000));

        Activity members = AppHost.start(GroupMembers.createIntent(app, String.valueOf(grade.id), grade.number, grade.name, "2"));
        AppHost.tap(members.getWindow().getDecorView(), members.getString(R.string.group_members_add_members));
        Activity hub = AppHost.startForResult(members);
        assertTrue(AppHost.shownTexts(hub).containsAll(List.of(hub.getString(R.string.add_group_member_from_other_group),
                hub.getString(R.string.add_group_member_from_contacts))));
        AppHost.tap(hub.getWindow().getDecorView(), hub.getString(R.string.direct_add_group_member_title));
        Activity direct = AppHost.startForResult(hub);
        // Saving with nothing filled in must be refused with the prompt for class info and mobile,
        // which shows the form checks its input before sending.
        direct.findViewById(R.id.title_right_img_btn).performClick();
        assertEquals(direct.getString(R.string.please_input_class_info_mobile), ShadowToast.getTextOfLatestToast());

        ViewGroup rows = direct.findViewById(R.id.root_view);
        // Rows are addressed by position, with the first child of root_view becoming the teacher
        // and the second the parent, so the test depends on the layout's row order.
        ViewGroup teacher = (ViewGroup) rows.getChildAt(0);
        teacher.findViewById(R.id.identity_view).performClick();
        Activity identity = AppHost.startForResult(direct);
        AppHost.tap(identity.getWindow().getDecorView(), identity.getString(R.string.identity_teacher));
        AppHost.returnResult(direct, identity);
        ((EditText) teacher.findViewById(R.id.nick_name)).setText("卫老师");
        ((EditText) teacher.findViewById(R.id.mobile_num)).setText("13900000102");
        // The subject picker loads its rows asynchronously, so the test waits for the second
        // subject before tapping both; the title button then confirms the choice.
        teacher.findViewById(R.id.teacher_course_view).performClick();
        Activity subjects = AppHost.startForResult(direct);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(subjects).contains("音乐"), 10000));
        AppHost.tap(subjects.getWindow().getDecorView(), "美术");
        AppHost.tap(subjects.getWindow().getDecorView(), "音乐");
        subjects.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.returnResult(direct, subjects);
        // This row's identity is never changed, yet the backend is expected to store it with code
        // "3", so the test relies on the row's default identity.
        ViewGroup parent = (ViewGroup) rows.getChildAt(1);
        ((EditText) parent.findViewById(R.id.mobile_num)).setText("13900000103");
        ((EditText) parent.findViewById(R.id.student_name)).setText("蒋小花");
        direct.findViewById(R.id.title_right_img_btn).performClick();
        // Saving sends both rows; the direct-add screen finishes only after the backend replies,
        // and handing its result back must close the hub as well.
        assertTrue(AppHost.runUntil(direct::isFinishing, 10000));
        AppHost.returnResult(hub, direct);
        assertTrue(hub.isFinishing());

        // server.groups.person finds the added account by mobile, and the class's member record
        // carries the role code and the subject names.
        Groups.Member added = grade.member(server.groups.person("13900000102", null));
        assertEquals("2", added.userType);
        // The stored subjects are expected in the order they were tapped.
        assertEquals(List.of("美术", "音乐"), added.names("m_teach_course"));
        assertEquals("3", grade.member(server.groups.person("13900000103", null)).userType);
        // A freshly opened members screen must list both new names, which shows the additions
        // reached the local cache.
        Activity again = AppHost.start(GroupMembers.createIntent(app, String.valueOf(grade.id), grade.number, grade.name, "2"));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(again).containsAll(List.of("卫老师", "蒋小花")), 10000));

        // A student whose birthday picker was opened and cancelled is added without a birthday.
        Activity third = AppHost.start(DirectAddPerson.newIntent(app, grade.number, grade.name, grade.type));
        // This screen is opened straight from its intent with the class type, so the hub is
        // skipped.
        ViewGroup student = (ViewGroup) ((ViewGroup) third.findViewById(R.id.root_view)).getChildAt(0);
        student.findViewById(R.id.identity_view).performClick();
        Activity studentIdentity = AppHost.startForResult(third);
        AppHost.tap(studentIdentity.getWindow().getDecorView(), studentIdentity.getString(R.string.identity_student));
        AppHost.returnResult(third, studentIdentity);
        ((EditText) student.findViewById(R.id.mobile_num)).setText("13900000105");
        ((EditText) student.findViewById(R.id.student_view).findViewById(R.id.student_name)).setText("韩小雪");
        // Opening the birthday picker and then cancelling it must leave the birthday unset rather
        // than filling in a date.
        student.findViewById(R.id.student_view).findViewById(R.id.student_birthday).performClick();
        third.findViewById(R.id.date_picker).findViewById(R.id.cancel).performClick();
        third.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(third::isFinishing, 10000));
        Groups.Member pupil = grade.member(server.groups.person("13900000105", null));
        // The student code "4" and a null birthDay confirm that the cancelled pick sent no date.
        assertEquals("4", pupil.userType);
        assertNull(pupil.birthDay);
    }
}
