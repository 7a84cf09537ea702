package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.shared.SelectImagesTest;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Jobs C9–C12: a letter to the principal, an enrollment, a column article and a sign-in, each from
 * PublishMessage's intent, reach the stand-in with their fields, stay on the phone as sent and reach
 * the other member; the sign-in's place opens the map (H7's show mode).
 */
@RunWith(RobolectricTestRunner.class)
public class PublishSchoolTest {

    @Test
    public void aLetterAnEnrollmentAColumnArticleAndASignInArePosted() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800001781", "secret-1781", "罗老师");
        User principal = server.accounts.add("13800001782", "secret-1782", "梁校长");
        User parent = server.accounts.add("13800001783", "secret-1783", "高家长");
        Groups.School school = server.groups.addSchool("天河第二学校", server.regions.addArea("广东省", "广州市", "天河区"), "1");
        Groups.Group campus = server.groups.addCampus(school, "天河第二学校本部", principal);
        server.groups.addMember(campus, me, "2", "2");
        Groups.Group grade = server.groups.addGroup(me, "四年级二班", "2");
        server.groups.addMember(grade, parent, "2", "3");
        server.categories.addColumn(campus.number, "校园新闻");
        long notices = server.categories.addColumn(campus.number, "通知公告");
        server.categories.add("14", "外出签到", null);
        long arrive = server.categories.add("14", "上班签到", null);
        System.setProperty("location.latitude", "23.1291");
        System.setProperty("location.longitude", "113.2644");
        System.setProperty("location.address", "广州市天河区天河路");
        AppHost.login("13800001781", "secret-1781");
        AppHost.mountStorage();
        Robolectric.buildContentProvider(SelectImagesTest.MediaStore.class).create("media");

        // C9: a letter to the principal.
        server.feeds.addReceiver(campus, principal);
        Activity mail = open(campus, "1019");
        assertTrue(AppHost.shownTexts(mail).contains(mail.getString(R.string.new_mail_box_title)));
        text(mail, R.id.text, "建议增加课后托管");
        JsonObject letter = post(server, mail, campus, me, principal);
        assertEquals("建议增加课后托管", letter.get("content").getAsString());
        assertTrue(server.pushed(principal).stream().anyMatch(p -> p.contains("\"extensionType\":\"1038\"")
                && p.contains("建议增加课后托管")));

        // C10: an enrollment, which needs a title.
        Activity enroll = open(grade, "1020");
        text(enroll, R.id.text, "周六组织参观科技馆，请报名");
        enroll.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.toastShows(enroll.getString(R.string.enroll_publish_err_empty_title)));
        text(enroll, R.id.title, "科技馆参观报名");
        JsonObject enrollment = post(server, enroll, grade, me, parent);
        assertEquals("科技馆参观报名", enrollment.get("title").getAsString());

        // C11: a column article, synced to the column picked in SelectColumn.
        Activity dll = open(campus, "1011");
        pick(dll, R.id.item, List.of("校园新闻", "通知公告"), "通知公告");
        assertTrue(AppHost.shownTexts(dll).contains("通知公告"));
        text(dll, R.id.title, "寒假放假安排");
        text(dll, R.id.text, "一月二十日起放假");
        JsonObject article = post(server, dll, campus, me, principal);
        assertEquals("寒假放假安排", article.get("title").getAsString());
        assertEquals(notices, article.get("categoryId").getAsLong());

        // C12: a sign-in with its type (SelectSignType) and the place that the phone is at (BaseLocation).
        Activity sign = open(grade, "1033");
        pick(sign, R.id.sign_type_item, List.of("外出签到", "上班签到"), "上班签到");
        sign.findViewById(R.id.sign_address_item).performClick();
        Activity place = AppHost.startForResult(sign);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(place).contains("广州市天河区天河路"), 10000));
        place.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.returnResult(sign, place);
        text(sign, R.id.text, "到校");
        PublishPostsTest.takePhoto(sign, 0x3399ff);
        JsonObject signIn = post(server, sign, grade, me, parent);
        assertEquals(1, signIn.getAsJsonArray("medias").size());
        assertEquals("上班签到", signIn.get("title").getAsString());
        assertEquals(arrive, signIn.get("categoryId").getAsLong());
        JsonObject position = signIn.getAsJsonObject("position");
        assertEquals("广州市天河区天河路", position.get("name").getAsString());
        assertEquals(23.1291, position.get("latitude").getAsDouble(), 1e-9);
        // H7: on my phone the sign-in's place row opens the map in show mode.
        Activity shown = AppHost.start(ViewMessage.createIntent(sign, String.valueOf(grade.id), grade.number, grade.type,
                grade.name, signIn.get("id").getAsString()));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(shown).contains("广州市天河区天河路"), 10000));
        shown.findViewById(R.id.position_item).performClick();
        Activity map = AppHost.start(AppHost.nextStarted());
        assertEquals(BaseLocation.class, map.getClass());
        assertTrue(AppHost.shownTexts(map).contains("广州市天河区天河路"));
        assertEquals(View.GONE, map.findViewById(R.id.title_right_img_btn).getVisibility());
    }

    /** PublishMessage for the group and the type, as SearchMessage's "+" opens it. */
    static Activity open(Groups.Group g, String type) {
        Context app = RuntimeEnvironment.getApplication();
        return AppHost.start(PublishMessage.newIntent(app, String.valueOf(g.id), g.number, g.name, g.type, type));
    }

    /** Opens the picker of the row, which lists the rows given, and picks one of them (confirming a multiple choice). */
    static void pick(Activity screen, int item, List<String> rows, String choice) {
        screen.findViewById(item).performClick();
        Activity picker = AppHost.startForResult(screen);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(picker).containsAll(rows), 10000));
        AppHost.tap(picker.getWindow().getDecorView(), choice);
        if (!picker.isFinishing()) {
            picker.findViewById(R.id.title_right_btn).performClick();
        }
        AppHost.returnResult(screen, picker);
    }

    static void text(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Presses send and gives the post that the group gets from it, of the screen's type, once it is
     * stored on the sender's phone as sent (-15) and its notice reached the other member.
     */
    static JsonObject post(BackendServer server, Activity publish, Groups.Group g, User me, User other) {
        int before = server.messages.posts(g).size();
        publish.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.posts(g).size() > before, 10000));
        JsonObject post = JsonParser.parseString(server.messages.posts(g).get(before)).getAsJsonObject();
        assertEquals(publish.getIntent().getStringExtra("message_type"), post.get("type").getAsString());
        Context app = RuntimeEnvironment.getApplication();
        Uri uri = MessageManager.buildMessageUri(g.number);
        String id = post.get("id").getAsString();
        assertTrue(AppHost.runUntil(() -> DataHelper.ChatMessage.getLocalStatus(app, uri, id, String.valueOf(me.id)) == -15, 10000));
        assertTrue(AppHost.runUntil(() -> server.pushed(other).stream().anyMatch(p -> p.contains("\"parentId\":" + id)), 10000));
        return post;
    }
}
