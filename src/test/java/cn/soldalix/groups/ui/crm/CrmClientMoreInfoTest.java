/*
 * Covers the client's details screen, reached from the profile's activity row. Two stages are
 * seeded under the client type on the server. The test picks one in the stage picker, then types a
 * new scale in the one-line editor. The result of each picker or editor is handed back to the
 * details screen, which must then show both values.
 */
package cn.soldalix.groups.ui.crm;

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
import cn.soldalix.groups.ui.CRMClientInfo;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job G4 "details and stage": from the client's profile, a stage picked from the client's stages and a new scale. */
@RunWith(RobolectricTestRunner.class)
public class CrmClientMoreInfoTest {

    @Test
    public void aStageAndAScaleAreSetAndShown() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000231", "secret-231", "吴经理");
        Groups.Group client = server.groups.addGroup(me, "远方贸易", "16");
        // These categories under the client type are the choices the stage picker must list; the
        // null argument is passed as it stands.
        server.categories.add("16", "初步接洽", null);
        server.categories.add("16", "签约成交", null);
        AppHost.login("13800000231", "secret-231");
        Context app = RuntimeEnvironment.getApplication();

        Activity info = AppHost.start(CRMClientInfo.newIntent(app, String.valueOf(client.id), client.number));
        // The click is retried until the row has a listener, that is, until the profile has
        // loaded.
        assertTrue(AppHost.runUntil(() -> info.findViewById(R.id.activity).performClick(), 10000));
        Activity more = AppHost.start(AppHost.nextStarted());

        more.findViewById(R.id.stage).performClick();
        Activity stages = AppHost.startForResult(more);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(stages).containsAll(List.of("初步接洽", "签约成交")), 10000));
        // Tapping a stage closes the picker without a save button, so the wait only checks that it
        // is finishing.
        assertTrue(AppHost.tap(stages.getWindow().getDecorView(), "签约成交"));
        assertTrue(AppHost.runUntil(stages::isFinishing, 10000));
        // Without this returnResult the details screen would never get the chosen stage, and the
        // final assertion depends on it.
        AppHost.returnResult(more, stages);

        more.findViewById(R.id.scope).performClick();
        Activity scale = AppHost.startForResult(more);
        AppHost.type(scale.getWindow().getDecorView(), R.id.edit, "两百人");
        scale.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(scale::isFinishing, 10000));
        AppHost.returnResult(more, scale);

        // Both values are read from the details screen itself, with no wait, after the two results
        // were handed back.
        assertTrue(AppHost.shownTexts(more).containsAll(List.of("签约成交", "两百人")));
    }
}
