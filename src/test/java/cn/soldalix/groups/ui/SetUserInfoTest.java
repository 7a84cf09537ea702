/*
 * Walks the profile completion chain for an account created without a name and with two children.
 * The user's own form must refuse an empty nickname, upload a cropped avatar and save a name. Each
 * finished form then starts the next SetUserInfo, for a child, prefilled with that child's name.
 * After the last child, Main is started. AppHost.top gives the form view the checks run on.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import server.BackendServer;
import server.User;

/** Job "complete my profile": my name and avatar, then each of my children in turn, then Main. */
@RunWith(RobolectricTestRunner.class)
public class SetUserInfoTest {

    @Test
    public void myProfileThenEachChildIsSetAndMainOpens() throws Exception {
        BackendServer server = AppHost.startServers();
        // A null name leaves the nickname empty, and the first confirm below is refused.
        User me = server.accounts.add("13900000006", "pass-66", null);
        User first = server.accounts.addChild(me, "小一");
        User second = server.accounts.addChild(me, "小二");
        Activity main = AppHost.login("13900000006", "pass-66");

        Activity screen = AppHost.start(SetUserInfo.createIntent(main, String.valueOf(me.id)));
        View form = AppHost.top(screen);
        form.findViewById(R.id.title_right_btn).performClick();
        assertEquals(screen.getString(R.string.user_info_input_nike_empty), ShadowToast.getTextOfLatestToast());

        AppHost.mountStorage();
        form.findViewById(R.id.avatar).performClick();
        AppHost.chooseOption(screen.getString(R.string.choose_image));
        AppHost.pickImage(screen, AppHost.picture("face.jpg", 0xcc6633));
        AppHost.cropImage(screen);
        // Waits until the latest dialog closes before the name is typed.
        assertTrue(AppHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        ((EditText) form.findViewById(R.id.nickname)).setText("吴家长");
        form.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(screen::isFinishing, 10000));
        // After the screen finishes, the server's account holds the new name, and its avatar id is
        // in the files.
        assertEquals("吴家长", me.name);
        assertNotNull(server.files.get(me.avatar));

        // Children are handled in the order they were added, each form started from the Intent the
        // previous one launched.
        for (User child : new User[] {first, second}) {
            Intent next = AppHost.nextStarted();
            assertEquals(SetUserInfo.class.getName(), next.getComponent().getClassName());
            Activity childScreen = AppHost.start(next);
            View childForm = AppHost.top(childScreen);
            EditText name = childForm.findViewById(R.id.nickname);
            assertEquals(child.name, name.getText().toString());
            name.setText("吴" + child.name);
            // The first child's form is confirmed with the text button and the second's with the
            // image button.
            childForm.findViewById(child == first ? R.id.title_right_btn : R.id.title_right_img_btn).performClick();
            assertTrue(AppHost.runUntil(childScreen::isFinishing, 10000));
        }
        assertEquals("吴小一", first.name);
        assertEquals("吴小二", second.name);
        // After the second child, the next Intent is for Main.
        assertEquals(Main.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
