/*
 * Exercises SelectColumn through its two intents. The five-argument one browses a campus's columns
 * and opens a message search on a tap. The single-argument one picks a column and returns it. A
 * school with one campus and two columns is seeded, and the campus manager logs in. A group number
 * the server does not have must end in the not-found toast.
 */
package cn.soldalix.groups.ui;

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

import java.util.List;

import cn.soldalix.groups.AppHost;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D23 "portal columns": a school's two columns, browsed (a tap searches its messages) and picked; an unknown group is refused. */
@RunWith(RobolectricTestRunner.class)
public class SelectColumnTest {

    @Test
    public void columnsAreBrowsedAndPicked() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000241", "secret-241", "杨校长");
        Groups.School school = server.groups.addSchool("白云第三学校", server.regions.addArea("广东省", "广州市", "白云区"), "1");
        Groups.Group campus = server.groups.addCampus(school, "白云第三学校本部", me);
        server.categories.addColumn(campus.number, "校园新闻");
        // Only this column's id is kept, because the pick below must return it.
        long notices = server.categories.addColumn(campus.number, "通知公告");
        AppHost.login("13800000241", "secret-241");
        Context app = RuntimeEnvironment.getApplication();

        Activity browse = AppHost.start(SelectColumn.newIntent(app, String.valueOf(campus.id), campus.number, "5", campus.name));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(browse).containsAll(List.of("校园新闻", "通知公告")), 10000));
        AppHost.tap(browse.getWindow().getDecorView(), "校园新闻");
        Intent search = AppHost.nextStarted();
        assertEquals(SearchMessage.class.getName(), search.getComponent().getClassName());
        // The search's options extra must carry the tapped column's name.
        assertTrue(search.getStringExtra("options").contains("校园新闻"));

        Activity pick = AppHost.start(SelectColumn.newIntent(app, campus.number));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(pick).contains("通知公告"), 10000));
        AppHost.tap(pick.getWindow().getDecorView(), "通知公告");
        // A pick finishes the screen at once, with no wait. It returns the column id as a string
        // under selected_id_out and the column name under text.
        assertTrue(pick.isFinishing());
        assertEquals(String.valueOf(notices), shadowOf(pick).getResultIntent().getStringExtra("selected_id_out"));
        assertEquals("通知公告", shadowOf(pick).getResultIntent().getStringExtra("text"));

        // This number was never added to the server, and only the toast is checked.
        AppHost.start(SelectColumn.newIntent(app, "7999999"));
        assertTrue(AppHost.toastShows("该群不存在"));
    }
}
