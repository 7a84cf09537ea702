/*
 * Runs the school search and class application as a parent. Picking a province, city and district
 * lists that area's schools, the entry-date picker narrows the classes, and a form takes two
 * children's names. The test then checks that the server holds the application with the children
 * as students and that the app stores the group and the applicant's role. Next it applies to
 * another class as a student without a birthday. Last it creates a school the search did not find
 * and checks that the one stage chosen is the only stage its class screen offers. The pick helper
 * waits for a row before tapping it.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.extend.school.ui.AddClass;
import cn.soldalix.groups.extend.school.ui.AddClassInSchool;
import cn.soldalix.groups.extend.school.ui.ApplyJoinClass;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Job D4 "find a school and apply to join a class": area, school, entry year, class, then apply as a parent of two;
 * a school that is not found is created.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyJoinClassTest {

    @Test
    public void aParentFindsTheClassInTheSchoolAndApplies() throws Exception {
        BackendServer server = AppHost.startServers();
        User teacher = server.accounts.add("13800000051", "secret-51", "孙老师");
        User me = server.accounts.add("13800000052", "secret-52", "李家长");
        // Only this area's id is kept, since both schools are placed in it; the other two areas
        // just fill the city and district lists.
        long tianhe = server.regions.addArea("广东省", "广州市", "天河区");
        server.regions.addArea("广东省", "广州市", "越秀区");
        server.regions.addArea("广东省", "深圳市", "南山区");
        // These stage codes are the ones the classes use below: "1" for 小学 and "10" for 初中.
        server.categories.add("3", "初中", "10");
        server.categories.add("3", "小学", "1");
        Groups.School school = server.groups.addSchool("天河第一学校", tianhe, "11");
        server.groups.addSchool("天河实验中学", tianhe, "10");
        // The entry year is taken from the clock as last year, so the test does not depend on a
        // fixed date.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);
        Groups.Group first = server.groups.addClass(teacher, "一年级一班", school, "1", year);
        Groups.Group wanted = server.groups.addClass(teacher, "一年级二班", school, "1", year);
        server.groups.addClass(teacher, "初一一班", school, "10", year);
        AppHost.login("13800000052", "secret-52");
        Context app = RuntimeEnvironment.getApplication();

        Activity search = AppHost.start(AddClass.createIntent(app));
        search.findViewById(R.id.address_view).performClick();
        // Each area picker is started for result by the one before it. The results go back
        // innermost first, so the search screen ends up showing the full area text.
        Activity provinces = pick(AppHost.startForResult(search), "广东省");
        Activity cities = pick(AppHost.startForResult(provinces), "广州市");
        Activity areas = pick(AppHost.startForResult(cities), "天河区");
        AppHost.returnResult(cities, areas);
        AppHost.returnResult(provinces, cities);
        AppHost.returnResult(search, provinces);
        assertTrue(AppHost.shownTexts(search).contains("广东省广州市天河区"));
        // Waits until the other school of the district is listed and taps it first; the tap on the
        // wanted school then starts the class screen.
        pick(search, "天河实验中学");
        AppHost.tap(search.getWindow().getDecorView(), "天河第一学校");

        Activity classes = AppHost.startForResult(search);
        // Opens the entry-date picker, moves both wheels one step and confirms with ok before the
        // class list is read.
        classes.findViewById(R.id.edu_start_date).performClick();
        ((WheelNumTextView) classes.findViewById(R.id.widget_wheel_1)).setCurrentItem(1);
        ((WheelNumTextView) classes.findViewById(R.id.widget_wheel_2)).setCurrentItem(1);
        classes.findViewById(R.id.ok).performClick();
        pick(classes, "一年级一班");
        // 初一一班 has stage "10", so its absence shows that the list leaves out the other stage's
        // class.
        assertFalse(AppHost.shownTexts(classes).contains("初一一班"));
        AppHost.tap(classes.getWindow().getDecorView(), "一年级二班");

        // The class info screen is taken from the queue of started screens, not started for
        // result.
        Activity info = AppHost.start(AppHost.nextStarted());
        info.findViewById(R.id.join).performClick();
        Activity form = AppHost.startForResult(info);
        // Pressing OK before any child name is given must raise the toast asking for a student
        // name.
        form.findViewById(R.id.title_right_img_btn).performClick();
        assertEquals(form.getString(R.string.please_input_student_name), ShadowToast.getTextOfLatestToast());
        // Tapping the tip is what gives the form a second child line, which the next two lines
        // fill.
        form.findViewById(R.id.tip).performClick();
        ViewGroup children = form.findViewById(R.id.child_view);
        ((EditText) children.getChildAt(0).findViewById(R.id.student_name)).setText("李小明");
        ((EditText) children.getChildAt(1).findViewById(R.id.student_name)).setText("李小红");
        form.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(form::isFinishing, 10000));
        AppHost.returnResult(info, form);
        // The info screen closes once the form's result reaches it.
        assertTrue(info.isFinishing());

        // The class holds the application, with the two children as its students.
        Groups.Member applied = wanted.member(me);
        // The applicant's membership has status "0" and role "3".
        assertEquals("0", applied.status);
        assertEquals("3", applied.userType);
        List<String> students = new ArrayList<String>();
        // Members whose parent is the applicant are the children. Name plus role gives 李小明4 and
        // 李小红4, in the order they were entered.
        for (Groups.Member m : wanted.current()) {
            if (m.parent == me) {
                students.add(m.name + m.userType);
            }
        }
        assertEquals(List.of("李小明4", "李小红4"), students);
        String id = String.valueOf(me.id);
        // The stored role row's record id must equal the server membership id, which ties the
        // local row to the application.
        assertEquals("一年级二班", DataHelper.Group.queryByNumber(app, CacheContract.G.URI, wanted.number, id).getName());
        assertEquals(String.valueOf(applied.id), DataHelper.GroupStudent.queryLatest(app, wanted.number, id, id).getRId());

        // As a student, with the birthday picker opened and closed unconfirmed: no birthday is sent.
        Activity student = AppHost.start(ApplyJoinClass.createIntent(app, first.number, first.name, first.type));
        student.findViewById(R.id.identity_view).performClick();
        AppHost.returnResult(student, pick(AppHost.startForResult(student), "学生"));
        View studentView = student.findViewById(R.id.student_view);
        ((EditText) studentView.findViewById(R.id.student_name)).setText("李小刚");
        studentView.findViewById(R.id.student_birthday).performClick();
        // Cancel closes the date picker without setting a date, so the server membership keeps a
        // null birthDay.
        student.findViewById(R.id.date_picker).findViewById(R.id.cancel).performClick();
        student.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(student::isFinishing, 10000));
        // Applying as a student gives role "4", the same role the parent's children got.
        assertEquals("4", first.member(me).userType);
        assertNull(first.member(me).birthDay);

        // A school the search does not find is created in the area (not without a name), then its classes open.
        search.findViewById(R.id.btn).performClick();
        // The first stage is picked for a start: 小学 is picked in its place.
        Activity create = pick(pick(AppHost.startForResult(search), "小学"), "初中");
        // Confirming before a name is typed raises the school-name toast and leaves the screen
        // open.
        create.findViewById(R.id.title_right_img_btn).performClick();
        assertEquals(create.getString(R.string.please_input_school_name), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.input).findViewById(R.id.text)).setText("天河新星小学");
        create.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(create::isFinishing, 10000));
        // Creating the school starts its class screen, and that screen's text extra carries the
        // new school's JSON.
        Intent created = AppHost.nextStarted();
        assertEquals(AddClassInSchool.class.getName(), created.getComponent().getClassName());
        assertTrue(created.getStringExtra("text").contains("天河新星小学"));

        // The new school is stored with the one stage picked, which alone its classes then offer.
        assertTrue(created.getStringExtra("text").contains("\"schoolType\":\"1\""));
        // The class screen is started from the captured intent, so it opens for the new school.
        Activity stages = AppHost.start(created);
        // On each poll the picker is opened and confirmed again, until the label shows 小学 in
        // full-width parentheses.
        assertTrue(AppHost.runUntil(() -> {
            stages.findViewById(R.id.edu_start_date).performClick();
            stages.findViewById(R.id.ok).performClick();
            return AppHost.shownTexts(stages).toString().contains("（小学）");
        }, 10000));
        stages.findViewById(R.id.edu_start_date).performClick();
        WheelNumTextView stage = stages.findViewById(R.id.widget_wheel_1);
        // With only one stage offered, moving the stage wheel to item 1 leaves it at 0.
        stage.setCurrentItem(1);
        assertEquals(0, stage.getCurrentItem());
    }

    /** Waits until the list shows the row, then taps it. */
    private static Activity pick(Activity screen, String row) {
        // Waits up to ten seconds for rows loaded from the backend; a row that never appears fails
        // the assertion.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(screen).contains(row), 10000));
        AppHost.tap(screen.getWindow().getDecorView(), row);
        // Returns the same screen, so calls can be nested or passed straight to result hand-backs.
        return screen;
    }
}
