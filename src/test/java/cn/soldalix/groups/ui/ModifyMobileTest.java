/*
 * Logs in, opens Settings and taps the mobile row, which starts the change screen.
 * RegisterTest.requestCode gets a code from the server for the new number. A code with its first
 * digit changed is refused with the wrong-code toast, and the right code finishes the screen. Its
 * result is fed back to Settings by hand; Settings then shows the new number and starts Login,
 * where the new number with the old password reaches Main and reconnects the broker.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import server.BackendServer;

/** Job "change my login mobile": from Settings, the new number and its code; the new number logs in. */
@RunWith(RobolectricTestRunner.class)
public class ModifyMobileTest {

    @Test
    public void theNewNumberWithItsCodeIsShownAndLogsIn() throws Exception {
        BackendServer server = AppHost.startServers();
        server.accounts.add("13900000007", "pass-77", "郑老师");
        Activity main = AppHost.login("13900000007", "pass-77");
        Activity settings = AppHost.start(Settings.createIntent(main));
        settings.findViewById(R.id.user_mobile).performClick();
        // The started intent is kept as the request so that the result can later be delivered
        // against it.
        Intent request = AppHost.nextStarted();
        Activity modify = AppHost.start(request);
        View form = AppHost.top(modify);
        String code = RegisterTest.requestCode(server, modify, form, "13900000008");

        // Only the first digit is changed, to 2 if it was 1 and to 1 otherwise, so the wrong code
        // keeps the right length: 123456 becomes 223456.
        AppHost.type(form, R.id.verify_code, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        form.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.toastShows("验证码错误"));
        AppHost.type(form, R.id.verify_code, code);
        form.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(modify::isFinishing, 10000));

        // Settings shows the number, then logs out so that the new number logs in.
        shadowOf(settings).receiveResult(request, shadowOf(modify).getResultCode(), shadowOf(modify).getResultIntent());
        assertTrue(AppHost.shownTexts(settings).contains("13900000008"));
        Intent[] next = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        Activity login = AppHost.start(next[0]);
        // The old password is reused, so only the account name has changed.
        AppHost.submitLogin(login, "13900000008", "pass-77");
        assertTrue(AppHost.runUntil(login::isFinishing, 10000));
        // Main must be the next screen after the login screen finishes.
        assertEquals(Main.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        assertTrue(AppHost.runUntil(() -> !AppHost.brokerClients().isEmpty(), 10000));
    }
}
