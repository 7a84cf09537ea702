/*
 * Checks the contacts group list. The user owns one group, is a member of a class, and has a
 * membership whose status is set to d in a third group. After login the list must show the first
 * two and leave out the third. Tapping the class must start GroupMembers with the class's number
 * in group_number.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.soldalix.groups.AppHost;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D24 "contacts": my group and my class listed (not the group I left); a tap opens the class's members. */
@RunWith(RobolectricTestRunner.class)
public class SelectGroupToViewMembersTest {

    @Test
    public void myGroupsAreListedAndOpenTheirMembers() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000251", "secret-251", "朱家长");
        User teacher = server.accounts.add("13800000252", "secret-252", "秦老师");
        server.groups.addGroup(me, "羽毛球群", "1");
        Groups.Group grade = server.groups.addClass(teacher, "二年级三班", null, "1", "2024");
        server.groups.addMember(grade, me, "2", "3");
        Groups.Group left = server.groups.addGroup(teacher, "春游群", "1");
        // addMember returns the member record, and its status is changed in place on the server;
        // that membership must then be left out of the list.
        server.groups.addMember(left, me, "2", "3").status = "d";
        AppHost.login("13800000251", "secret-251");
        Context app = RuntimeEnvironment.getApplication();

        Activity groups = AppHost.start(SelectGroupToViewMembers.newIntent(app));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(groups).containsAll(List.of("羽毛球群", "二年级三班")), 10000));
        // Runs after the wait above, so the list has loaded and the missing row is not just late.
        assertFalse(AppHost.shownTexts(groups).contains("春游群"));
        AppHost.tap(groups.getWindow().getDecorView(), "二年级三班");
        Intent members = AppHost.nextStarted();
        assertEquals(GroupMembers.class.getName(), members.getComponent().getClassName());
        assertEquals(grade.number, members.getStringExtra("group_number"));
    }
}
