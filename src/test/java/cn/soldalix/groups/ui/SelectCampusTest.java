/*
 * Checks that a class manager sets the class's campus from the class profile in two steps: a
 * school first, then one of that school's campuses. The server seeds two schools in one area with
 * three campuses and a class owned by the user. After login the test waits until the class is in
 * the local cache. The campus screen is started for a result from the school screen, and its reply
 * is handed back with AppHost.returnResult. The server's class record and the profile's text are
 * checked afterwards.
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

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D20 "campus": from the class profile, one of my two schools, then one of its two campuses, set for the class. */
@RunWith(RobolectricTestRunner.class)
public class SelectCampusTest {

    @Test
    public void aManagerSetsTheClassCampus() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000211", "secret-211", "何老师");
        User other = server.accounts.add("13800000212", "secret-212", "张校长");
        long area = server.regions.addArea("广东省", "广州市", "荔湾区");
        Groups.School first = server.groups.addSchool("荔湾第一学校", area, "1");
        Groups.School second = server.groups.addSchool("荔湾实验中学", area, "10");
        server.groups.addCampus(first, "荔湾第一学校本部", me);
        // Another user manages this campus, yet it must still be offered and chosen; its number is
        // the expected campusId.
        Groups.Group east = server.groups.addCampus(first, "荔湾第一学校东校区", other);
        server.groups.addCampus(second, "荔湾实验中学本部", me);
        Groups.Group grade = server.groups.addClass(me, "三年级六班", null, null, null);
        AppHost.login("13800000211", "secret-211");
        Context app = RuntimeEnvironment.getApplication();
        // Waits until the class row is in the cache provider, queried by number for this user,
        // before its profile opens.
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, grade.number, String.valueOf(me.id)) != null, 10000));

        Activity info = AppHost.start(GroupInfo.createIntent(app, String.valueOf(grade.id), grade.number));
        info.findViewById(R.id.campus_layout).performClick();
        Activity schools = AppHost.start(AppHost.nextStarted());
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(schools).containsAll(List.of("荔湾第一学校", "荔湾实验中学")), 10000));
        AppHost.tap(schools.getWindow().getDecorView(), "荔湾第一学校");
        // startForResult starts the Intent the school screen launched for a result, so the reply
        // can later be returned to it.
        Activity campuses = AppHost.startForResult(schools);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(campuses).containsAll(List.of("荔湾第一学校本部", "荔湾第一学校东校区")), 10000));
        AppHost.tap(campuses.getWindow().getDecorView(), "荔湾第一学校东校区");
        assertTrue(AppHost.runUntil(campuses::isFinishing, 10000));
        // Delivers the campus screen's result to the school screen, which must then finish as
        // well.
        AppHost.returnResult(schools, campuses);
        assertTrue(schools.isFinishing());
        // The server's class record now holds the campus's number as campusId and the school's id
        // as schoolId.
        assertEquals(east.number, grade.campusId);
        assertEquals(Long.valueOf(first.id), grade.schoolId);
        // The profile shows the school and campus names joined by a single space.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(info).contains("荔湾第一学校 荔湾第一学校东校区"), 10000));
    }
}
