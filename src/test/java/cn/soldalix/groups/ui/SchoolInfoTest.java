/*
 * Opens the school profile of a campus group and checks its rows against server data. The school
 * has an area, stage value "11", and two campuses, both headed by me, and a further member is
 * added to the first campus. The screen must show campus and school names, the joined area, and
 * the first two stages, two manager avatars, and rows that open GroupManagers and the campus list.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D19 "school profile": a campus group's school with its name, area and stages, its two managers, and its two campuses. */
@RunWith(RobolectricTestRunner.class)
public class SchoolInfoTest {

    @Test
    public void theSchoolIsShownWithItsManagers() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000201", "secret-201", "吕校长");
        long area = server.regions.addArea("广东省", "广州市", "海珠区");
        // Stages are categories under "3" with values "1", "10" and "100"; the school's "11" is
        // expected to show only the first two.
        server.categories.add("3", "小学", "1");
        server.categories.add("3", "初中", "10");
        server.categories.add("3", "高中", "100");
        Groups.School school = server.groups.addSchool("海珠第二学校", area, "11");
        Groups.Group campus = server.groups.addCampus(school, "海珠第二学校本部", me);
        server.groups.addCampus(school, "海珠第二学校南校区", me);
        server.groups.addMember(campus, server.accounts.add("13800000202", "secret-202", "施主任"), "1", "2");
        AppHost.login("13800000201", "secret-201");
        Context app = RuntimeEnvironment.getApplication();
        // SchoolInfo needs the campus group in the local cache, so the test waits for it after
        // login.
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, campus.number, String.valueOf(me.id)) != null, 10000));

        Activity info = AppHost.start(SchoolInfo.newIntent(app, String.valueOf(campus.id), campus.name));
        // The area shows as the three names run together, and the stages joined by a comma.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(info).containsAll(
                List.of("海珠第二学校本部", "海珠第二学校", "广东省广州市海珠区", "小学,初中")), 10000));
        ViewGroup managers = info.findViewById(R.id.manager_avatars);
        // Two avatars are expected, from the campus's head passed to addCampus and the member
        // added above.
        assertTrue(AppHost.runUntil(() -> managers.getChildCount() == 2, 10000));
        info.findViewById(R.id.managers_layout).performClick();
        // Only the intent is checked here, not started: its target and its group_number must be
        // this campus.
        Intent list = AppHost.nextStarted();
        assertEquals(GroupManagers.class.getName(), list.getComponent().getClassName());
        assertEquals(campus.number, list.getStringExtra("group_number"));

        // The campus row shows this campus and lists the school's campuses.
        assertEquals(campus.name, ((TextView) info.findViewById(R.id.campus_name)).getText().toString());
        info.findViewById(R.id.campus_layout).performClick();
        Activity campuses = AppHost.start(AppHost.nextStarted());
        // The campus list must include both campuses of the school, not just this one.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(campuses).containsAll(List.of("海珠第二学校本部", "海珠第二学校南校区")), 10000));
    }
}
