/*
 * Checks the group profile screen against the in-process backend. The owner of one group renames
 * it, rewrites its description and uploads a new avatar, and a plain member leaves another group.
 * Each change is checked on the server's group object and, where it applies, in the local group
 * cache read through DataHelper. The cache must therefore hold both groups before the screens
 * open.
 */
package cn.soldalix.groups.ui;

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

import java.io.File;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D5 "group profile": a manager edits name, description and avatar; a member leaves a group. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest {

    @Test
    public void aManagerEditsTheGroupAndAMemberLeavesOne() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000061", "secret-61", "周老师");
        User owner = server.accounts.add("13800000062", "secret-62", "吴老师");
        Groups.Group mine = server.groups.addGroup(me, "足球群", "1");
        Groups.Group other = server.groups.addGroup(owner, "家长群", "1");
        server.groups.addMember(other, me, "2", "3");
        AppHost.login("13800000061", "secret-61");
        AppHost.mountStorage();
        File picture = AppHost.picture("logo.jpg", 0xcc6633);
        Context app = RuntimeEnvironment.getApplication();
        String id = String.valueOf(me.id);
        // Waits until the local cache holds the group the user only belongs to; the leave step
        // later waits for this same row to vanish.
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, other.number, id) != null, 10000));

        Activity info = AppHost.start(GroupInfo.createIntent(app, String.valueOf(mine.id), mine.number));
        assertTrue(AppHost.shownTexts(info).contains("足球群"));
        edit(info, R.id.group_name_layout, "足球俱乐部");
        edit(info, R.id.group_desc_layout, "每周六下午训练");
        // The editor's save changes the server's group object itself, so its fields can be read
        // right after edit returns.
        assertEquals("足球俱乐部", mine.name);
        assertEquals("每周六下午训练", mine.description);
        assertEquals("每周六下午训练", DataHelper.Group.queryByNumber(app, CacheContract.G.URI, mine.number, id).getDesc());

        info.findViewById(R.id.user_avatar).performClick();
        AppHost.chooseOption(info.getString(R.string.choose_image));
        AppHost.pickImage(info, picture);
        AppHost.cropImage(info);
        // The avatar counts as uploaded once the group's logo id resolves to a stored file on the
        // server.
        assertTrue(AppHost.runUntil(() -> server.files.get(mine.logo) != null, 10000));
        info.findViewById(R.id.members_layout).performClick();
        assertEquals(GroupMembers.class.getName(), AppHost.nextStarted().getComponent().getClassName());

        Activity leave = AppHost.start(GroupInfo.createIntent(app, String.valueOf(other.id), other.number));
        leave.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.chooseOption(leave.getString(R.string.exit_group));
        // Leaving closes the profile screen; then the server membership and the cached row must
        // both be gone, while the owned group stays cached.
        assertTrue(AppHost.runUntil(leave::isFinishing, 10000));
        assertNull(other.member(me));
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, other.number, id) == null, 10000));
        assertNotNull(DataHelper.Group.queryByNumber(app, CacheContract.G.URI, mine.number, id));
    }

    /** Opens the row's editor, types the text and saves it. */
    private static void edit(Activity info, int row, String text) {
        info.findViewById(row).performClick();
        // The row click starts the editor for a result; startForResult hands back that activity so
        // its field can be filled.
        Activity editor = AppHost.startForResult(info);
        AppHost.type(editor.getWindow().getDecorView(), R.id.edit, text);
        editor.findViewById(R.id.title_right_img_btn).performClick();
        // Waits for the editor to finish after saving; no result is passed back to the profile
        // screen, and callers check the saved values themselves.
        assertTrue(AppHost.runUntil(editor::isFinishing, 10000));
    }
}
