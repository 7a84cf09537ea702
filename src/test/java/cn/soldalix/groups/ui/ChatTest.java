package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;
import java.util.function.Predicate;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import server.BackendServer;
import server.Groups;
import server.Messages;
import server.User;

/**
 * Job B2 "chat": from a member's card, text both ways, two in a row, a photo, taking a message back, the
 * record button without a card, and an unsent text kept as the chat's draft.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Test
    public void textsAndAPhotoReachTheOtherSideAndARevokedMessageLeavesBoth() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000061", "secret-61", "吴老师");
        User parent = server.accounts.add("13800000062", "secret-62", "郑家长");
        Groups.Group grade = server.groups.addGroup(me, "二年级一班", "2");
        server.groups.addMember(grade, parent, "2", "3");
        Activity main = AppHost.login("13800000061", "secret-61");
        AppHost.mountStorage();

        Activity card = AppHost.start(PersonInfo.newIntent(main, String.valueOf(parent.id), grade.number, "郑家长", true));
        card.findViewById(R.id.chat_item).performClick();
        Intent open = AppHost.nextStarted();
        Activity chat = AppHost.start(open);
        View footer = chat.findViewById(R.id.im_footer_panel);

        // An empty text is not sent; two texts in a row go out in order.
        footer.findViewById(R.id.btn_ok).performClick();
        AppHost.type(chat.getWindow().getDecorView(), R.id.im_footer_panel, "明天开家长会");
        footer.findViewById(R.id.btn_ok).performClick();
        AppHost.type(chat.getWindow().getDecorView(), R.id.im_footer_panel, "请准时参加");
        footer.findViewById(R.id.btn_ok).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.chats().size() == 2, 10000));
        assertEquals("明天开家长会", server.messages.chats().get(0).content);
        assertEquals("请准时参加", server.messages.chats().get(1).content);
        assertTrue(pushed(server, parent, p -> p.contains("请准时参加")));

        // The other side answers.
        server.messages.sendText(parent, me, grade, "好的，收到");
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(chat).contains("好的，收到"), 10000));
        assertTrue(AppHost.shownTexts(chat).containsAll(List.of("明天开家长会", "请准时参加")));

        // The first text is taken back: gone here, and from the other phone.
        Messages.Chat first = server.messages.chats().get(0);
        longPress(chat.getWindow().getDecorView(), "明天开家长会");
        AppHost.chooseOption(chat.getString(R.string.revoke));
        AppHost.chooseOption(chat.getString(R.string.ok));
        assertTrue(AppHost.runUntil(() -> !AppHost.shownTexts(chat).contains("明天开家长会"), 10000));
        assertEquals("d", first.status);
        assertTrue(pushed(server, parent, p -> p.contains("\"id\":" + first.id) && p.contains("\"status\":\"d\"")));
        assertTrue(AppHost.shownTexts(chat).contains("请准时参加"));

        // A photo from the camera tile of the image picker is uploaded and sent.
        footer.findViewById(R.id.btn_more).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.tap(footer, chat.getString(R.string.im_footer_panel_image)));
        Activity images = AppHost.startForResult(chat);
        GridView grid = images.findViewById(R.id.grid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        AppHost.takePhoto(images, 0x33aa55);
        assertTrue(AppHost.runUntil(images::isFinishing, 10000));
        AppHost.returnResult(chat, images);
        assertTrue(AppHost.runUntil(() -> server.messages.chats().size() == 4, 10000));
        Messages.Chat photo = server.messages.chats().get(3);
        assertEquals("photo", photo.medias.get(0).get("type"));
        assertNotNull(server.files.get((String) photo.medias.get(0).get("fileId")));
        assertTrue(pushed(server, parent, p -> p.contains("\"photo\"")));

        // Without a memory card, a press on the record button slid up and back only says that there is no card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        footer.findViewById(R.id.btn_audio).performClick();
        View record = footer.findViewById(R.id.btn_record);
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 1000}, {MotionEvent.ACTION_MOVE, 500},
                {MotionEvent.ACTION_MOVE, 1000}, {MotionEvent.ACTION_UP, 1000}}) {
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 10, step[1], 0));
        }
        assertTrue(AppHost.toastShows(chat.getString(R.string.sdcard_not_found)));
        assertEquals(chat.getString(R.string.im_footer_panel_start_record), ((TextView) record).getText().toString());

        // Text typed and left unsent is in the input again when the chat opens next.
        ActivityController<Chat> left = Robolectric.buildActivity(Chat.class, open).setup();
        AppHost.type(left.get().getWindow().getDecorView(), R.id.im_footer_panel, "会后请留一下");
        left.pause().stop().destroy();
        assertTrue(AppHost.shownTexts(AppHost.start(open)).contains("会后请留一下"));
    }

    /** Whether a push to the user, as its phone gets it, soon holds what the test looks for. */
    private static boolean pushed(BackendServer server, User user, Predicate<String> test) {
        return AppHost.runUntil(() -> server.pushed(user).stream().anyMatch(test), 10000);
    }

    /** Long-presses the message bubble that shows the text. */
    private static void longPress(View root, String text) {
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            assertTrue(root.performLongClick());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                longPress(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }
}
