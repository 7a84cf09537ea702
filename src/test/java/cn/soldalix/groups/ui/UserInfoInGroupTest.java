/*
 * Has a teacher who is a member of a class, but not the one who created it, open their own class
 * card from the class profile and edit the name on it. The member's two courses are added as
 * metadata, and the card must show them joined as "语文,数学". The new name is checked on the server's
 * member record and on the card once the editor finishes, and the courses must still be there
 * afterwards. The last steps pass as long as the recreate and the idle run without an error.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D17 "class card": a teacher's own card from the class profile, edited: an empty name refused, a new one saved, the subjects kept. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class UserInfoInGroupTest {

    @Test
    public void aTeacherEditsTheClassCard() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000181", "secret-181", "孙老师");
        User head = server.accounts.add("13800000182", "secret-182", "李老师");
        // The class is created by the other teacher, so this account joins only as a member below.
        Groups.Group grade = server.groups.addClass(head, "一年级五班", null, "1", "2025");
        Groups.Member mine = server.groups.addMember(grade, me, "2", "2");
        // Each course entry stores the id of a newly added category, as a string, together with
        // the course name.
        server.groups.addMeta(mine, "m_teach_course", String.valueOf(server.categories.add("1", "语文", "1")), "语文");
        server.groups.addMeta(mine, "m_teach_course", String.valueOf(server.categories.add("1", "数学", "1")), "数学");
        AppHost.login("13800000181", "secret-181");
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, grade.number, String.valueOf(me.id)) != null, 10000));
        Activity info = AppHost.start(GroupInfo.createIntent(app, String.valueOf(grade.id), grade.number));
        info.findViewById(R.id.group_nickname_layout).performClick();
        // The card is started for a result from the class profile.
        Activity card = AppHost.startForResult(info);
        // Example: the two courses show as one text, joined by a comma with no space.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(card).containsAll(List.of("孙老师", "老师", "语文,数学")), 10000));

        card.findViewById(R.id.title_right_btn).performClick();
        Activity edit = AppHost.start(AppHost.nextStarted());
        EditText name = edit.findViewById(R.id.nick_name);
        assertEquals("孙老师", name.getText().toString());
        // A name that is only a space counts as empty, so saving is refused with a tip.
        name.setText(" ");
        edit.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.toastShows(edit.getString(R.string.please_input_nick_name)));
        name.setText("孙小梅老师");
        edit.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(edit::isFinishing, 10000));
        assertEquals("孙小梅老师", mine.name);
        // Saving the name must leave the courses unchanged and in the order they were added.
        assertEquals(List.of("语文", "数学"), mine.names("m_teach_course"));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(card).containsAll(List.of("孙小梅老师", "语文,数学")), 10000));

        // A change noticed just before the card's screen is rebuilt (the phone turned) is not loaded into the old card.
        app.getContentResolver().notifyChange(CacheContract.Gr.URI, null);
        card.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
