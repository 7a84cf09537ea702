/*
 * Drives the contacts screen of a client in Robolectric against an in-process backend. The test
 * seeds a user and a client group, opens the client's profile and follows its contacts row to the
 * list. It then adds two contacts, sets one's email and removes the other. Each new contact screen
 * comes from the list's title button through add and is closed with confirm. Every field goes
 * through its own one-line editor in field, whose result goes back to the screen that opened it.
 * After each step the server's member records, found by name with contact, are checked along with
 * the list's row texts.
 */
package cn.soldalix.groups.ui.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.ui.CRMClientInfo;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job G5 "contacts": from the client's profile, two contacts added, one's email set, the other deleted. */
@RunWith(RobolectricTestRunner.class)
public class CrmClientContactsTest {

    @Test
    public void contactsAreAddedEditedAndDeleted() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000241", "secret-241", "吴经理");
        Groups.Group client = server.groups.addGroup(me, "远方贸易", "16");
        AppHost.login("13800000241", "secret-241");
        AppHost.mountStorage();
        Context app = RuntimeEnvironment.getApplication();

        Activity info = AppHost.start(CRMClientInfo.newIntent(app, String.valueOf(client.id), client.number));
        // performClick returns true only when the row has a click listener, so retrying it for up
        // to 10000 waits until the profile has bound its rows; the assertion fails if that never
        // happens.
        assertTrue(AppHost.runUntil(() -> info.findViewById(R.id.contacts).performClick(), 10000));
        Activity list = AppHost.start(AppHost.nextStarted());

        Activity first = add(list);
        // Saving before any field is filled must be refused with a toast, so this check has to run
        // before field sets the name.
        first.findViewById(R.id.title_right_img_btn).performClick();
        assertEquals("请输入联系人姓名", ShadowToast.getTextOfLatestToast());
        field(first, R.id.name, "林总");
        field(first, R.id.job, "采购总监");
        field(first, R.id.mobile_num, "13900000001");
        field(first, R.id.email, "lin@example.com");
        // The avatar is chosen from the gallery and cropped. The wait for the latest dialog to
        // close lets that work finish before the contact is confirmed, and the check on the
        // server's file below relies on it.
        first.findViewById(R.id.avatar_item).performClick();
        AppHost.chooseOption(first.getString(R.string.choose_image));
        AppHost.pickImage(first, AppHost.picture("lin.jpg", 0x66aa33));
        AppHost.cropImage(first);
        assertTrue(AppHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        confirm(list, first);
        // The second contact has only a name and a mobile number, so the list must accept a
        // contact with no job, email or avatar.
        Activity second = add(list);
        field(second, R.id.name, "陈经理");
        field(second, R.id.mobile_num, "13900000002");
        confirm(list, second);

        ListView rows = list.findViewById(R.id.list);
        // The rows show the job as well as the name, so the job is checked as row text. The wait
        // covers the list refreshing after both results came back.
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(rows).containsAll(List.of("林总", "采购总监", "陈经理")), 10000));
        Groups.Member lin = contact(client, "林总");
        assertEquals("13900000001", lin.user.mobile);
        assertNotNull(server.files.get(lin.user.avatar));
        // The email is stored under the m_mail key as a list, and one entry is expected here.
        assertEquals(List.of("lin@example.com"), lin.names("m_mail"));

        assertTrue(AppHost.tap(rows, "陈经理"));
        Activity chen = AppHost.start(AppHost.nextStarted());
        assertTrue(AppHost.shownTexts(chen).contains("13900000002"));
        // An edit made from the contact's detail screen reaches the server without a confirm step,
        // which is why the assertion follows directly.
        field(chen, R.id.email, "chen@example.com");
        assertEquals(List.of("chen@example.com"), contact(client, "陈经理").names("m_mail"));

        assertTrue(AppHost.tap(rows, "林总"));
        Activity linInfo = AppHost.start(AppHost.nextStarted());
        linInfo.findViewById(R.id.title_right_img_btn).performClick();
        // Removal is a choice in the title button's menu. The detail screen finishing is what
        // signals that the removal completed.
        AppHost.chooseOption(linInfo.getString(R.string.remove_title));
        assertTrue(AppHost.runUntil(linInfo::isFinishing, 10000));
        // Both conditions sit in one wait, so a list that was cleared completely fails instead of
        // passing.
        assertTrue(AppHost.runUntil(() -> !AppHost.rowTexts(rows).contains("林总") && AppHost.rowTexts(rows).contains("陈经理"), 10000));
    }

    /**
     * Taps the list's title button and returns the contact screen that the tap started. The caller
     * must later pass it to confirm so that the list receives its result.
     */
    private static Activity add(Activity list) {
        list.findViewById(R.id.title_right_img_btn).performClick();
        return AppHost.startForResult(list);
    }

    /**
     * Saves a contact screen, waits for it to finish, then hands its result to the list.
     * returnResult comes after the wait so that whatever the screen set on saving is there to
     * deliver.
     */
    private static void confirm(Activity list, Activity contact) {
        contact.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(contact::isFinishing, 10000));
        AppHost.returnResult(list, contact);
    }

    /** Opens the row's editor, types the text, saves it and hands the result back. */
    private static void field(Activity screen, int row, String text) {
        screen.findViewById(row).performClick();
        Activity editor = AppHost.startForResult(screen);
        AppHost.type(editor.getWindow().getDecorView(), R.id.edit, text);
        editor.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(editor::isFinishing, 10000));
        AppHost.returnResult(screen, editor);
    }

    /**
     * Scans the client's current members for an exact name match and returns the first one, or
     * null. With null, a caller's next field access throws instead of failing an assertion.
     */
    private static Groups.Member contact(Groups.Group client, String name) {
        for (Groups.Member m : client.current()) {
            if (name.equals(m.name)) {
                return m;
            }
        }
        return null;
    }
}
