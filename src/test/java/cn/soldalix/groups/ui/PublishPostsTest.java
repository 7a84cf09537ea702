/*
 * Posts from PublishMessage's composers as one logged-in teacher to a class in an in-process
 * backend. It covers a plain post, a work summary, homework, class notices, a vote, and a post
 * sent after the activity is recreated. After each send the test reads the group's stored posts by
 * index and checks the fields. assertReached then confirms that a member got a push naming the
 * post and that the phone stored it as sent. The static helpers, which take a photo, pick members,
 * read a post and check delivery, are also used by the package's other publishing tests. Post
 * indices grow with each send, so the steps depend on their order.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment.SearchOptions;
import cn.soldalix.groups.ui.shared.SelectImagesTest;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import server.BackendServer;
import server.Groups;
import server.User;

/** Jobs C1–C8: each composer of PublishMessage posts to its group, keeps the sent copy and reaches the other members. */
@RunWith(RobolectricTestRunner.class)
public class PublishPostsTest {

    @Test
    public void eachComposerPostsToTheGroupAndReachesTheOtherMembers() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800001701", "secret-1701", "周老师");
        User parent = server.accounts.add("13800001702", "secret-1702", "钱家长");
        Groups.Group grade = server.groups.addGroup(me, "三年级二班", "2");
        User other = server.accounts.add("13800001703", "secret-1703", "孙家长");
        User third = server.accounts.add("13800001704", "secret-1704", "李家长");
        server.groups.addMember(grade, parent, "2", "3");
        server.groups.addMember(grade, other, "2", "3");
        server.groups.addMember(grade, third, "2", "3");
        // Subjects under list 1 feed the homework composer's subject picker.
        server.categories.add("1", "语文", "1");
        server.categories.add("1", "数学", "1");
        Activity main = AppHost.login("13800001701", "secret-1701");
        AppHost.mountStorage();
        File board = AppHost.picture("board.jpg", 0x3366cc);
        // A picture is registered before the media provider is created. The picker grid then has
        // two cells: the camera tile at position 0 and this picture at position 1.
        SelectImagesTest.MediaStore.pictures.addRow(new Object[] {board.getPath(), 1L, "Camera"});
        Robolectric.buildContentProvider(SelectImagesTest.MediaStore.class).create("media");

