/*
 * Drives the hand-entry form for a group's members. It counts the input lines before and after
 * pressing add, then presses OK on the empty form and expects the screen to stay. Finally it fills
 * two lines and expects the form to close and the member screen opened earlier to list the three
 * new numbers and a total of four.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Job D13 "type in members by hand": the form opens with three lines and "add" adds more; OK sends
 * nothing for an empty form, else adds each typed mobile (a line may hold several, split by commas)
 * to the group, the open members list refreshes and the form closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AddMembersManualTest {

    @Test
    public void typedMobilesJoinTheGroup() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000131", "secret-131", "金老师");
        Groups.Group group = server.groups.addGroup(me, "书法兴趣组", "1");
        AppHost.login("13800000131", "secret-131");
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, group.number, String.valueOf(me.id)) != null, 10000));
        // This screen is opened before the form and left open, so the last assertion checks that
        // it refreshes without being started again.
        Activity members = AppHost.start(GroupMembers.createIntent(app, String.valueOf(group.id), group.number, group.name, "1"));

        // The extra named group_id carries the group number, not the group's id.
        Activity manual = AppHost.start(new Intent(app, AddMembersManual.class).putExtra("group_id", group.number));
        ViewGroup lines = manual.findViewById(R.id.group);
        assertEquals(3, lines.getChildCount());
        manual.findViewById(R.id.add).performClick();
        manual.findViewById(R.id.add).performClick();
        assertEquals(5, lines.getChildCount());
        // Five matches of the bracketed hint means every line, both the first three and the two
        // added, shows its empty-field hint.
        assertEquals(5, Collections.frequency(AppHost.shownTexts(manual), "[" + manual.getString(R.string.add_members_manual_hint) + "]"));
        // OK on the empty form: the screen must not finish.
        manual.findViewById(R.id.title_right_img_btn).performClick();
        assertFalse(manual.isFinishing());

        ((EditText) lines.getChildAt(0).findViewById(R.id.text)).setText("13900000132，13900000133");
        ((EditText) lines.getChildAt(3).findViewById(R.id.text)).setText("13900000134");
        // The first line holds two mobiles split by a full-width comma and the fourth holds one
        // more; the other three lines stay empty.
        manual.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(manual::isFinishing, 10000));
        // The count of four is the creator plus the three typed numbers.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(members).containsAll(
                List.of("13900000132", "13900000133", "13900000134", "共4人")), 10000));
    }
}
