/*
 * Logs in, mounts fake storage and writes a test picture, then creates a group from the entry
 * screen's group row with that picture as its cover. Saving without a name must be refused first.
 * After the real save the app must start AddMembersEntry for the new group number, the backend
 * must hold the name and an uploaded logo file, the local cache must hold the group with my type
 * "1", and the entry screen must have closed. The screen that opens next must offer me direct add.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D1 "create a group": the entry's group row, a cover from the gallery and a name; I manage the new group. */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest {

    @Test
    public void aGroupWithCoverAndNameIsStoredAndIManageIt() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000021", "secret-21", "周老师");
        AppHost.login("13800000021", "secret-21");
        // Storage is mounted before the picture is written, so the gallery pick can return that
        // file.
        AppHost.mountStorage();
        File picture = AppHost.picture("cover.jpg", 0x3366cc);
        Context app = RuntimeEnvironment.getApplication();

        Activity entry = AppHost.start(AddGroupEntry2B.newIntent(app));
        assertTrue(AppHost.tap(entry.getWindow().getDecorView(), entry.getString(R.string.add_group_entry_2b_group)));
        Activity create = AppHost.start(AppHost.nextStarted());
        create.findViewById(R.id.title_right_img_btn).performClick();
        // An empty name is refused before anything is sent, and the toast text is checked
        // directly.
        assertEquals("群组名称不能为空", ShadowToast.getTextOfLatestToast());

        create.findViewById(R.id.cover_page).performClick();
        AppHost.chooseOption(create.getString(R.string.choose_image));
        // pickImage and cropImage hand the create screen the results that the gallery and crop
        // steps would return.
        AppHost.pickImage(create, picture);
        AppHost.cropImage(create);
        // Uploading the cover shows a dialog, and waiting for it to close makes sure the cover is
        // stored before the save.
        assertTrue(AppHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        ((EditText) create.findViewById(R.id.name)).setText("羽毛球群");
        create.findViewById(R.id.title_right_img_btn).performClick();

        Intent[] next = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(AddMembersEntry.class.getName(), next[0].getComponent().getClassName());
        // The new group is looked up on the server by the group_number extra of the next intent,
        // so its id need not be known in advance.
        Groups.Group group = server.groups.find(next[0].getStringExtra("group_number"));
        assertEquals("羽毛球群", group.name);
        assertNotNull(server.files.get(group.logo));
        String mine = String.valueOf(me.id);
        assertEquals("羽毛球群", DataHelper.Group.queryByNumber(app, CacheContract.G.URI, group.number, mine).getName());
        // queryLatestType is given my id both as the member and as the user, and the creator is
        // expected to have code "1".
        assertEquals("1", DataHelper.GroupStudent.queryLatestType(app, group.number, mine, mine));
        assertTrue(entry.isFinishing());

        // As its manager I am offered the ways to add members.
        Activity add = AppHost.start(next[0]);
        assertTrue(AppHost.shownTexts(add).contains(add.getString(R.string.direct_add_group_member_title)));
    }
}
