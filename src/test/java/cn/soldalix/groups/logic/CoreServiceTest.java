package cn.soldalix.groups.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.Login;
import cn.soldalix.groups.ui.Main;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Job I1 "CoreService": the push channel comes back after the broker drops it, the send queue keeps
 * a chat's order, and after a kick-out (I5: its notification, then the dialog) a new login connects again.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

    @Test
    public void theChannelReconnectsTheQueueKeepsOrderAndAKickedOutUserConnectsAgain() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000101", "secret-101", "秦老师");
        User parent = server.accounts.add("13800000102", "secret-102", "尤家长");
        Groups.Group grade = server.groups.addGroup(me, "五年级一班", "2");
        server.groups.addMember(grade, parent, "2", "3");
        AtomicInteger connects = new AtomicInteger();
        server.onConnect(user -> connects.incrementAndGet());
        Activity main = AppHost.login("13800000101", "secret-101");
        assertTrue(AppHost.runUntil(() -> connects.get() == 1, 10000));

        // The broker drops the connection: the service connects again and pushes arrive.
        AppHost.dropClients();
        assertTrue(AppHost.runUntil(() -> connects.get() == 2, 10000));
        server.messages.sendText(parent, me, grade, "收到通知了");
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(main).contains("收到通知了"), 10000));

        // A login on another phone puts this one off line: a notification while the app is away,
        // which opens Login with the message; logging in again connects again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        server.accounts.login(me, "A-another-phone");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getNotification(4101) != null, 10000));
        assertTrue(AppHost.runUntil(() -> AppHost.brokerClients().isEmpty(), 10000));
        Notification kicked = shadowOf(notifications).getNotification(4101);
        while (AppHost.nextStarted() != null) {
            // The screens go to Login as well; the notification's tap is what the user does.
        }
        kicked.contentIntent.send();
        Intent open = AppHost.nextStarted();
        assertEquals(Login.class.getName(), open.getComponent().getClassName());
        Activity login = AppHost.start(open);
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && AppHost.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).stream().anyMatch(t -> t.contains("另一台设备")), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();

        AppHost.submitLogin(login, "13800000101", "secret-101");
        Intent[] next = new Intent[1];
        assertTrue(AppHost.runUntil(() -> (next[0] = AppHost.nextStarted()) != null, 10000));
        assertEquals(Main.class.getName(), next[0].getComponent().getClassName());
        assertTrue(AppHost.runUntil(() -> connects.get() == 3, 10000));
        Activity home = AppHost.start(next[0]);

        // A text sent while a photo still uploads waits for it: the chat's queue keeps its order.
        AppHost.mountStorage();
        Activity chat = AppHost.start(Chat.newIntentWithDetails(home, String.valueOf(parent.id), "1", "尤家长", null,
                grade.number, null, false));
        View footer = chat.findViewById(R.id.im_footer_panel);
        footer.findViewById(R.id.btn_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.tap(footer, chat.getString(R.string.im_footer_panel_image)));
        Activity images = AppHost.startForResult(chat);
        GridView grid = images.findViewById(R.id.grid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        AppHost.takePhoto(images, 0xcc3333);
        assertTrue(AppHost.runUntil(images::isFinishing, 10000));
        AppHost.returnResult(chat, images);
        AppHost.type(chat.getWindow().getDecorView(), R.id.im_footer_panel, "照片是今天的作业");
        footer.findViewById(R.id.btn_ok).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.chats().size() == 3, 10000));
        assertEquals("photo", server.messages.chats().get(1).medias.get(0).get("type"));
        assertEquals("照片是今天的作业", server.messages.chats().get(2).content);
    }
}
