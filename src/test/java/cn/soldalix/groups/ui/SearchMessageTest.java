/*
 * Drives the group message search, topic list, topic picker and group app list screens against a
 * BackendServer seeded with one group, two apps, tagged posts, a file card and a column post. The
 * single test logs the member in and waits until GroupManager.queryGroupApps returns non-null for
 * the group. It then opens each screen with AppHost.start and polls its rows with
 * AppHost.runUntil. Each screen is checked both for the rows it lists and for the Intent or result
 * it produces when a row or title button is tapped. The helpers build SearchOptions for the group,
 * fetch a screen's inner list and test whether any row contains a text.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment.SearchOptions;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import server.BackendServer;
import server.Files;
import server.Groups;
import server.User;

/**
 * Jobs B11 (search a group's messages by keyword, topic, app type and files; a result opens), B16 (a
 * group's topics, and a topic picked or typed) and B17 (a group's apps, each opening its messages).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchMessageTest {

    @Test
    public void aMemberSearchesTopicsAndApps() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000811", "secret-811", "宋家长");
        User teacher = server.accounts.add("13800000812", "secret-812", "梁老师");
        Groups.Group grade = server.groups.addGroup(teacher, "三年级家长群", "1");
        server.groups.addMember(grade, me, "2", "3");
        server.feeds.addApp(grade, "1006", "通知", 1);
        server.feeds.addApp(grade, "1002", "作业", 0);
        // Two posts carry the #春游# tag and one carries #运动会#, so the topic search can be told
        // apart: it must show both of the first and not the third.
        server.messages.post(teacher, grade, "1001", null, "#春游# 周五去白云山");
        server.messages.post(teacher, grade, "1001", null, "#春游# 记得带水壶");
        server.messages.post(teacher, grade, "1001", null, "#运动会# 下周报名");
        // These two posts go to app type 1006, which the type search later must list, while the
        // 1001 posts must stay out of that search.
        server.messages.post(teacher, grade, "1006", "家长会", "周六上午开家长会");
        server.messages.post(teacher, grade, "1006", "放假", "元旦放假三天");
        // The stored file's id becomes the card's attachment, giving the files search a message to
        // find.
        String plan = server.files.add(new Files.StoredFile("plan.doc", "application/msword", new byte[] {1, 2, 3}));
        server.messages.postCard(teacher, grade, "1001", "本周教学计划", plan);
        // The column id returned here is passed as a string in the column search's SearchOptions
        // further down.
        long column = server.categories.addColumn(grade.number, "班级新闻");
        server.feeds.postInColumn(teacher, grade, "1001", "班级获得流动红旗", column, "班级新闻");
        // Login comes after all seeding, and the wait below holds every screen back until the
        // group is readable through GroupManager.
        AppHost.login("13800000811", "secret-811");
        Context app = RuntimeEnvironment.getApplication();
        String gId = String.valueOf(grade.id);
        // Polls for up to 10000 ms, taking a non-null queryGroupApps result as the sign that the
        // group is in the app's local data.
        assertTrue(AppHost.runUntil(() -> GroupManager.queryGroupApps(app, grade.number, null, String.valueOf(me.id)) != null, 10000));

        // B11 by keyword: typed and searched; the result opens the message.
        Activity search = AppHost.start(SearchMessage.newIntent(app, options(grade, 0, null)));
        // The field is looked up inside the search_layout container, not from the activity root.
        EditText text = search.findViewById(R.id.search_layout).findViewById(R.id.text);
        text.setText("白云山");
        // Triggers the search the way the keyboard's search key would.
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView cards = list(search);
        assertTrue(AppHost.runUntil(() -> shows(cards, "周五去白云山"), 10000));
        // Both tagged posts share a topic, but only one contains the keyword, so this row must be
        // absent.
        assertFalse(shows(cards, "记得带水壶"));
        // Taps the first row whose text contains the keyword; get() throws if no row does, and tap
        // must report success.
        assertTrue(AppHost.tap(cards, AppHost.rowTexts(cards).stream().filter(t -> t.contains("白云山")).findFirst().get()));
        // nextStarted returns the Intent the tap launched, so the target class is checked without
        // starting it.
        Intent open = AppHost.nextStarted();
        assertEquals(ViewMessage.class.getName(), open.getComponent().getClassName());

        // By topic, by files, by column, and by an app's type, which offers publishing that type.
        Activity topic = AppHost.start(SearchMessage.newIntent(app, options(grade, 1, "春游")));
        // Mode 1 with keyword 春游 must list both tagged posts.
        assertTrue(AppHost.runUntil(() -> shows(list(topic), "周五去白云山") && shows(list(topic), "记得带水壶"), 10000));
        assertFalse(shows(list(topic), "下周报名"));
        Activity files = AppHost.start(SearchMessage.newIntent(app, options(grade, 6, null)));
        assertTrue(AppHost.runUntil(() -> shows(list(files), "本周教学计划"), 10000));
        // The column search uses the six-argument constructor, which takes "1" as given, the
        // column name, and the column id as a string.
        SearchOptions news = new SearchOptions(gId, grade.number, "1", grade.name, "班级新闻", String.valueOf(column));
        news.setMode(5);
        Activity inColumn = AppHost.start(SearchMessage.newIntent(app, news));
        assertTrue(AppHost.runUntil(() -> shows(list(inColumn), "班级获得流动红旗"), 10000));
        // The file card was posted outside the column, so it must not show here.
        assertFalse(shows(list(inColumn), "本周教学计划"));
        SearchOptions notices = options(grade, 2, null);
        // setType narrows the mode 2 search to app type 1006.
        notices.setType("1006");
        Activity type = AppHost.start(SearchMessage.newIntent(app, notices));
        assertTrue(AppHost.runUntil(() -> shows(list(type), "周六上午开家长会") && shows(list(type), "元旦放假三天"), 10000));
        assertFalse(shows(list(type), "下周报名"));
        // On this screen the title's right image button must start PublishMessage, which is
        // checked through the next started Intent.
        type.findViewById(R.id.title_right_img_btn).performClick();
        Intent publish = AppHost.nextStarted();
        assertEquals(PublishMessage.class.getName(), publish.getComponent().getClassName());

        // B16: the group's topics; one opens its messages. A topic is picked, or typed; none typed is refused.
        Activity topics = AppHost.start(new Intent(app, TopicList.class).putExtra("group_id", gId)
                .putExtra("group_number", grade.number).putExtra("group_name", grade.name).putExtra("group_type", "1"));
        // getRefreshableView exposes the list wrapped by the swipe-refresh view, and rowTexts
        // reads that list's rows.
        AdapterView<?> topicRows = ((MGSwipeRefreshListView) topics.findViewById(R.id.pull_list)).getRefreshableView();
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(topicRows).containsAll(List.of("#春游#", "#运动会#")), 10000));
        AppHost.tap(topicRows, "#运动会#");
        // The tapped topic is handed on in the options extra, a string that must contain the
        // topic's word.
        assertTrue(AppHost.nextStarted().getStringExtra("options").contains("运动会"));
        Activity select = AppHost.start(SelectTopic.createIntent(app, gId, grade.number));
        AdapterView<?> selectRows = ((MGSwipeRefreshListView) select.findViewById(R.id.pull_list)).getRefreshableView();
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(selectRows).contains("#春游#"), 10000));
        // A typed word narrows the topics; once it is cleared, the group's topics show again.
        EditText word = select.findViewById(R.id.text);
        word.setText("运动");
        // Typing 运动 must drop the #春游# row; the wait covers a filter that is applied later.
        assertTrue(AppHost.runUntil(() -> !AppHost.rowTexts(selectRows).contains("#春游#"), 10000));
        word.setText("");
        assertTrue(AppHost.runUntil(() -> AppHost.rowTexts(selectRows).contains("#春游#"), 10000));
        AppHost.tap(selectRows, "#春游#");
        // The picked row returns the topic word without its # marks, so #春游# comes back as 春游.
        assertEquals("春游", shadowOf(select).getResultIntent().getStringExtra("text"));
        Activity typed = AppHost.start(SelectTopic.createIntent(app, gId, grade.number));
        // Confirming with nothing typed must only show the empty-topic toast.
        typed.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.toastShows(typed.getString(R.string.select_topic_err_empty_topic)));
        ((EditText) typed.findViewById(R.id.text)).setText("读书月");
        typed.findViewById(R.id.title_right_img_btn).performClick();
        // A typed topic is returned as entered, under the same text extra.
        assertEquals("读书月", shadowOf(typed).getResultIntent().getStringExtra("text"));

        // B17: the group's apps; one opens its messages.
        Activity apps = AppHost.start(new Intent(app, GroupAppList.class).putExtra("group_id", gId)
                .putExtra("group_number", grade.number).putExtra("group_name", grade.name).putExtra("group_type", "1"));
        ListView appRows = apps.findViewById(R.id.list);
        // Asserted straight after start with no wait, so both app rows must be present at once.
        assertTrue(AppHost.rowTexts(appRows).containsAll(List.of("通知", "作业")));
        AppHost.tap(appRows, "作业");
        // The started Intent's options extra is parsed back with SearchOptions.parse, so it must
        // be in the format parse reads.
        SearchOptions opened = SearchOptions.parse(AppHost.nextStarted().getStringExtra("options"));
        // Tapping 作业 opens a mode 2 search with that app's type 1002, the same mode the type
        // search above uses.
        assertEquals(2, opened.getMode());
        assertEquals("1002", opened.getType());
    }

    /**
     * Builds options from the group's id, number, type and name; keyword may be null for searches
     * that take none.
     */
    private static SearchOptions options(Groups.Group g, int mode, String keyword) {
        SearchOptions options = new SearchOptions(String.valueOf(g.id), g.number, g.type, g.name);
        options.setMode(mode);
        options.setKeyword(keyword);
        return options;
    }

    /**
     * Returns the inner view of the screen's pull_list; the cast requires that view to be a
     * ListView.
     */
    private static ListView list(Activity search) {
        return (ListView) ((MGSwipeRefreshListView) search.findViewById(R.id.pull_list)).getRefreshableView();
    }

    private static boolean shows(ListView cards, String text) {
        // Matches by substring, so a row passes if any part of its text contains the given text.
        return AppHost.rowTexts(cards).stream().anyMatch(t -> t.contains(text));
    }
}
