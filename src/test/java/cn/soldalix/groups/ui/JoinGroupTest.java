/*
 * Runs the join-by-number flow against a local backend. One account owns a group and a second
 * account logs in. The second account first tries a number the server does not have, then searches
 * the group's real number from AddGroupEntry. The entry screen starts GroupInfo for result:
 * joining there finishes GroupInfo, and handing its result back finishes the entry screen. The
 * server's member record is read at once, while the phone's cached tables fill asynchronously and
 * are polled.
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
import org.robolectric.shadows.ShadowToast;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D3 "join a group by number": find it, see it on GroupInfo, join; an unknown number gets the app's message. */
@RunWith(RobolectricTestRunner.class)
public class JoinGroupTest {

    @Test
    public void aGroupFoundByItsNumberIsJoinedAndReachesMyTables() throws Exception {
        BackendServer server = AppHost.startServers();
        User owner = server.accounts.add("13800000041", "secret-41", "赵老师");
        User me = server.accounts.add("13800000042", "secret-42", "钱家长");
        Groups.Group group = server.groups.addGroup(owner, "篮球群", "1");
        AppHost.login("13800000042", "secret-42");
        Context app = RuntimeEnvironment.getApplication();

        Activity join = AppHost.start(new Intent(app, JoinGroup.class));
        // On JoinGroup the unknown number goes into the view with id join, and the search button
        // is looked up from the whole activity.
        AppHost.type(join.getWindow().getDecorView(), R.id.join, "8999999");
        join.findViewById(R.id.img_btn).performClick();
        assertTrue(AppHost.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("该群号不存在"), 10000));

        Activity entry = AppHost.start(new Intent(app, AddGroupEntry.class));
        AppHost.type(entry.getWindow().getDecorView(), R.id.join, group.number);
        // On AddGroupEntry the search button sits inside the join view, so it is found through
        // that view rather than the activity.
        entry.findViewById(R.id.join).findViewById(R.id.img_btn).performClick();
        assertTrue(AppHost.runUntil(() -> shadowOf(entry).peekNextStartedActivityForResult() != null, 10000));
        Activity info = AppHost.startForResult(entry);
        assertTrue(AppHost.shownTexts(info).contains("篮球群"));
        info.findViewById(R.id.join).performClick();
        assertTrue(AppHost.runUntil(info::isFinishing, 10000));
        // The entry screen's finishing state is checked only after GroupInfo's result has been
        // handed back to it.
        AppHost.returnResult(entry, info);
        assertTrue(entry.isFinishing());

        // Checked without waiting, so the join must already be on the server by the time GroupInfo
        // finished.
        assertEquals("2", group.member(me).type);
        String id = String.valueOf(me.id);
        // The cached group-student row is polled until its latest type matches the server's "2";
        // the user's id fills both of the last two arguments.
        assertTrue(AppHost.runUntil(() -> "2".equals(DataHelper.GroupStudent.queryLatestType(app, group.number, id, id)), 10000));
        assertEquals("篮球群", DataHelper.Group.queryByNumber(app, CacheContract.G.URI, group.number, id).getName());
    }
}
