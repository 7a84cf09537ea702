/*
 * Drives the private-remark flow against a backend started in-process. Setup creates two users, a
 * class owned by the teacher that the parent joins, a committee owned by the parent that the
 * teacher joins, and a third group that only the parent belongs to. From the chat's title button,
 * the test follows the started intent to the person screen and checks that only the shared groups
 * are listed. It then saves a blank remark and a real one in the editor. Finally it checks the
 * remark on the person screen, in the server's nickname record and in the still-running chat.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job B3 "private remark": from a chat's title button, the groups we share, and a remark that becomes the chat's title. */
@RunWith(RobolectricTestRunner.class)
public class PersonMemoInfoTest {

    @Test
    public void aRemarkIsSavedAndTitlesTheChat() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000081", "secret-81", "卫老师");
        User parent = server.accounts.add("13800000082", "secret-82", "蒋家长");
        Groups.Group grade = server.groups.addGroup(me, "三年级二班", "2");
        Groups.Group board = server.groups.addGroup(parent, "家委会", "1");
        // The parent is the only member of this group, so its name must stay off the person
        // screen's list of shared groups.
        Groups.Group other = server.groups.addGroup(parent, "羽毛球群", "1");
        server.groups.addMember(grade, parent, "2", "3");
        server.groups.addMember(board, me, "2", "2");
        Activity main = AppHost.login("13800000081", "secret-81");

        // The chat is opened directly with the parent's id and name, so the title button is the
        // only route to the screen under test.
        Activity chat = AppHost.start(Chat.newIntentWithDetails(main, String.valueOf(parent.id), "1", "蒋家长", null,
                grade.number, null, false));
        chat.findViewById(R.id.title_right_img_btn).performClick();
        // The click only records the intent. The test starts that intent itself after checking
        // which class it targets.
        Intent open = AppHost.nextStarted();
        assertEquals(PersonMemoInfo.class.getName(), open.getComponent().getClassName());
        Activity memo = AppHost.start(open);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(memo).containsAll(List.of("三年级二班", "家委会")), 10000));
        // This is checked only after both shared names have appeared, so a missing name cannot
        // just mean the list has not loaded yet.
        assertFalse(AppHost.shownTexts(memo).contains(other.name));

        memo.findViewById(R.id.memo_name_layout).performClick();
        Activity editor = AppHost.startForResult(memo);
        View form = AppHost.top(editor);
        // A lone space counts as empty. The save shows the empty-name toast and the editor stays
        // open, so the same form is typed into again.
        AppHost.type(form, R.id.edit, " ");
        form.findViewById(R.id.title_right_img_btn).performClick();
        assertEquals(editor.getString(R.string.edit_person_memo_name_err_empty), ShadowToast.getTextOfLatestToast());
        AppHost.type(form, R.id.edit, "小蒋爸爸");
        form.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(editor::isFinishing, 10000));
        // The editor's result is handed back only after it finishes, which happens once the remark
        // has been saved.
        AppHost.returnResult(memo, editor);
        assertTrue(AppHost.shownTexts(memo).contains("小蒋爸爸"));
        assertEquals("小蒋爸爸", server.messages.nickname(me, parent));
        // The chat was started before the remark existed, so the new name has to reach it while it
        // runs. The test polls for it.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(chat).contains("小蒋爸爸"), 10000));
    }
}
