/*
 * Runs the one-line text editor and five variants of it, each started from its own intent factory.
 * The save helper types into R.id.edit, presses the title button, waits for the editor to finish
 * and returns its result intent. The plain editor and the attendance remark are checked through
 * the text extra of that result. The person nickname is checked through the result and the server.
 * Group nickname, student name and category are checked only through the server records they
 * change.
 */
package cn.soldalix.groups.ui.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.extend.school.ui.AttendanceRemark;
import cn.soldalix.groups.ui.EditCategory;
import cn.soldalix.groups.ui.EditGroupNickName;
import cn.soldalix.groups.ui.EditGroupStudentName;
import cn.soldalix.groups.ui.EditSingleText;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Job H8 "edit one text field": the plain editor and its variants, each saving where its caller
 * expects (my name and a group's name are in SettingsTest and GroupInfoTest).
 */
@RunWith(RobolectricTestRunner.class)
public class EditSingleTextTest {

    @Test
    public void eachEditorSavesItsText() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000281", "secret-281", "周老师");
        User parent = server.accounts.add("13800000282", "secret-282", "钱家长");
        Groups.Group group = server.groups.addGroup(me, "三年二班", "2");
        Groups.Member member = server.groups.addMember(group, parent, "2", "3");
        // The child is added as a separate account under the parent and placed in the same group,
        // with a different last argument from the parent's membership.
        Groups.Member child = server.groups.addMember(group, server.accounts.addChild(parent, "钱小明"), "2", "4");
        child.parent = parent;
        long category = server.categories.add("12", "语文", null);
        // The category record gets the group's number under groupId, linking it to the group that
        // EditCategory is given.
        server.categories.find(category).put("groupId", group.number);
        AppHost.login("13800000281", "secret-281");
        Context app = RuntimeEnvironment.getApplication();

        // The initial text is empty and an error text is passed, and the empty-save refusal
        // checked next depends on this setup.
        Intent plain = EditSingleText.putTextExtras(EditSingleText.createIntent(app), "备注", "", "请输入备注",
                0, "备注不能为空", 1, false, 20);
        Activity editor = AppHost.start(plain);
        editor.findViewById(R.id.title_right_img_btn).performClick();
        assertEquals("备注不能为空", ShadowToast.getTextOfLatestToast());
        // The typed text comes back in the text extra of the editor's result.
        assertEquals("周末补课", save(editor, "周末补课").getStringExtra("text"));

        // AttendanceRemark takes the same text extras with nulls for the initial text, hint and
        // error, and still returns the typed text.
        assertEquals("迟到十分钟", save(AppHost.start(EditSingleText.putTextExtras(AttendanceRemark.createIntent(app),
                "备注", null, null, 0, null, 1, false, 50)), "迟到十分钟").getStringExtra("text"));
        // The person editor both returns the text and stores it on the server as the nickname the
        // signed-in user gives the parent.
        assertEquals("小明爸爸", save(AppHost.start(EditSingleText.createPersonIntent(app, String.valueOf(parent.id))),
                "小明爸爸").getStringExtra("text"));
        assertEquals("小明爸爸", server.messages.nickname(me, parent));

        // The group nickname editor is given the member's id, group number, user id and current
        // name, and its effect shows in member.name.
        save(AppHost.start(EditGroupNickName.newIntent(app, String.valueOf(member.id), group.number,
                String.valueOf(parent.id), member.name, "3", "2")), "钱先生");
        assertEquals("钱先生", member.name);
        save(AppHost.start(EditGroupStudentName.newIntent(app, String.valueOf(member.id), group.number,
                String.valueOf(parent.id), child.name, "3", String.valueOf(child.id), "2")), "钱晓明");
        assertEquals("钱晓明", child.name);
        save(AppHost.start(EditCategory.newIntent(app, group.number, String.valueOf(category), "12")), "阅读");
        // The category's name is read back from the server's category record.
        assertEquals("阅读", server.categories.find(category).get("name"));
    }

    /** Types the text, saves it and gives the editor's result once it closed. */
    private static Intent save(Activity editor, String text) {
        AppHost.type(editor.getWindow().getDecorView(), R.id.edit, text);
        editor.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(editor::isFinishing, 10000));
        // getResultIntent reads whatever result the editor set before it finished.
        return shadowOf(editor).getResultIntent();
    }
}
