/*
 * Walks the add-members flow. It goes from a group's member list to a list of the user's other
 * groups, then to a member picker. The test checks that the target group is not offered as a row,
 * and that a member already in the target is hidden with a tip naming the target. It also checks
 * that the two chosen members end up in the target on the server with the roles they had in the
 * source, and in a freshly opened member list. Each nested screen is started for result, and
 * results are handed back up the chain innermost first.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D12 "add members from another group": one of my other groups, two of its members; those already in are hidden. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AddFromOtherGroupTest {

    @Test
    public void twoMembersOfAnotherGroupAreAdded() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000121", "secret-121", "孔老师");
        User cao = server.accounts.add("13800000122", "secret-122", "曹老师");
        User yan = server.accounts.add("13800000123", "secret-123", "严家长");
        User hua = server.accounts.add("13800000124", "secret-124", "华家长");
        Groups.Group target = server.groups.addGroup(me, "六年级组", "1");
        // Hua is in both the target and the source, which is what makes the picker hide him and
        // show the already-in tip.
        server.groups.addMember(target, hua, "2", "3");
        Groups.Group source = server.groups.addGroup(me, "全校教师", "1");
        server.groups.addMember(source, cao, "2", "2");
        server.groups.addMember(source, yan, "2", "3");
        server.groups.addMember(source, hua, "2", "3");
        // This third group has no members; with the source it gives the two rows the group list
        // must show besides the target.
        server.groups.addGroup(me, "兴趣组", "1");
        AppHost.login("13800000121", "secret-121");
        Context app = RuntimeEnvironment.getApplication();
        // The test waits for the source group, because it must be stored before the group list can
        // offer it.
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, source.number, String.valueOf(me.id)) != null, 10000));

        Activity members = AppHost.start(GroupMembers.createIntent(app, String.valueOf(target.id), target.number, target.name, "1"));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(members).contains("华家长"), 10000));
        AppHost.tap(members.getWindow().getDecorView(), members.getString(R.string.group_members_add_members));
        Activity hub = AppHost.startForResult(members);
        AppHost.tap(hub.getWindow().getDecorView(), hub.getString(R.string.add_group_member_from_other_group));
        Activity groups = AppHost.startForResult(hub);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(groups).containsAll(List.of("全校教师", "兴趣组")), 10000));
        // The group that members are added to is the subtitle, not a row.
        assertEquals(1, Collections.frequency(AppHost.shownTexts(groups), "六年级组"));
        AppHost.tap(groups.getWindow().getDecorView(), "全校教师");
        Activity picker = AppHost.startForResult(groups);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(picker).contains("严家长"), 10000));
        // The tip is the string resource formatted with the target group's name.
        assertTrue(AppHost.shownTexts(picker).contains(picker.getString(R.string.add_member_existed_tip, "六年级组")));
        assertFalse(AppHost.shownTexts(picker).contains("华家长"));
        AppHost.tap(picker.getWindow().getDecorView(), "曹老师");
        AppHost.tap(picker.getWindow().getDecorView(), "严家长");
        // The title's right button confirms the two ticked rows, and the test waits for the picker
        // to close before passing its result on.
        picker.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(picker::isFinishing, 10000));
        // Results go back innermost first: picker to group list, then group list to hub. The hub
        // then finishes by itself, so no third hand-back is needed.
        AppHost.returnResult(groups, picker);
        AppHost.returnResult(hub, groups);
        assertTrue(hub.isFinishing());

        // The server roles mirror those in the source group: cao had "2" and yan had "3".
        assertEquals("2", target.member(cao).userType);
        assertEquals("3", target.member(yan).userType);
        // A new members screen is opened, so the list is loaded again rather than relying on the
        // earlier one.
        Activity again = AppHost.start(GroupMembers.createIntent(app, String.valueOf(target.id), target.number, target.name, "1"));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(again).containsAll(List.of("曹老师", "严家长", "华家长")), 10000));
    }
}
