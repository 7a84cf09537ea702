package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.LoginAccount;

/** Job "log in": from the launcher, Welcome leads to Login, and a login opens Main. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loggingInStoresTheAccountOpensMainAndConnectsThePushChannel() throws Exception {
        AppHost.startServers().accounts.add("13800000001", "secret-1", "王老师");
        Activity login = AppHost.openLogin();
        AppHost.submitLogin(login, "13800000001", "secret-1");

        Intent[] next = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(Main.class.getName(), next[0].getComponent().getClassName());
        LoginAccount stored = LoginAccount.queryAutoLogin(RuntimeEnvironment.getApplication());
        assertEquals("13800000001", stored.getAccountName());
        assertNotNull(stored.getToken());
        assertTrue(AppHost.runUntil(() -> !AppHost.brokerClients().isEmpty(), 10000));

        // The home screen shows the conversation list, empty for a new user.
        Activity main = AppHost.start(next[0]);
        assertTrue(AppHost.shownTexts(main).contains(main.getString(R.string.im_session_list_title)));
        assertTrue(AppHost.shownTexts(main).contains(main.getString(R.string.empty_list)));
    }
}
