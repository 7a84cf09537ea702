/*
 * Follows Login's forgotten-password link into a two-step flow held in one activity: first an SMS
 * code fetched through RegisterTest.requestCode, then a new password typed twice. The steps are
 * told apart by the view AppHost.top returns, so the test waits for it to change before filling in
 * step two. Afterwards the old password must be refused and the new one must reach Main.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import server.BackendServer;

/** Job "forgotten password": from Login's link, the SMS code, then a new password that the next login takes. */
@RunWith(RobolectricTestRunner.class)
public class ForgetPwdTest {

    @Test
    public void theCodeSetsANewPasswordAndTheOldOneIsRefused() throws Exception {
        BackendServer server = AppHost.startServers();
        server.accounts.add("13900000002", "old-pass1", "赵老师");
        Activity login = AppHost.openLogin();
        login.findViewById(R.id.forget_pwd).performClick();
        Activity forget = AppHost.start(AppHost.nextStarted());
        assertEquals(ForgetPwd.class, forget.getClass());

        View step1 = AppHost.top(forget);
        // RegisterTest.requestCode is given the server, this activity, the step view and the
        // number, and returns the code typed here.
        AppHost.type(step1, R.id.verify_code, RegisterTest.requestCode(server, forget, step1, "13900000002"));
        step1.findViewById(R.id.title_right_btn).performClick();
        // Step two replaces step one inside the same activity, so a new top view marks the code as
        // accepted.
        assertTrue(AppHost.runUntil(() -> AppHost.top(forget) != step1, 10000));
        View step2 = AppHost.top(forget);
        AppHost.type(step2, R.id.pwd, "new-pass2");
        AppHost.type(step2, R.id.confirm_pwd, "new-pass2");
        step2.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.toastShows(forget.getString(R.string.forget_pwd_modify_successful)));
        assertTrue(forget.isFinishing());

        AppHost.submitLogin(login, "13900000002", "old-pass1");
        // The old password's refusal is checked by the error text shown in a toast.
        assertTrue(AppHost.toastShows("帐号或密码错误"));
        AppHost.submitLogin(login, "13900000002", "new-pass2");
        assertTrue(AppHost.runUntil(() -> login.isFinishing(), 10000));
        assertEquals(Main.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
