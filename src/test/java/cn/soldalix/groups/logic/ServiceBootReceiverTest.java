/*
 * Simulates a phone restart after a login and checks that the boot broadcast alone brings the
 * service back online as the same user. The server's connect hook records each connecting user, so
 * the second entry must be the logged-in account, and the stored user id must survive the restart.
 */
package cn.soldalix.groups.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.soldalix.groups.AppHost;
import server.BackendServer;
import server.User;

/** Job I2 "boot receiver": after the phone restarts, BOOT_COMPLETED starts CoreService, which connects with the stored login. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBootReceiverTest {

    @Test
    public void bootCompletedConnectsTheStoredLogin() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000111", "secret-111", "许老师");
        // A copy-on-write list, because the connect hook adds to it while the test keeps polling
        // its size.
        List<User> connected = new CopyOnWriteArrayList<User>();
        server.onConnect(connected::add);
        AppHost.login("13800000111", "secret-111");
        assertTrue(AppHost.runUntil(() -> connected.size() == 1, 10000));

        AppHost.restartPhone();
        // This is checked after the restart and before the broadcast, so the second connect can
        // only come from the boot path.
        assertTrue(AppHost.brokerClients().isEmpty());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(AppHost.runUntil(() -> connected.size() == 2, 10000));
        assertEquals(me, connected.get(1));
        assertEquals(String.valueOf(me.id), UserInfo.getInstance().getUserId());
    }
}
