/*
 * Sets up a school group whose owner is also registered as a feed receiver, plus two parent
 * members who each send a letter after the owner logs in. PSessionList and SchoolMailBox both list
 * the letters by writer. A tap on a row starts Chat with the writer's id, and PSessionList also
 * sets chat type "4". The owner's reply from Chat is then followed both to the server, where the
 * writer's push list receives it, and into the local mailbox table, where its stored copy reaches
 * state -15.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper.MessageRecord;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Job B18 "mailbox": two parents' letters reach the principal's mailbox, listed in both mailbox screens; a letter opens
 * its chat, where the principal's reply reaches the writer.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest {

    @Test
    public void thePrincipalReadsTheMailbox() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000831", "secret-831", "郑校长");
        User first = server.accounts.add("13800000832", "secret-832", "钱家长");
        User second = server.accounts.add("13800000833", "secret-833", "孔家长");
        Groups.Group school = server.groups.addGroup(me, "东山小学", "1");
        server.groups.addMember(school, first, "2", "3");
        server.groups.addMember(school, second, "2", "3");
        server.feeds.addReceiver(school, me);
        AppHost.login("13800000831", "secret-831");
        // The letters are sent only after login, so they arrive while the app is already
        // connected.
        server.feeds.letter(first, school, "建议增加午休时间");
        server.feeds.letter(second, school, "食堂饭菜很好");
        Context app = RuntimeEnvironment.getApplication();

        Activity president = AppHost.start(PSessionList.newIntent(app, school.number));
        ListView rows = president.findViewById(R.id.list);
        // Each row contributes both the writer's name and the letter text, and all four are waited
        // for before tapping.
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(rows).containsAll(List.of("钱家长", "建议增加午休时间", "孔家长", "食堂饭菜很好")), 10000));
        AppHost.tap(rows, "孔家长");
        // nextStarted only reads the intent the tap started; no activity is created from it here,
        // and the same intent is started later for the reply.
        Intent chat = AppHost.nextStarted();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(second.id), chat.getStringExtra("chat_user_id"));
        assertEquals("4", chat.getStringExtra("chat_type"));
        Activity mailbox = AppHost.start(new Intent(app, SchoolMailBox.class).putExtra("group_number", school.number));
        ListView mails = mailbox.findViewById(R.id.list);
        // SchoolMailBox labels each writer with a letter count in brackets, one each here, next to
        // the letter text.
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(mails).containsAll(List.of("钱家长 (1)", "孔家长 (1)", "食堂饭菜很好")), 10000));
        AppHost.tap(mails, "建议增加午休时间");
        // A tap on the other letter's text starts a chat with the first writer.
        assertEquals(String.valueOf(first.id), AppHost.nextStarted().getStringExtra("chat_user_id"));

        // A reply in the letter's conversation reaches its writer, and is kept on this phone as sent.
        Activity conversation = AppHost.start(chat);
        AppHost.type(conversation.getWindow().getDecorView(), R.id.im_footer_panel, "已转食堂，谢谢");
        // The send button is found inside the footer panel that the text was typed into.
        conversation.findViewById(R.id.im_footer_panel).findViewById(R.id.btn_ok).performClick();
        assertTrue(AppHost.runUntil(() -> server.pushed(second).stream().anyMatch(p -> p.contains("已转食堂，谢谢")), 10000));
        // The test takes the first chat the server holds as the reply and uses its id as the
        // message id.
        String reply = String.valueOf(server.messages.chats().get(0).id);
        // The stored copy is looked up under the owner's id and must both exist and carry -15
        // before the wait ends; the query runs twice because the lambda keeps no variable.
        assertTrue(AppHost.runUntil(() -> MessageRecord.queryByMsgId(app, CacheContract.Im.MB_URI, reply, String.valueOf(me.id)) != null
                && MessageRecord.queryByMsgId(app, CacheContract.Im.MB_URI, reply, String.valueOf(me.id)).getLs() == -15, 10000));
    }
}
