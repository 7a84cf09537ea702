package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import server.Files;

/**
 * Job "log in": from the launcher, Welcome leads to Login (whose footer makes room for the keyboard), and a login
 * opens Main; the next start shows the welcome cover.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loggingInStoresTheAccountOpensMainAndConnectsThePushChannel() throws Exception {
        BackendServer server = AppHost.startServers();
        server.accounts.add("13800000001", "secret-1", "王老师");
        // Staff add a welcome cover for this hour: the first start fetches it.
        String cover = server.files.add(new Files.StoredFile("cover.jpg", "image/jpeg",
                java.nio.file.Files.readAllBytes(AppHost.picture("cover.jpg", 0x3366cc).toPath())));
        server.versions.addCover(cover, System.currentTimeMillis() - 3600000, System.currentTimeMillis() + 3600000);
        Activity login = AppHost.openLogin();
        assertTrue(AppHost.runUntil(() -> server.files.downloaded(cover), 10000));
        // The keyboard takes the lower half of the window: the footer bar goes, and comes back with the room.
        View window = login.findViewById(R.id.window);
        int width = window.getWidth();
        int height = window.getHeight();
        window.layout(0, 0, width, height / 2);
        assertEquals(View.GONE, login.findViewById(R.id.footer_bar).getVisibility());
        window.layout(0, 0, width, height);
        assertTrue(AppHost.runUntil(() -> login.findViewById(R.id.footer_bar).getVisibility() == View.VISIBLE, 10000));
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

        // The next start's Welcome shows the cover in place of the logo.
        Activity welcome = AppHost.launch();
        assertEquals(View.GONE, welcome.findViewById(R.id.logo).getVisibility());
    }
}
