package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * B4's enrolment on a sign-up message, then job B8 "who enrolled": the members who did and did not, with the
 * count in the title; then the message opened from the poster's space (B15), as I see it, where I cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadMemberTest {

    @Test
    public void anEnrolmentIsCountedAndItsMembersListed() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000188", "secret-188", "沈家长");
        User teacher = server.accounts.add("13800000189", "secret-189", "韩老师");
        User other = server.accounts.add("13800000190", "secret-190", "杨家长");
        Groups.Group grade = server.groups.addGroup(teacher, "四年级三班", "2");
        server.groups.addMember(grade, me, "2", "3");
        server.groups.addMember(grade, other, "2", "3");
        Activity main = AppHost.login("13800000188", "secret-188");
        Context app = RuntimeEnvironment.getApplication();
        // The returned id must match the id stored on the phone, which the wait below polls for.
        String msgId = String.valueOf(server.messages.post(teacher, grade, "1020", "运动会报名", "周六亲子运动会，请报名"));
        assertTrue(AppHost.runUntil(() -> DataHelper.ChatMessage.queryMessage(app,
                MessageManager.buildMessageUri(grade.number), msgId, String.valueOf(me.id)) != null, 10000));

        Activity screen = AppHost.start(ViewMessage.createIntent(main, String.valueOf(grade.id), grade.number, "2",
                grade.name, msgId));
        // The action row exists only after the message loads, so the test waits for it rather than
        // clicking a null view.
        assertTrue(AppHost.runUntil(() -> screen.findViewById(R.id.action_item) != null, 10000));
        screen.findViewById(R.id.action_item).performClick();
        // After my enrolment the card's count text is built with 1.
        String count = screen.getString(R.string.enroll_count_fmt, 1);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(screen).contains(count), 10000));
        assertTrue(AppHost.tap(screen.findViewById(R.id.card_item), count));

        Activity members = AppHost.start(AppHost.nextStarted());
        // The title is filled with 1 and 2; the list below shows two members, one enrolled and one
        // not.
        String title = members.getString(R.string.enroll_person_count_title_fmt, 1, 2);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(members).contains(title), 10000));
        assertTrue(AppHost.shownTexts(members).contains("沈家长"));
        assertTrue(AppHost.shownTexts(members).contains("杨家长"));
        assertEquals(ReadMember.class, members.getClass());

        // B15: in the teacher's space the message comes as I see it, enrolled and counted; opened there, I cancel.
        Activity space = AppHost.start(PersonSpace.newIntent(main, String.valueOf(teacher.id), grade.number,
                String.valueOf(grade.id), grade.name, teacher.name, null, "2"));
        // The pull-to-refresh wrapper holds the real ListView, which is where the card rows are
        // read and tapped.
        ListView cards = (ListView) ((MGSwipeRefreshListView) space.findViewById(R.id.pull_list)).getRefreshableView();
        // The space's card must carry my count, showing it reflects my enrolment and not a fresh
        // copy.
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(cards).contains(count), 10000));
        assertTrue(AppHost.tap(cards, "周六亲子运动会，请报名"));
        Activity opened = AppHost.start(AppHost.nextStarted());
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(opened).contains(opened.getString(R.string.cancel_enroll_title)), 10000));
        opened.findViewById(R.id.action_item).performClick();
        // Both conditions are polled together, so the test waits for the full refresh: the enrol
        // title back and the count gone.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(opened).contains(opened.getString(R.string.my_enroll_title))
                && !AppHost.shownTexts(opened).contains(count), 10000));
    }
}
