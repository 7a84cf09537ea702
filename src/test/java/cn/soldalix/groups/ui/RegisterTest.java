/*
 * Registers a new mobile number in two steps on one Register screen. Step one asks for the SMS
 * code and checks the code on the server: a wrong code is refused with a toast, the right one
 * moves to step two. Step two sets a password, after which Login is started, then Main. The test
 * finishes by checking that the auto-login account is the new mobile and that a broker client is
 * connected.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.LoginAccount;
import server.BackendServer;

/** Job "register": mobile, the SMS code, a password, then logged in as the new account. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void aMobileWithItsCodeRegistersAndLogsIn() throws Exception {
        BackendServer server = AppHost.startServers();
        Activity register = AppHost.start(Register.newIntent(RuntimeEnvironment.getApplication()));
        View step1 = AppHost.top(register);
        // The code comes from the server's record of the SMS, not from the screen.
        String code = requestCode(server, register, step1, "13900000001");

        // A wrong code is refused by the server and the screen stays.
        AppHost.type(step1, R.id.verify_code, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        // Submits the altered code; its first digit was swapped between 1 and 2, so it always
        // differs, e.g. 482913 becomes 182913.
        step1.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.toastShows("验证码错误"));

        AppHost.type(step1, R.id.verify_code, code);
        step1.findViewById(R.id.title_right_btn).performClick();
        // Step two replaces step one as the top view, so a different top view means the code was
        // accepted.
        assertTrue(AppHost.runUntil(() -> AppHost.top(register) != step1, 10000));
        View step2 = AppHost.top(register);
        AppHost.type(step2, R.id.pwd, "pass-w0rd");
        AppHost.type(step2, R.id.confirm_pwd, "pass-w0rd");
        step2.findViewById(R.id.title_right_img_btn).performClick();

        // The lambda can only capture effectively final locals, so a one-slot array carries the
        // intent out of the poll.
        Intent[] next = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(Login.class.getName(), next[0].getComponent().getClassName());
        AppHost.start(next[0]);
        // Starting Login goes straight on to Main, which shows the new account is logged in.
        assertEquals(Main.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        assertEquals("13900000001", LoginAccount.queryAutoLogin(RuntimeEnvironment.getApplication()).getAccountName());
        assertTrue(AppHost.runUntil(() -> !AppHost.brokerClients().isEmpty(), 10000));
    }

    /** Types the mobile into the form, asks for its code and returns the code that the SMS brings. */
    static String requestCode(BackendServer server, Activity screen, View form, String mobile) {
        // The toast must appear before reading the code, as it confirms the server handled the
        // request.
        AppHost.type(form, R.id.mobile_num, mobile);
        form.findViewById(R.id.btn).performClick();
        assertTrue(AppHost.toastShows(screen.getString(R.string.register_input_mobile_get_verify_code_ok)));
        return server.accounts.smsCode(mobile);
    }
}
