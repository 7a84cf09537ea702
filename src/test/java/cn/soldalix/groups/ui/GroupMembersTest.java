/*
 * Checks the member list of a class and its two picker modes. The class has its creator, one more
 * teacher, two parents and a child linked to one parent. The plain list is checked by names, a
 * section heading and a count line. The pickers are checked by the JSON in their result's "text"
 * extra: a list in multi mode, a single object in single mode. The tall screen qualifier lets more
 * rows be laid out at once.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.util.GsonProvider;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D6 "members": the list by role with its counts, and the picker in its multi and single modes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class GroupMembersTest {

    @Test
    public void theMembersAreListedWithCountsAndPicked() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000071", "secret-71", "郑老师");
        User parent = server.accounts.add("13800000073", "secret-73", "陈家长");
        Groups.Group grade = server.groups.addClass(me, "四年级一班", null, "1", "2022");
        server.groups.addMember(grade, server.accounts.add("13800000072", "secret-72", "冯老师"), "2", "2");
        server.groups.addMember(grade, parent, "2", "3");
        server.groups.addMember(grade, server.accounts.add("13800000074", "secret-74", "褚家长"), "2", "3");
        // After being added, the child's member record on the server is linked to the parent
        // account.
        server.groups.addMember(grade, server.accounts.addChild(parent, "陈小宝"), "2", "4").parent = parent;
        AppHost.login("13800000071", "secret-71");
        Context app = RuntimeEnvironment.getApplication();
        String id = String.valueOf(grade.id);
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, grade.number, String.valueOf(me.id)) != null, 10000));

        Activity list = AppHost.start(GroupMembers.createIntent(app, id, grade.number, grade.name, "2"));
        // The child is awaited first, then all the other names are checked in one pass.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(list).contains("陈小宝"), 10000));
        List<String> shown = AppHost.shownTexts(list);
        assertTrue(shown.containsAll(List.of("郑老师", "冯老师", "陈家长", "褚家长", list.getString(R.string.list_section_teacher))));
        // The count line is built with the screen's own format and the arguments 2 and 1, so it
        // must match the shown text exactly.
        assertTrue(shown.contains(list.getString(R.string.class_person_count_fmt, 2, 1)));

        Activity many = AppHost.start(GroupMembers.createMultiSelectIntent(app, id, grade.number, grade.name, true, null, null));
        // The returned JSON list must hold exactly the two parents, in this order.
        assertEquals(List.of("陈家长", "褚家长"), names(pick(many, "陈家长", "褚家长"), true));

        // The filter holds the creator's id, and the single picker must leave that member out.
        ArrayList<String> filter = new ArrayList<String>(List.of(String.valueOf(me.id)));
        Activity one = AppHost.start(GroupMembers.createTypedIntent(app, id, grade.number, grade.name, false, filter, "2"));
        String picked = pick(one, "冯老师");
        assertFalse(AppHost.shownTexts(one).contains("郑老师"));
        assertEquals(List.of("冯老师"), names(picked, false));
    }

    /** Checks the rows with these names in the picker and confirms; gives the "text" it returns. */
    private static String pick(Activity picker, String... rows) {
        // Waits for the last requested name to show before tapping any of them.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(picker).contains(rows[rows.length - 1]), 10000));
        for (String row : rows) {
            AppHost.tap(picker.getWindow().getDecorView(), row);
        }
        picker.findViewById(R.id.title_right_btn).performClick();
        // Checked without waiting: confirming finishes the picker at once.
        assertTrue(picker.isFinishing());
        return shadowOf(picker).getResultIntent().getStringExtra("text");
    }

    private static List<String> names(String text, boolean many) {
        // The anonymous TypeToken subclass keeps the List<GroupMember> type for Gson. Single mode
        // parses one GroupMember and wraps it, so both modes yield a list of names.
        List<GroupMember> members = many ? GsonProvider.getGson().fromJson(text, new TypeToken<List<GroupMember>>() { }.getType())
                : List.of(GsonProvider.getGson().fromJson(text, GroupMember.class));
        List<String> names = new ArrayList<String>();
        members.forEach(m -> names.add(m.getName()));
        return names;
    }
}
