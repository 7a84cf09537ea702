/*
 * Reports another member's message through its menu. The server is loaded with two complaint
 * reasons under "complaintype", which the report screen must list. Submitting with no reason
 * picked shows a toast and keeps the screen open; with one picked it shows success, finishes, and
 * the server holds one complaint with the message id, the reason text and my user id.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job B7 "report a message": from the message's menu, a reason the server's staff entered; none picked is refused. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test
    public void aMessageIsReportedWithAReason() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000186", "secret-186", "沈家长");
        User other = server.accounts.add("13800000187", "secret-187", "陌生人");
        Groups.Group grade = server.groups.addGroup(other, "四年级三班", "2");
        server.groups.addMember(grade, me, "2", "3");
        // These entries are the reasons the report list shows; their text is what gets sent as
        // complainReason.
        server.categories.add("complaintype", "色情低俗", null);
        server.categories.add("complaintype", "虚假信息", null);
        Activity main = AppHost.login("13800000186", "secret-186");
        Context app = RuntimeEnvironment.getApplication();
        String msgId = String.valueOf(server.messages.post(other, grade, "1006", "中奖啦", "点此链接领取大奖"));
        // The message must be in the local store before ViewMessage can open it.
        assertTrue(AppHost.runUntil(() -> DataHelper.ChatMessage.queryMessage(app,
                MessageManager.buildMessageUri(grade.number), msgId, String.valueOf(me.id)) != null, 10000));

        Activity screen = AppHost.start(ViewMessage.createIntent(main, String.valueOf(grade.id), grade.number, "2",
                grade.name, msgId));
        // Report sits in the message's more menu, picked by its label text.
        screen.findViewById(R.id.more).performClick();
        AppHost.chooseOption(screen.getString(R.string.report));
        Activity report = AppHost.start(AppHost.nextStarted());
        ListView list = report.findViewById(R.id.list);
        // Both reasons are polled for, as they load from the server after the screen opens.
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(list).contains("色情低俗")
                && AppHost.rowTexts(list).contains("虚假信息"), 10000));
        // Submitting with no reason chosen is refused and the screen must stay open.
        report.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.toastShows(report.getString(R.string.report_please_select_report_reason)));
        assertFalse(report.isFinishing());

        assertTrue(AppHost.tap(list, "虚假信息"));
        report.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.toastShows("举报成功"));
        // Finishing means the screen closed itself after the server accepted the complaint.
        assertTrue(report.isFinishing());
        List<JsonObject> complaints = server.content.complaints;
        assertEquals(1, complaints.size());
        // Comparing lists checks all three fields in one assertion: message id, reason text and
        // reporter id.
        assertEquals(List.of(msgId, "虚假信息", String.valueOf(me.id)), List.of(complaints.get(0).get("msgId").getAsString(),
                complaints.get(0).get("complainReason").getAsString(), complaints.get(0).get("fromUserId").getAsString()));
    }
}
