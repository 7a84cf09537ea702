/*
 * Drives class creation through the app's screens against a backend started by AppHost, then
 * checks the group stored on that backend and the app's local cache. Each screen is reached from
 * the intent the previous one started, so the clicks must happen in this order: entry, class name,
 * identity form, subject picker, identity form again. The three categories seeded under "1" are
 * what the subject picker lists.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D2 "create a class": name, then my identity (teacher) and two subjects; the class is stored and I manage it. */
@RunWith(RobolectricTestRunner.class)
public class ClassCreateTest {

    @Test
    public void aClassWithMySubjectsIsStoredAndOpensAddingMembers() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000031", "secret-31", "陈红");
        server.categories.add("1", "语文", "1");
        server.categories.add("1", "数学", "1");
        server.categories.add("1", "英语", "1");
        AppHost.login("13800000031", "secret-31");
        Context app = RuntimeEnvironment.getApplication();

        Activity entry = AppHost.start(AddGroupEntry2B.newIntent(app));
        assertTrue(AppHost.tap(entry.getWindow().getDecorView(), entry.getString(R.string.add_group_entry_2b_class)));
        Activity create = AppHost.start(AppHost.nextStarted());
        ((EditText) create.findViewById(R.id.name)).setText("三年级一班");
        create.findViewById(R.id.title_right_img_btn).performClick();

        // The identity form is opened for a result, so the subject picker's answer comes back into
        // this same form through returnResult.
        Activity form = AppHost.startForResult(create);
        form.findViewById(R.id.title_right_img_btn).performClick();
        // Submitting before a nick name is typed only shows this toast and keeps the form open.
        assertEquals(form.getString(R.string.please_input_nick_name), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.nick_name)).setText("陈老师");
        form.findViewById(R.id.teacher_course_view).performClick();
        Activity subjects = AppHost.startForResult(form);
        // "英语" is the last category seeded, so seeing it means the picker's list has loaded before
        // the two taps.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(subjects).contains("英语"), 10000));
        AppHost.tap(subjects.getWindow().getDecorView(), "语文");
        AppHost.tap(subjects.getWindow().getDecorView(), "数学");
        subjects.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.returnResult(form, subjects);
        // The form joins the picked subjects with a comma, in the order they were tapped.
        assertTrue(AppHost.shownTexts(form).contains("语文,数学"));
        form.findViewById(R.id.title_right_img_btn).performClick();

        // A one-slot array holds the intent because a lambda may only capture effectively final
        // locals.
        Intent[] next = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(AddMembersEntry.class.getName(), next[0].getComponent().getClassName());
        // The new group is found on the backend through the group_number extra of the started
        // AddMembersEntry intent, which ties that screen to the stored group.
        Groups.Group made = server.groups.find(next[0].getStringExtra("group_number"));
        assertEquals("2", made.type);
        Groups.Member mine = made.member(me);
        assertEquals("陈老师", mine.name);
        assertEquals("1", mine.type);
        assertEquals("2", mine.userType);
        assertEquals(List.of("语文", "数学"), mine.names("m_teach_course"));
        String id = String.valueOf(me.id);
        // Both lookups read the app's local cache by group number and user id, so they pass only
        // once the app has saved what the backend answered.
        assertEquals("三年级一班", DataHelper.Group.queryByNumber(app, CacheContract.G.URI, made.number, id).getName());
        assertEquals("1", DataHelper.GroupStudent.queryLatestType(app, made.number, id, id));
        assertTrue(form.isFinishing());
    }
}