        // With no type code, the intent opens the plain post composer.
        Activity publish = AppHost.start(PublishMessage.newIntent(main, String.valueOf(grade.id), grade.number, grade.name, grade.type));
        ((EditText) publish.findViewById(R.id.text)).setText("春游照片 ");
        // A new topic, typed in the topic picker.
        publish.findViewById(R.id.tag).performClick();
        Activity topics = AppHost.startForResult(publish);
        ((EditText) topics.findViewById(R.id.text)).setText("春游");
        topics.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.returnResult(publish, topics);
        // A picture from the gallery, then a photo from the camera tile.
        publish.findViewById(R.id.pick_image).performClick();
        Activity images = AppHost.startForResult(publish);
        AdapterView<?> grid = images.findViewById(R.id.grid);
        assertTrue(AppHost.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 10000));
        // Position 1 is the gallery picture, since position 0 is the camera tile that takePhoto
        // uses.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        images.findViewById(R.id.title_right_btn).performClick();
        AppHost.returnResult(publish, images);
        // Together with the gallery picture, this gives the post two media.
        takePhoto(publish, 0x33aa55);

        publish.findViewById(R.id.title_right_btn).performClick();
        // The composer finishes as soon as send is pressed, before the server has the post. The
        // wait below is longer because two uploads come first.
        assertTrue(publish.isFinishing());
        assertTrue(AppHost.runUntil(() -> server.messages.posts(grade).size() == 1, 20000));
        JsonObject post = post(server, grade, 0);
        // Only containment is checked; the typed text ended in a space.
        assertTrue(post.get("content").getAsString().contains("春游照片"));
        // The topic is stored in tagging as plain text.
        assertEquals("春游", post.getAsJsonArray("tagging").get(0).getAsString());
        assertEquals(2, post.getAsJsonArray("medias").size());
        for (JsonElement media : post.getAsJsonArray("medias")) {
            // Each media's fileId must point at a file the server received.
            assertNotNull(server.files.get(media.getAsJsonObject().get("fileId").getAsString()));
        }
        assertReached(server, grade, me, parent, 0);

        // 1036: a work summary, refused while empty, then with the topic that the group's posts have.
        publish = AppHost.start(PublishMessage.newIntent(main, String.valueOf(grade.id), grade.number, grade.name, grade.type, "1036"));
        // Type 1036 switches the composer to the summary title.
        assertTrue(AppHost.shownTexts(publish).contains(publish.getString(R.string.publish_track_summary_title)));
        publish.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.toastShows(publish.getString(R.string.summary_content_empty_toast)));
        // An empty summary is refused with a toast, and the composer stays open to be filled in.
        assertFalse(publish.isFinishing());

        ((EditText) publish.findViewById(R.id.text)).setText("本周工作：组织春游 ");
        publish.findViewById(R.id.tag).performClick();
        Activity list = AppHost.startForResult(publish);
        // The topic list shows the first post's topic in hashes, as #春游#. The tap is retried until
        // that row has loaded.
        assertTrue(AppHost.runUntil(() -> AppHost.tap(list.findViewById(R.id.pull_list), "#春游#"), 10000));
        AppHost.returnResult(publish, list);
        publish.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.posts(grade).size() == 2, 10000));
        post = post(server, grade, 1);
        assertEquals("1036", post.get("type").getAsString());
        // The tag goes back without the hashes.
        assertEquals("春游", post.getAsJsonArray("tagging").get(0).getAsString());
        assertReached(server, grade, me, parent, 1);

        // C2: homework with a subject.
        publish = AppHost.start(PublishMessage.newIntent(main, String.valueOf(grade.id), grade.number, grade.name, grade.type, "1002"));
        publish.findViewById(R.id.course_view).performClick();
        Activity subjects = AppHost.startForResult(publish);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(subjects).contains("数学"), 10000));
        AppHost.tap(subjects.getWindow().getDecorView(), "数学");
        AppHost.returnResult(publish, subjects);
        ((EditText) publish.findViewById(R.id.text)).setText("练习册第12页");
        publish.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.posts(grade).size() == 3, 10000));
        post = post(server, grade, 2);
        assertEquals("1002", post.get("type").getAsString());
        // The picked subject becomes the title, and the content is sent exactly as typed.
        assertEquals("数学", post.get("title").getAsString());
        assertEquals("练习册第12页", post.get("content").getAsString());
        assertReached(server, grade, me, parent, 2);

        // C5: a class notice to all members, then to two picked members only.
        publish = AppHost.start(PublishMessage.newIntent(main, String.valueOf(grade.id), grade.number, grade.name, grade.type, "1006"));
        ((EditText) publish.findViewById(R.id.notice_title)).setText("家长会通知");
        ((EditText) publish.findViewById(R.id.text)).setText("周五下午三点开家长会");
        publish.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.posts(grade).size() == 4, 10000));
        assertEquals("家长会通知", post(server, grade, 3).get("title").getAsString());
        // Nobody was picked, so the notice goes to every member, including 孙家长.
        assertReached(server, grade, me, other, 3);
        publish = AppHost.start(PublishMessage.newIntent(main, String.valueOf(grade.id), grade.number, grade.name, grade.type, "1006"));
        ((EditText) publish.findViewById(R.id.notice_title)).setText("补交材料");
        ((EditText) publish.findViewById(R.id.text)).setText("请周三前补交体检表");
        publish.findViewById(R.id.item).performClick();
        // The member picker starts with all members picked, so it is cleared and only the two
        // named parents are picked.
        pick(publish, true, "钱家长", "孙家长");
        publish.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.posts(grade).size() == 5, 10000));
        post = post(server, grade, 4);
        // A notice to picked members has selectType "1" and one toUsers entry per member.
        assertEquals("1", post.get("selectType").getAsString());
        assertEquals(2, post.getAsJsonArray("toUsers").size());
        assertReached(server, grade, me, parent, 4);
        assertReached(server, grade, me, other, 4);
        String picked = "\"parentId\":" + post.get("id").getAsString();
        // The member left out must get no push that names this post.
        assertFalse(server.pushed(third).stream().anyMatch(p -> p.contains(picked)));
        // B17: the notices' feed shows both, though the group also holds the plain post, which has no type.
        SearchOptions notices = new SearchOptions(String.valueOf(grade.id), grade.number, grade.type, grade.name);
        notices.setMode(2);
        notices.setType("1006");
        Activity feed = AppHost.start(SearchMessage.newIntent(main, notices));
        // The pull list wraps a ListView, and rows are read from that inner view.
        ListView cards = (ListView) ((MGSwipeRefreshListView) feed.findViewById(R.id.pull_list)).getRefreshableView();
        // Matching 体检表 before 家长会 requires the newer notice to be listed first.
        assertTrue(AppHost.runUntil(() -> String.join(" ", AppHost.rowTexts(cards)).matches(".*体检表.*家长会.*"), 10000));

        // C8: a vote with three options and a photo.
        publish = AppHost.start(PublishMessage.newIntent(main, String.valueOf(grade.id), grade.number, grade.name, grade.type, "1007"));
        ((EditText) publish.findViewById(R.id.text)).setText("春游去哪里？");
        ViewGroup options = publish.findViewById(R.id.options_view);
        String[] places = {"植物园", "动物园", "科技馆"};
        // Each child of the options view is one option row, and its answer field is filled in
        // order.
        for (int i = 0; i < places.length; i++) {
            ((EditText) options.getChildAt(i).findViewById(R.id.answer_option)).setText(places[i]);
        }
        takePhoto(publish, 0x22cc88);
        publish.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.posts(grade).size() == 6, 10000));
        // extensionType is a JSON string. Its first question holds the typed text as title, and
        // its options keep their order, so index 2 is 科技馆.
        JsonObject question = JsonParser.parseString(post(server, grade, 5).get("extensionType").getAsString())
                .getAsJsonObject().getAsJsonArray("questions").get(0).getAsJsonObject();
        assertEquals("春游去哪里？", question.get("title").getAsString());
        assertEquals("科技馆", question.getAsJsonArray("options").get(2).getAsJsonObject().get("content").getAsString());
        assertEquals(1, post(server, grade, 5).getAsJsonArray("medias").size());
        assertReached(server, grade, me, parent, 5);

        // The phone is turned after a photo is taken, which recreates the composer; the photo is still sent.
        ActivityController<PublishMessage> turned = Robolectric.buildActivity(PublishMessage.class,
                PublishMessage.newIntent(main, String.valueOf(grade.id), grade.number, grade.name, grade.type)).setup();
        takePhoto(turned.get(), 0x3366cc);
        // recreate returns a new instance, and the text is typed into that one.
        publish = turned.recreate().get();
        ((EditText) publish.findViewById(R.id.text)).setText("运动会");
        publish.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.posts(grade).size() == 7, 10000));
        // One media on the post shows that the photo taken before the recreate survived it.
        assertEquals(1, post(server, grade, 6).getAsJsonArray("medias").size());
    }

    /** Takes a photo with the camera tile of the image picker that the composer opens. */
    static void takePhoto(Activity publish, int rgb) throws Exception {
        // The picker is opened from the composer and then taken over as an activity started for a
        // result.
        publish.findViewById(R.id.pick_image).performClick();
        Activity camera = AppHost.startForResult(publish);
        AdapterView<?> cells = camera.findViewById(R.id.grid);
        // The grid fills asynchronously, so the test waits until it has at least one cell.
        assertTrue(AppHost.runUntil(() -> cells.getAdapter() != null && cells.getAdapter().getCount() > 0, 10000));
        // Cell 0 is the camera tile, and clicking it starts the camera.
        cells.performItemClick(cells.getAdapter().getView(0, null, cells), 0, 0);
        // The camera receives a picture in the given colour, so different calls produce distinct
        // images.
        AppHost.takePhoto(camera, rgb);
        // The picker finishes itself once the photo arrives, and only then is its result handed
        // back.
        assertTrue(AppHost.runUntil(camera::isFinishing, 10000));
        AppHost.returnResult(publish, camera);
    }

    /**
     * Picks the members in the member picker that the screen opened, where all may start picked
     * (the select-all row clears them first), and hands them back.
     */
    static void pick(Activity screen, boolean clearAll, String... names) {
        Activity picker = AppHost.startForResult(screen);
        // The last name appearing is taken as the sign that the member list has loaded.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(picker).contains(names[names.length - 1]), 10000));
        if (clearAll) {
            // The select-all row toggles, so tapping it while everyone is picked clears them.
            AppHost.tap(picker.getWindow().getDecorView(), picker.getString(R.string.select_all));
        }
        // Each name is tapped once. If clearAll is false and a name starts picked, the tap would
        // unpick it.
        for (String name : names) {
            AppHost.tap(picker.getWindow().getDecorView(), name);
        }
        picker.findViewById(R.id.title_right_btn).performClick();
        AppHost.returnResult(screen, picker);
    }

    /** The group's n-th post as the stand-in holds it. */
    static JsonObject post(BackendServer server, Groups.Group g, int n) {
        // Posts are indexed in the order the server holds them, and each call parses a fresh copy.
        return JsonParser.parseString(server.messages.posts(g).get(n)).getAsJsonObject();
    }

    /**
     * The group's n-th post came from me, its notice reached the other member, and the server's copy
     * of it is stored on this phone as sent (-15).
     */
    static void assertReached(BackendServer server, Groups.Group g, User me, User other, int n) {
        String id = post(server, g, n).get("id").getAsString();
        assertEquals(String.valueOf(me.id), post(server, g, n).get("fromUserId").getAsString());
        // A member's push names the post as parentId. The test polls because pushes arrive
        // asynchronously.
        assertTrue(AppHost.runUntil(() -> server.pushed(other).stream().anyMatch(p -> p.contains("\"parentId\":" + id)), 10000));
        Context app = RuntimeEnvironment.getApplication();
        // Local messages are stored under a URI built from the group's number.
        Uri uri = MessageManager.buildMessageUri(g.number);
        // The sent copy is found by the post's id and the sender's id, and the test polls until
        // its local status is -15.
        assertTrue(AppHost.runUntil(() -> DataHelper.ChatMessage.getLocalStatus(app, uri, id, String.valueOf(me.id)) == -15, 10000));
    }
}
