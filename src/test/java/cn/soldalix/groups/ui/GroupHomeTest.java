/*
 * Drives one member through a group's home screen against the in-process backend from AppHost: the
 * topic list with paging and search, the tile grid, the notices, the month-grouped album and two
 * personal spaces. The member's own two posts are made before login, and the teacher's posts after
 * login and storage mounting. Opening screens waits until the local notify rows exist. The
 * sections must run in order, because later ones start from intents captured by earlier taps
 * (album, my space, notices).
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment.SearchOptions;
import cn.soldalix.groups.ui.view.AppsEntryPanel;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Jobs B12 (a group's home: its topics, paged, and its tiles), B13 (the group's notices, read and opened),
 * B14 (the group's pictures by month; adding goes to publishing) and B15 (a member's own space and
 * another's).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupHomeTest {

    @Test
    public void aMemberUsesTheGroupHome() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000821", "secret-821", "唐家长");
        User teacher = server.accounts.add("13800000822", "secret-822", "邓老师");
        Groups.Group grade = server.groups.addGroup(teacher, "四年级家长群", "1");
        server.groups.addMember(grade, me, "2", "3");
        server.feeds.addApp(grade, "1002", "作业", 1);
        server.messages.post(me, grade, "1001", null, "我报名了春游");
        server.messages.post(me, grade, "1001", null, "孩子想参加跑步");
        AppHost.login("13800000821", "secret-821");
        AppHost.mountStorage();
        server.messages.post(teacher, grade, "1001", null, "#春游# 周五去白云山");
        // Builds "本周话题 #t01# #t02# … #t21#", where %02d pads each index to two digits. With "#春游#"
        // that makes 22 distinct topics, and the first page is expected to end before "#春游#".
        StringBuilder week = new StringBuilder("本周话题");
        for (int i = 1; i <= 21; i++) {
            week.append(String.format(" #t%02d#", i));
        }
        server.messages.post(teacher, grade, "1001", null, week.toString());
        String first = server.files.add(new server.Files.StoredFile("a.jpg", "image/jpeg",
                Files.readAllBytes(AppHost.picture("a.jpg", 0x2266aa).toPath())));
        String second = server.files.add(new server.Files.StoredFile("b.jpg", "image/jpeg",
                Files.readAllBytes(AppHost.picture("b.jpg", 0xaa6622).toPath())));
        server.messages.postCard(teacher, grade, "1001", "运动会照片", first, second);
        Context app = RuntimeEnvironment.getApplication();
        String uid = String.valueOf(me.id);
        String gId = String.valueOf(grade.id);
        // Polls the local notify rows of this group for this user under this selection until
        // exactly two exist; the same query after leaving the notices must reach zero.
        assertTrue(AppHost.runUntil(() -> DataHelper.getCount(app.getContentResolver().query(MessageManager.buildNotifyUri(
                grade.number), null, "ls=-10 AND userId=?", new String[] {uid}, null)) == 2, 10000));

        // B12: the topics, a page and then the next; a topic opens its messages.
        Activity home = AppHost.start(SearchInGroup.newIntent(app, gId, grade.number, grade.name, "1"));
        MGSwipeRefreshListView pull = home.findViewById(R.id.topic_list);
        ListView topics = (ListView) pull.getRefreshableView();
        // Before any loadMore, "#春游#" must still be absent.
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(topics).contains("#t20#"), 10000));
        assertFalse(AppHost.rowTexts(topics).contains("#春游#"));
        // Each poll calls loadMore again, so pages keep being requested until "#春游#" is listed or
        // ten seconds pass.
        assertTrue(AppHost.runUntil(() -> {
            pull.loadMore();
            return AppHost.rowTexts(topics).contains("#春游#");
        }, 10000));
        AppHost.tap(topics, "#春游#");
        // The started screen gets its search as a serialized "options" extra; parsed, it must hold
        // the bare keyword without the # marks, under mode 1.
        SearchOptions topic = SearchOptions.parse(AppHost.nextStarted().getStringExtra("options"));
        assertEquals("春游", topic.getKeyword());
        assertEquals(1, topic.getMode());
        // A search from the home's box shows messages in place of the topics; an empty box brings the topics back.
        EditText box = home.findViewById(R.id.search_layout).findViewById(R.id.text);
        box.setText("白云山");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = (ListView) ((MGSwipeRefreshListView) home.findViewById(R.id.pull_list)).getRefreshableView();
        assertTrue(AppHost.runUntil(() -> shows(found, "周五去白云山"), 10000));
        assertFalse(shows(found, "本周话题"));
        assertEquals(View.GONE, pull.getVisibility());
        box.setText("");
        // Checked with no wait: clearing the box brings the topic list back at once on the text
        // change.
        assertEquals(View.VISIBLE, pull.getVisibility());

        // The tiles: files, an app, the notices, the album and my space each open their screen.
        AppsEntryPanel panel = topics.getAdapter().getView(1, null, topics).findViewById(R.id.apps_panel);
        GridView tiles = (GridView) panel.getPager().getAdapter().instantiateItem(panel.getPager(), 0);
        // "作业" is the app added on the server under "1002", which its tile must pass on as the
        // search type.
        assertTrue(AppHost.rowTexts(tiles).containsAll(List.of("我发的", "通知", "图片", "文件", "作业")));
        AppHost.tap(tiles, "文件");
        assertEquals(6, SearchOptions.parse(AppHost.nextStarted().getStringExtra("options")).getMode());
        AppHost.tap(tiles, "作业");
        assertEquals("1002", SearchOptions.parse(AppHost.nextStarted().getStringExtra("options")).getType());
        AppHost.tap(tiles, "图片");
        Intent album = AppHost.nextStarted();
        assertEquals(GroupImages.class.getName(), album.getComponent().getClassName());
        AppHost.tap(tiles, "我发的");
        Intent mySpace = AppHost.nextStarted();
        assertEquals(uid, mySpace.getStringExtra("contact_id"));
        AppHost.tap(tiles, "通知");
        // This intent is not started through AppHost; B13 builds the notices activity from it with
        // a controller so it can later be paused and stopped.
        Intent notify = AppHost.nextStarted();

        // B13: the two notices; one opens its message; leaving marks them read.
        ActivityController<NotifyList> notices = Robolectric.buildActivity(NotifyList.class, notify).setup();
        ListView rows = notices.get().findViewById(R.id.list);
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(rows).containsAll(List.of("#春游# 周五去白云山", "邓老师")), 10000));
        assertTrue(AppHost.rowTexts(rows).stream().anyMatch(t -> t.startsWith("本周话题")));
        AppHost.tap(rows, "#春游# 周五去白云山");
        Intent open = AppHost.nextStarted();
        assertEquals(ViewMessage.class.getName(), open.getComponent().getClassName());
        // Pausing and stopping stand for leaving the screen; the read marks are then awaited
        // through the same count query as before.
        notices.pause().stop();
        assertTrue(AppHost.runUntil(() -> DataHelper.getCount(app.getContentResolver().query(MessageManager.buildNotifyUri(
                grade.number), null, "ls=-10 AND userId=?", new String[] {uid}, null)) == 0, 10000));

        // B14: the pictures under their month; "add" publishes the picked ones.
        Activity images = AppHost.start(album);
        GridView grid = (GridView) ((com.handmark.pulltorefresh.library.PullToRefreshGridView) images.findViewById(R.id.grid)).getRefreshableView();
        // Exactly three grid entries are awaited, among them the year and month labels checked
        // next.
        assertTrue(AppHost.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 10000));
        Calendar now = Calendar.getInstance();
        assertTrue(AppHost.rowTexts(grid).contains(String.valueOf(now.get(Calendar.YEAR))));
        // Calendar.MONTH counts from zero, so a value of 2 gives 2 + 1 = 3, formatted through
        // date_fmt_mm.
        assertTrue(AppHost.rowTexts(grid).contains(images.getString(R.string.date_fmt_mm, now.get(Calendar.MONTH) + 1)));
        images.findViewById(R.id.add).performClick();
        Intent pick = shadowOf(images).getNextStartedActivityForResult().intent;
        String[] picked = {AppHost.picture("c.jpg", 0x22aa66).getPath(), AppHost.picture("d.jpg", 0x6622aa).getPath()};
        // Plays back the picker's answer: the two file paths under "selected_paths", as an OK
        // result to the request just started.
        shadowOf(images).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selected_paths", picked));
        Intent publish = AppHost.nextStarted();
        // Other screens may be started first, so started intents are taken one by one until the
        // PublishMessage one; its paths must match the picked ones in order.
        while (publish != null && !PublishMessage.class.getName().equals(publish.getComponent().getClassName())) {
            publish = AppHost.nextStarted();
        }
        assertArrayEquals(picked, publish.getStringArrayExtra("images"));

        // B15: my space lists my posts and publishes; the teacher's lists the teacher's and chats.
        Activity mine = AppHost.start(mySpace);
        ListView myCards = (ListView) ((MGSwipeRefreshListView) mine.findViewById(R.id.pull_list)).getRefreshableView();
        assertTrue(AppHost.runUntil(() -> shows(myCards, "我报名了春游") && shows(myCards, "孩子想参加跑步"), 10000));
        // My space lists only my own posts, so the teacher's message must be absent.
        assertFalse(shows(myCards, "周五去白云山"));
        mine.findViewById(R.id.title_right_img_btn).performClick();
        assertEquals(PublishMessage.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        Activity theirs = AppHost.start(PersonSpace.newIntent(app, String.valueOf(teacher.id), grade.number, gId,
                grade.name, teacher.name, null, "1"));
        ListView theirCards = (ListView) ((MGSwipeRefreshListView) theirs.findViewById(R.id.pull_list)).getRefreshableView();
        // The teacher's card shows by its title "运动会照片", beside the teacher's plain message.
        assertTrue(AppHost.runUntil(() -> shows(theirCards, "周五去白云山") && shows(theirCards, "运动会照片"), 10000));
        assertFalse(shows(theirCards, "我报名了春游"));
        View chat = theirs.findViewById(R.id.title_right_btn);
        assertEquals(View.VISIBLE, chat.getVisibility());
        chat.performClick();
        assertEquals(Chat.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    /**
     * True when any row's text contains the given text, unlike rowTexts().contains, which needs a
     * whole row to match.
     */
    private static boolean shows(AdapterView<?> cards, String text) {
        return AppHost.rowTexts(cards).stream().anyMatch(t -> t.contains(text));
    }
}
