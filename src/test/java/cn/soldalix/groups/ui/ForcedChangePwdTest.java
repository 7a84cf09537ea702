/*
 * Marks an account so that login demands a password change, logs in, and expects the
 * change-password screen instead of Main. Once the new password is saved, the screen's result is
 * handed back to the login activity by hand, and that must clear the password field. Logging in
 * again with the new password must then reach Main.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import server.User;

/** Job "change password", the change that a login asks for before the user goes on. */
@RunWith(RobolectricTestRunner.class)
public class ForcedChangePwdTest {

    @Test
    public void aLoginThatAsksForANewPasswordFirstChangesItWithItsToken() throws Exception {
        User user = AppHost.startServers().accounts.add("13900000004", "given-4", "孙老师");
        // Setting accountStatus to "u" is what makes this login ask for a new password.
        user.accountStatus = "u";
        Activity login = AppHost.openLogin();
        AppHost.submitLogin(login, "13900000004", "given-4");
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent it found, because locals captured by
        // a lambda must be effectively final.
        assertTrue(AppHost.runUntil(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        Activity change = AppHost.start(next[0]);
        assertEquals(ChangePwd.class, change.getClass());

        View form = AppHost.top(change);
        AppHost.type(form, R.id.new_pwd, "chosen-4");
        AppHost.type(form, R.id.confirm_new_pwd, "chosen-4");
        form.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.toastShows(change.getString(R.string.change_pwd_successful)));
        assertTrue(change.isFinishing());
        // Activities started one by one under Robolectric do not pass results to each other, so
        // the result code is delivered to login through its shadow.
        shadowOf(login).receiveResult(next[0], shadowOf(change).getResultCode(), null);
        assertEquals("", ((EditText) login.findViewById(R.id.password_layout).findViewById(R.id.text)).getText().toString());

        AppHost.submitLogin(login, "13900000004", "chosen-4");
        assertTrue(AppHost.runUntil(() -> login.isFinishing(), 10000));
        assertEquals(Main.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }
}
