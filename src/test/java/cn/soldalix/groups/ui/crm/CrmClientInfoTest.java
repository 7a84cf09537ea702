/*
 * Covers a manager's path through a client's profile. The local cache must first hold the group,
 * then the profile is opened from the members screen by its row text. The test sets a new logo,
 * changes the name and description through the one-line editor in edit, and checks that each row
 * starts the expected screen. Finally the user leaves the client, which must remove only that user
 * from the server group.
 */
package cn.soldalix.groups.ui.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.CRMClientContactList;
import cn.soldalix.groups.ui.CRMClientMoreInfo;
import cn.soldalix.groups.ui.GroupManagers;
import cn.soldalix.groups.ui.GroupMembers;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job G3 "client profile": from the client's members, a new logo, name and description; its rows; leaving the client. */
@RunWith(RobolectricTestRunner.class)
public class CrmClientInfoTest {

    @Test
    public void aManagerEditsTheClientAndLeavesIt() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000221", "secret-221", "吴经理");
        User colleague = server.accounts.add("13800000222", "secret-222", "郑经理");
        Groups.Group client = server.groups.addGroup(me, "远方贸易", "16");
        server.groups.addMember(client, colleague, "1", null);
        AppHost.login("13800000221", "secret-221");
        AppHost.mountStorage();
        Context app = RuntimeEnvironment.getApplication();
        String id = String.valueOf(me.id);
        // The members screen is opened only after DataHelper finds the group under
        // CacheContract.G.URI for this user, so it starts with the group already cached.
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, client.number, id) != null, 10000));

        Activity members = AppHost.start(GroupMembers.createIntent(app, String.valueOf(client.id), client.number, client.name, "16"));
        // The row is found by its text in the whole window, and the tap is retried until the row
        // exists.
        assertTrue(AppHost.runUntil(() -> AppHost.tap(members.getWindow().getDecorView(), "客户资料"), 10000));
        Activity info = AppHost.start(AppHost.nextStarted());
        assertTrue(AppHost.shownTexts(info).contains("远方贸易"));

        info.findViewById(R.id.avatar).performClick();
        AppHost.chooseOption(info.getString(R.string.choose_image));
        AppHost.pickImage(info, AppHost.picture("logo.jpg", 0x3399cc));
        AppHost.cropImage(info);
        // client.logo is read again on every try, so the wait ends once the logo field names a
        // file the server has stored.
        assertTrue(AppHost.runUntil(() -> server.files.get(client.logo) != null, 10000));

        edit(info, R.id.name, "远方国际贸易");
        edit(info, R.id.desc, "做进出口的老客户");
        // The server's group object itself must change. edit has already waited for the editor to
        // finish, so no further wait is needed.
        assertEquals("远方国际贸易", client.name);
        assertEquals("做进出口的老客户", client.description);
        assertTrue(AppHost.shownTexts(info).containsAll(java.util.List.of("远方国际贸易", "做进出口的老客户")));

        // These taps only record the intents that were started; none of them is started as an
        // activity, so the profile stays the screen under test.
        info.findViewById(R.id.contacts).performClick();
        assertEquals(CRMClientContactList.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        info.findViewById(R.id.activity).performClick();
        assertEquals(CRMClientMoreInfo.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        info.findViewById(R.id.managers).performClick();
        assertEquals(GroupManagers.class.getName(), AppHost.nextStarted().getComponent().getClassName());

        info.findViewById(R.id.title_right_img_btn).performClick();
        // Leaving is a choice in the title button's menu, and the profile finishing marks its end.
        AppHost.chooseOption(info.getString(R.string.crm_client_info_exit));
        assertTrue(AppHost.runUntil(info::isFinishing, 10000));
        // Only this user's membership goes; the colleague must still be a member.
        assertNull(client.member(me));
        assertNotNull(client.member(colleague));
    }

    /** Opens the row's editor, types the text, saves it and hands the result back. */
    private static void edit(Activity info, int row, String text) {
        info.findViewById(row).performClick();
        Activity editor = AppHost.startForResult(info);
        AppHost.type(editor.getWindow().getDecorView(), R.id.edit, text);
        editor.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(editor::isFinishing, 10000));
        AppHost.returnResult(info, editor);
    }
}
