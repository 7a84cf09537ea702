/*
 * Builds a class group owned by the logged-in user, with a teacher holding two subject entries and
 * a parent with two children, on a 1200dp-high screen, then opens member cards from GroupMembers.
 * The teacher's card joins the subjects with a comma, and the parent's card lists both children
 * and a birthday. Removing the parent from the card marks the server member "d", and a fresh card
 * for that member shows the not-found toast. On the own card, ticking the mobile box sets
 * m_show_mobile both on the server and in the local extension table.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;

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

/**
 * Job D14 "member card": from the members list, a teacher's card with the subjects, a parent's with
 * the two children, whom the manager then removes; the removed member's card is gone; the own card
 * shows the mobile to the group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PersonInfoTest {

    @Test
    public void cardsShowTheMemberAndAManagerRemovesOne() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000151", "secret-151", "郑老师");
        User teacher = server.accounts.add("13800000152", "secret-152", "卫老师");
        User parent = server.accounts.add("13800000153", "secret-153", "陈家长");
        Groups.Group grade = server.groups.addClass(me, "三年级二班", null, "1", "2023");
        Groups.Member t = server.groups.addMember(grade, teacher, "2", "2");
        // Two course entries under the same key; the card must show both of them.
        server.groups.addMeta(t, "m_teach_course", "31", "语文");
        server.groups.addMeta(t, "m_teach_course", "32", "数学");
        Groups.Member p = server.groups.addMember(grade, parent, "2", "3");
        // Each child is added as a member and linked to the parent through its parent field; only
        // the second child gets a birthday, which the parent's card must show.
        server.groups.addMember(grade, server.accounts.addChild(parent, "陈小明"), "2", "4").parent = parent;
        Groups.Member girl = server.groups.addMember(grade, server.accounts.addChild(parent, "陈小红"), "2", "4");
        girl.parent = parent;
        girl.birthDay = "2016-05-04";
        AppHost.login("13800000151", "secret-151");
        Context app = RuntimeEnvironment.getApplication();
        // The group must reach the local table before the members screen opens.
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, grade.number, String.valueOf(me.id)) != null, 10000));
        Activity members = AppHost.start(GroupMembers.createIntent(app, String.valueOf(grade.id), grade.number, grade.name, "2"));
        // Waiting for the last-added child's name makes sure the list is filled before any row is
        // tapped.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(members).contains("陈小红"), 10000));

        Activity card = open(members, "卫老师");
        // The two subject entries show as one comma-joined text, in the order they were added.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(card).contains("语文,数学"), 10000));
        assertTrue(AppHost.shownTexts(card).contains("13800000152"));

        Activity parentCard = open(members, "陈家长");
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(parentCard).containsAll(List.of("陈小明", "陈小红", "2016-05-04")), 10000));
        parentCard.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.chooseOption(parentCard.getString(R.string.remove_class));
        assertTrue(AppHost.runUntil(parentCard::isFinishing, 10000));
        // After removal the server keeps the parent's member record with status "d", while
        // grade.member no longer returns it.
        assertEquals("d", p.status);
        assertNull(grade.member(parent));
        // A card opened directly for the removed member must report that the member does not
        // exist.
        AppHost.start(PersonInfo.newIntent(app, String.valueOf(parent.id), grade.number, "陈家长", false));
        assertTrue(AppHost.toastShows("该成员不存在"));

        Activity mine = open(members, "郑老师");
        CheckBox mobileOn = mine.findViewById(R.id.mobile_on);
        // The box is polled until it is shown before it is clicked.
        assertTrue(AppHost.runUntil(() -> mobileOn.isShown(), 10000));
        mobileOn.performClick();
        // On the server, names must return exactly one value, "true", under the show-mobile key.
        assertTrue(AppHost.runUntil(() -> List.of("true").equals(grade.member(me).names("m_show_mobile")), 10000));
        String id = String.valueOf(me.id);
        // The local copy must be exactly one extension row for this user, group and key, holding
        // "true".
        assertTrue(AppHost.runUntil(() -> DataHelper.Extension.queryList(app, id, "m_show_mobile", id, grade.number).size() == 1, 10000));
        assertEquals("true", DataHelper.Extension.queryList(app, id, "m_show_mobile", id, grade.number).get(0).getObj());
    }

    /** Taps the member's row in the list and opens the card that it starts. */
    private static Activity open(Activity members, String name) {
        AppHost.tap(members.getWindow().getDecorView(), name);
        // The tap only records the started intent; the card activity is created from it here.
        return AppHost.start(AppHost.nextStarted());
    }
}
