package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.LoginAccount;
import cn.soldalix.groups.logic.provider.StringCodec;

/** Job "change password": from Settings, old, new and new again; the next login takes the new one. */
@RunWith(RobolectricTestRunner.class)
public class ChangePwdTest {

    @Test
    public void theNewPasswordLogsInAndThePushChannelConnectsWithIt() throws Exception {
        AppHost.startServers().accounts.add("13900000003", "old-pass3", "钱老师");
        Activity main = AppHost.login("13900000003", "old-pass3");
        Activity settings = AppHost.start(Settings.createIntent(main));
        settings.findViewById(R.id.reset_password_layout).performClick();
        Activity change = AppHost.start(AppHost.nextStarted());
        View form = AppHost.top(change);

        AppHost.type(form, R.id.old_pwd, "old-pass3");
        AppHost.type(form, R.id.new_pwd, "new-pass3");
        AppHost.type(form, R.id.confirm_new_pwd, "new-pass4");
        form.findViewById(R.id.title_right_img_btn).performClick();
        assertEquals(change.getString(R.string.change_pwd_err_new_pwd_not_equals), ShadowToast.getTextOfLatestToast());

        AppHost.type(form, R.id.old_pwd, "wrong-pass3");
        AppHost.type(form, R.id.confirm_new_pwd, "new-pass3");
        form.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.toastShows("原密码错误"));

        AppHost.type(form, R.id.old_pwd, "old-pass3");
        form.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.toastShows(change.getString(R.string.change_pwd_successful)));
        assertTrue(change.isFinishing());
        // The push channel's next connect and the next start take the new password too.
        assertEquals("new-pass3", StringCodec.decode(LoginAccount.queryAutoLogin(main).getPassword()));
        // The broker drops the push channel: it connects again with the new password.
        AtomicInteger connects = new AtomicInteger();
        AppHost.startServers().onConnect(user -> connects.incrementAndGet());
        AppHost.dropClients();
        assertTrue(AppHost.runUntil(() -> connects.get() == 1, 10000));

        // Logged out, the next login takes the new password and the broker lets the push channel in.
        settings.findViewById(R.id.logout).performClick();
        AppHost.chooseOption(settings.getString(R.string.ok));
        Intent[] next = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertTrue(AppHost.runUntil(() -> AppHost.brokerClients().isEmpty(), 10000));
        Activity login = AppHost.start(next[0]);
        AppHost.submitLogin(login, "13900000003", "new-pass3");
        assertTrue(AppHost.runUntil(() -> login.isFinishing(), 10000));
        assertTrue(AppHost.runUntil(() -> !AppHost.brokerClients().isEmpty(), 10000));
    }
}
