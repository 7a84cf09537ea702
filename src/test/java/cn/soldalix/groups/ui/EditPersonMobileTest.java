/*
 * Seeds a class with a second teacher, opens that teacher's card from the members list, and edits
 * the mobile through the card's option menu. The editor is first given the teacher's current
 * number, which must be refused with the existing-mobile toast. It is then given a new number,
 * after which both the backend account and the card show it. The card updates on its own after the
 * save, so its last check waits instead of reading once.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D15 "edit a member's mobile": a class's manager changes a teacher's number from the card; the old one again is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class EditPersonMobileTest {

    @Test
    public void aManagerChangesAMembersMobile() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000161", "secret-161", "孔老师");
        User teacher = server.accounts.add("13800000162", "secret-162", "曹老师");
        Groups.Group grade = server.groups.addClass(me, "二年级四班", null, "1", "2024");
        server.groups.addMember(grade, teacher, "2", "2");
        AppHost.login("13800000161", "secret-161");
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, grade.number, String.valueOf(me.id)) != null, 10000));
        Activity members = AppHost.start(GroupMembers.createIntent(app, String.valueOf(grade.id), grade.number, grade.name, "2"));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(members).contains("曹老师"), 10000));
        // Tapping a row only records a start intent, and AppHost.start launches it, so the card
        // exists only after this pair of calls.
        AppHost.tap(members.getWindow().getDecorView(), "曹老师");
        Activity card = AppHost.start(AppHost.nextStarted());
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(card).contains("13800000162"), 10000));

        card.findViewById(R.id.my_mobile_layout).performClick();
        // The mobile row opens a list of options, and the edit entry is chosen by its shown label.
        AppHost.chooseOption(card.getString(R.string.group_time_table_edit));
        Activity editor = AppHost.start(AppHost.nextStarted());
        // The number typed here is the one the teacher already has, so saving must keep the editor
        // open and show the toast.
        AppHost.type(editor.getWindow().getDecorView(), R.id.mobile_num, "13800000162");
        editor.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.toastShows(editor.getString(R.string.existed_mobile_sys)));
        AppHost.type(editor.getWindow().getDecorView(), R.id.mobile_num, "13900000162");
        editor.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(editor::isFinishing, 10000));
        // The fake server's User object is checked directly, so a passing check means the save
        // reached the backend.
        assertEquals("13900000162", teacher.mobile);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(card).contains("13900000162"), 10000));
    }
}
