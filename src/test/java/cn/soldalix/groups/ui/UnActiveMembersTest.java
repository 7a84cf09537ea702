/*
 * Sets up a group whose teacher has one registered parent and two people added only by phone
 * number. It then checks that the inactive list, reached from the members screen, shows just those
 * two, and that the SMS it launches is addressed to both of them and names the group.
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
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Set;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D8 "remind inactive members": from the members' footer, the members who have not activated get an SMS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class UnActiveMembersTest {

    @Test
    public void theMembersWhoHaveNotActivatedAreRemindedBySms() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000091", "secret-91", "杨老师");
        Groups.Group group = server.groups.addGroup(me, "合唱团", "1");
        // This parent has an account and is expected to be left out of the inactive list.
        server.groups.addMember(group, server.accounts.add("13800000092", "secret-92", "朱家长"), "2", "3");
        // These two are added through person rather than accounts.add, and they are the ones the
        // inactive list must show.
        server.groups.addMember(group, server.groups.person("13900000093", "秦家长"), "2", "3");
        server.groups.addMember(group, server.groups.person("13900000094", "尤家长"), "2", "3");
        AppHost.login("13800000091", "secret-91");
        Context app = RuntimeEnvironment.getApplication();
        // Waits until the local cache holds the group before the members screen is opened.
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, group.number, String.valueOf(me.id)) != null, 10000));

        Activity members = AppHost.start(GroupMembers.createIntent(app, String.valueOf(group.id), group.number, group.name, "1"));
        // The last member appearing shows that the list has loaded before the footer row is
        // clicked.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(members).contains("尤家长"), 10000));
        members.findViewById(R.id.tip_item).performClick();
        Activity inactive = AppHost.start(AppHost.nextStarted());
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(inactive).containsAll(List.of("秦家长", "尤家长")), 10000));
        assertFalse(AppHost.shownTexts(inactive).contains("朱家长"));

        inactive.findViewById(R.id.title_right_btn).performClick();
        AppHost.chooseOption(inactive.getString(R.string.sms_message_active_title));
        Intent sms = AppHost.nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The scheme-specific part of the SENDTO data lists the numbers separated by ';', and
        // comparing sets ignores their order; for example "13900000093;13900000094" splits into
        // the expected set.
        assertEquals(Set.of("13900000093", "13900000094"), Set.of(sms.getData().getSchemeSpecificPart().split(";")));
        assertTrue(sms.getStringExtra("sms_body").contains("合唱团"));
    }
}
