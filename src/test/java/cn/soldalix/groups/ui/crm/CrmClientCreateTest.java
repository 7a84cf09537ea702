/*
 * Covers creating a client from the discuss-group intent of CreateGroup. Saving without a name is
 * refused with a toast. A gallery logo is then cropped, a name is typed, and the save must start
 * CRMClientMessageList. The group_number extra of that started intent leads to the server's group,
 * whose type, stored logo and local DataHelper record are checked. After that the feed is started
 * and must show the name.
 */
package cn.soldalix.groups.ui.crm;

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

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.CRMClientMessageList;
import cn.soldalix.groups.ui.CreateGroup;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job G1 "create a client": by its intent, a logo from the gallery and a name; the client's feed opens. */
@RunWith(RobolectricTestRunner.class)
public class CrmClientCreateTest {

    @Test
    public void aClientWithLogoAndNameOpensItsFeed() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000201", "secret-201", "吴经理");
        AppHost.login("13800000201", "secret-201");
        AppHost.mountStorage();
        Context app = RuntimeEnvironment.getApplication();

        Activity create = AppHost.start(CreateGroup.newDiscussGroupIntent(app));
        create.findViewById(R.id.title_right_img_btn).performClick();
        // The empty-name check runs first, while nothing has been set on the screen.
        assertEquals("客户名称不能为空", ShadowToast.getTextOfLatestToast());

        create.findViewById(R.id.cover_page).performClick();
        AppHost.chooseOption(create.getString(R.string.choose_image));
        AppHost.pickImage(create, AppHost.picture("logo.jpg", 0xcc6633));
        AppHost.cropImage(create);
        // The logo's dialog must close before the save, otherwise the logo check on the server
        // below could see no file.
        assertTrue(AppHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        ((EditText) create.findViewById(R.id.name)).setText("远方贸易");
        create.findViewById(R.id.title_right_img_btn).performClick();

        // A lambda may only capture effectively final locals, so a one-element array carries the
        // intent found inside runUntil out to the assertions.
        Intent[] next = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(CRMClientMessageList.class.getName(), next[0].getComponent().getClassName());
        Groups.Group client = server.groups.find(next[0].getStringExtra("group_number"));
        // The created group must carry type "16", the same value the other client tests pass when
        // they seed a client.
        assertEquals("16", client.type);
        assertNotNull(server.files.get(client.logo));
        String mine = String.valueOf(me.id);
        // The local DataHelper query, given the user's id twice, must report "1" for the new group
        // as soon as the feed has been started.
        assertEquals("1", DataHelper.GroupStudent.queryLatestType(app, client.number, mine, mine));
        Activity feed = AppHost.start(next[0]);
        assertTrue(AppHost.shownTexts(feed).contains("远方贸易"));
        // The create screen must be finishing by now, so the back stack does not return to it from
        // the feed.
        assertTrue(create.isFinishing());
    }
}
