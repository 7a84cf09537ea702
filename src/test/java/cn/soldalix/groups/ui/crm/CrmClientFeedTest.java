/*
 * Seeds a client with a second member, a stage, a scale and two cards, then builds
 * CRMClientMessageList with a Robolectric controller so the test can pause and resume it. The card
 * list belongs to the CardMessageListFragment in content_frame. Its rows must show the stage, the
 * scale, the managers joined by a comma and both cards. The test then follows the header's scale
 * row to the details screen, changes the scale there and restarts the feed to see the new value.
 */
package cn.soldalix.groups.ui.crm;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.ui.fragment.CardMessageListFragment;
import cn.soldalix.groups.ui.CRMClientMessageList;
import java.util.List;

import server.BackendServer;
import server.Groups;
import server.User;

/** Job G2 "client feed": the cards that the client's members posted, its stage, scale (again after G4 changes it) and managers. */
@RunWith(RobolectricTestRunner.class)
public class CrmClientFeedTest {

    @Test
    public void theFeedShowsTheCardsStageScaleAndManagers() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000211", "secret-211", "吴经理");
        User colleague = server.accounts.add("13800000212", "secret-212", "郑经理");
        Groups.Group client = server.groups.addGroup(me, "远方贸易", "16");
        server.groups.addMember(client, colleague, "1", null);
        server.crm.set(client, "m_stage", null, "初步接洽");
        server.crm.set(client, "m_scale", null, "五十人");
        server.messages.postCard(colleague, client, null, "第一次拜访，对方有意向");
        AppHost.login("13800000211", "secret-211");
        // This card is posted after login, so the feed must show cards posted both before and
        // after the user signed in.
        server.messages.postCard(colleague, client, null, "报价单已发出");
        Context app = RuntimeEnvironment.getApplication();

        // A controller is used here instead of AppHost.start because the pause, stop and restart
        // below need direct control of the lifecycle.
        ActivityController<CRMClientMessageList> screen = Robolectric.buildActivity(CRMClientMessageList.class,
                CRMClientMessageList.newIntent(app, String.valueOf(client.id), client.number, client.name, "16")).setup();
        Activity feed = screen.get();
        ListView cards = ((CardMessageListFragment) ((FragmentActivity) feed).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame)).getInnerListView();
        // The managers appear as one row text, the creator first and then the added member, joined
        // by a comma with no space.
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(cards).containsAll(List.of("初步接洽", "五十人", "吴经理,郑经理",
                "第一次拜访，对方有意向", "报价单已发出")), 10000));
        assertTrue(AppHost.shownTexts(feed).contains("远方贸易"));

        // G4 from the header's scale row: the new scale shows when the user comes back.
        feed.findViewById(R.id.scope).performClick();
        // Pausing and stopping the feed matches what happens when the details screen covers it.
        screen.pause().stop();
        Activity more = AppHost.start(AppHost.nextStarted());
        more.findViewById(R.id.scope).performClick();
        Activity scale = AppHost.startForResult(more);
        AppHost.type(scale.getWindow().getDecorView(), R.id.edit, "两百人");
        scale.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(scale::isFinishing, 10000));
        // The scale editor's result is never handed back to the details screen here, so the feed
        // can only learn the new scale from the server when it restarts. The assertion after
        // resume does not wait, so the rows must already hold it.
        screen.restart().start().resume();
        assertTrue(AppHost.rowTexts(cards).containsAll(List.of("初步接洽", "两百人")));
    }
}
