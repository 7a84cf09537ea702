/*
 * Checks refusals on Login. Blank fields show their hint texts. A wrong password from the server
 * gives an error toast, while the screen stays open and no auto-login account is stored. An empty
 * account name or password is caught on the screen, and the matching hint comes up as a toast. No
 * next screen is started in any case.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.LoginAccount;

/** A login that the server or the screen refuses stays on Login and stores nothing. */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsRefused() throws Exception {
        AppHost.startServers().accounts.add("13800000002", "secret-2", "李老师");
        Activity login = AppHost.openLogin();
        // Each blank field says what it takes.
        assertTrue(AppHost.shownTexts(login).contains("[" + login.getString(R.string.login_hint_err_empty_account_name) + "]"));
        // Hints are matched in the bracketed form that the assertions expect from shownTexts, and
        // both hints show before anything is typed.
        assertTrue(AppHost.shownTexts(login).contains("[" + login.getString(R.string.login_hint_err_empty_password) + "]"));

        AppHost.submitLogin(login, "13800000002", "wrong");
        assertTrue(AppHost.runUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("帐号或密码错误"));
        assertFalse(login.isFinishing());
        // No auto-login account may be stored after a refused login.
        assertNull(LoginAccount.queryAutoLogin(RuntimeEnvironment.getApplication()));

        // The empty-field toasts are checked straight after the click without waiting, so the
        // screen must refuse them on the spot.
        AppHost.submitLogin(login, "", "secret-2");
        assertEquals(login.getString(R.string.login_hint_err_empty_account_name), ShadowToast.getTextOfLatestToast());
        AppHost.submitLogin(login, "13800000002", "");
        assertEquals(login.getString(R.string.login_hint_err_empty_password), ShadowToast.getTextOfLatestToast());
        // None of the three refusals may have started another activity.
        assertNull(AppHost.nextStarted());
    }
}
