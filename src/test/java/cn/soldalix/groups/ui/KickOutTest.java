/*
 * Checks that a second login of the same account, made on the server, puts this phone off line.
 * The app starts Login, its push-broker client list empties, and the other-device dialog shows.
 * After the dialog is confirmed, a new login reconnects and does not drop again within a further
 * window. The stored user id stays the same account, and a simulated reboot followed by a
 * boot-completed broadcast reconnects without a new login.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.UserInfo;
import server.BackendServer;
import server.User;

/** Job "kick-out": a login on another phone puts this one off line, at Login with the app's dialog; logging in again stays. */
@RunWith(RobolectricTestRunner.class)
public class KickOutTest {

    @Test
    public void aLoginElsewhereEndsAtLoginAndLoggingInAgainReconnects() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13900000010", "pass-10", "陈老师");
        AppHost.login("13900000010", "pass-10");

        // Logs the same account in on the server under a different device identifier, which is
        // what the phone must react to.
        server.accounts.login(me, "A-7f00000000000002(jalrovo.gz.yuyan)");
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the started intent out of runUntil, since a
        // lambda cannot assign a local variable.
        assertTrue(AppHost.runUntil(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(Login.class.getName(), next[0].getComponent().getClassName());
        assertTrue(AppHost.runUntil(() -> AppHost.brokerClients().isEmpty(), 10000));
        Activity login = AppHost.start(next[0]);
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertTrue(AppHost.dialogTexts().contains("您的帐号已在另一台设备上登录，如非本人操作，请及时修改密码"));
        AppHost.chooseOption(login.getString(R.string.ok));

        AppHost.submitLogin(login, "13900000010", "pass-10");
        assertTrue(AppHost.runUntil(login::isFinishing, 10000));
        // After the new login the broker client list must fill again; the following assertFalse
        // with a 3000 limit requires that it does not empty a second time.
        assertTrue(AppHost.runUntil(() -> !AppHost.brokerClients().isEmpty(), 10000));

        // The kick-out was taken once: this login stays, and the next boot connects it again.
        assertFalse(AppHost.runUntil(() -> AppHost.brokerClients().isEmpty(), 3000));
        // The stored user id still belongs to this account after logging in again, checked before
        // the restart.
        assertEquals(String.valueOf(me.id), UserInfo.getInstance().getUserId());
        AppHost.restartPhone();
        // The boot-completed broadcast alone must bring the broker connection back after the
        // restart; no login is made here.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(AppHost.runUntil(() -> !AppHost.brokerClients().isEmpty(), 10000));
    }
}
