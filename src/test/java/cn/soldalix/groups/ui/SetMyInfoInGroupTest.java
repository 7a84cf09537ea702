/*
 * Covers the screen where a member sets the nickname and avatar used in one group. A group with
 * the user as a member is seeded. After login, storage is mounted and a picture is made, and the
 * test waits for the group in the local cache before opening the screen with the group's id and
 * number. The avatar goes through choose, pick and crop and must land in the server's files under
 * the member's avatar. The nickname must be refused when empty, then saved to the member record
 * and shown by GroupMembers.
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
import org.robolectric.annotation.Config;

import java.io.File;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D18 "my nickname and avatar in a group": an avatar uploaded, an empty nickname refused, a nickname saved and listed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SetMyInfoInGroupTest {

    @Test
    public void aMemberSetsNicknameAndAvatar() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000191", "secret-191", "钱家长");
        User owner = server.accounts.add("13800000192", "secret-192", "周老师");
        Groups.Group group = server.groups.addGroup(owner, "足球兴趣群", "1");
        // The member record is kept so its avatar and name can be read after the screen writes
        // them on the server.
        Groups.Member mine = server.groups.addMember(group, me, "2", "3");
        AppHost.login("13800000191", "secret-191");
        AppHost.mountStorage();
        File picture = AppHost.picture("me.jpg", 0x3366cc);
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, group.number, String.valueOf(me.id)) != null, 10000));
        Activity screen = AppHost.start(new Intent(app, SetMyInfoInGroup.class)
                .putExtra("group_id", String.valueOf(group.id)).putExtra("group_number", group.number));
        EditText nickname = screen.findViewById(R.id.nickname);
        // The field starts filled with the account's name.
        assertEquals("钱家长", nickname.getText().toString());

        screen.findViewById(R.id.avatar).performClick();
        AppHost.chooseOption(screen.getString(R.string.choose_image));
        AppHost.pickImage(screen, picture);
        AppHost.cropImage(screen);
        // The success toast follows the upload, and only then is the member's avatar id looked up
        // in files.
        assertTrue(AppHost.toastShows(screen.getString(R.string.action_successful)));
        assertNotNull(server.files.get(mine.avatar));

        nickname.setText("");
        screen.findViewById(R.id.title_right_img_btn).performClick();
        // An empty nickname is refused with the name hint toast, and the screen stays open for the
        // next try.
        assertTrue(AppHost.toastShows(screen.getString(R.string.set_my_info_in_group_hint_name)));
        nickname.setText("小钱爸爸");
        screen.findViewById(R.id.title_right_img_btn).performClick();
        // Once the screen finishes, the server's member record must hold the new name.
        assertTrue(AppHost.runUntil(screen::isFinishing, 10000));
        assertEquals("小钱爸爸", mine.name);
        Activity members = AppHost.start(GroupMembers.createIntent(app, String.valueOf(group.id), group.number, group.name, "1"));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(members).contains("小钱爸爸"), 10000));
    }
}
