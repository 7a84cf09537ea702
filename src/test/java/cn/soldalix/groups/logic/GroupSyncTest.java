/*
 * Checks that logging in fills the app's group tables. The test waits until the group the teacher
 * only joined is stored. It then reads back the owned group's name and server id, and the
 * teacher's role in both groups. Last, it adds the teacher to a brand new group to see that a
 * change made after login also reaches the phone.
 */
package cn.soldalix.groups.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** The group sync: after a login, the push of type "4" brings the user's groups into the app's tables. */
@RunWith(RobolectricTestRunner.class)
public class GroupSyncTest {

    @Test
    public void aLoginBringsTheUsersGroupsAndRolesIntoTheTables() throws Exception {
        BackendServer server = AppHost.startServers();
        User teacher = server.accounts.add("13800000011", "secret-11", "李老师");
        User parent = server.accounts.add("13800000012", "secret-12", "张家长");
        Groups.Group team = server.groups.addGroup(teacher, "教研组", "1");
        Groups.Group grade = server.groups.addGroup(parent, "三年级二班", "2");
        // The teacher owns the first group but is only a member of the second, so the two groups
        // reach the tables with different roles for the same user.
        server.groups.addMember(grade, teacher, "2", "2");

        AppHost.login("13800000011", "secret-11");
        Context app = RuntimeEnvironment.getApplication();
        String me = String.valueOf(teacher.id);
        // The test waits on the joined group only, then reads the owned group without waiting, so
        // it relies on both arriving in the same sync.
        assertTrue(AppHost.runUntil(() ->
                DataHelper.Group.queryByNumber(app, CacheContract.G.URI, grade.number, me) != null, 10000));
        DataHelper.Group stored = DataHelper.Group.queryByNumber(app, CacheContract.G.URI, team.number, me);
        assertEquals("教研组", stored.getName());
        assertEquals(String.valueOf(team.id), stored.getGId());
        // The user id is passed twice, once for each id argument. The expected values match the
        // role arguments used in setup: "1" for the group the teacher created and "2" for the one
        // joined.
        assertEquals("1", DataHelper.GroupStudent.queryLatestType(app, team.number, me, me));
        assertEquals("2", DataHelper.GroupStudent.queryLatestType(app, grade.number, me, me));

        // A change to a member's groups reaches the phone again.
        Groups.Group later = server.groups.addGroup(parent, "兴趣小组", "1");
        // The parent, not the teacher, creates this group, so the teacher's phone can learn of it
        // only through the membership change.
        server.groups.addMember(later, teacher, "2", "3");
        assertTrue(AppHost.runUntil(() ->
                DataHelper.Group.queryByNumber(app, CacheContract.G.URI, later.number, me) != null, 10000));
    }
}
