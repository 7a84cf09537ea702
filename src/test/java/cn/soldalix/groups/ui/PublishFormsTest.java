/*
 * Runs four composers of PublishMessage in turn against the in-process backend, all as the same
 * logged-in teacher. Setup builds a school with a campus and two classes placed on it. It adds
 * members, including two children of one parent, and the coded and plain category lists that the
 * forms show as options. Each section opens a composer through intent with a group and a type
 * code, and works its pickers as activities started for a result whose results are handed back by
 * hand. It then posts, reads the server's stored JSON by index, and checks the fields and that the
 * notice reached a member. Post indices count up per group, so the sections only pass in this
 * order.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.ui.shared.SelectImagesTest;
import server.BackendServer;
import server.Groups;
import server.User;

/** Jobs C3, C4, C6, C7: the composers with forms and pickers post to their group and reach the members they name. */
@RunWith(RobolectricTestRunner.class)
public class PublishFormsTest {

    @Test
    public void eachFormPostsToTheGroupAndReachesTheMembersItNames() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800001711", "secret-1711", "周老师");
        User head = server.accounts.add("13800001712", "secret-1712", "王主任");
        User parent = server.accounts.add("13800001713", "secret-1713", "钱家长");
        User otherParent = server.accounts.add("13800001714", "secret-1714", "孙家长");
        Groups.School school = server.groups.addSchool("实验小学", 1L, "1");
        Groups.Group campus = server.groups.addCampus(school, "本部", me);
        Groups.Group grade = server.groups.addClass(me, "三年级二班", school, "1", "2024");
        Groups.Group next = server.groups.addClass(head, "三年级三班", school, "1", "2024");
        // Both classes point at the campus by its number. The campus notice's class picker later
        // lists both of them.
        grade.campusId = campus.number;
        next.campusId = campus.number;
        server.groups.addMember(grade, head, "1", "2");
        server.groups.addMember(grade, parent, "2", "3");
        // The parent's two children join the class. They are the student rows that the attendance
        // and praise lists show.
        server.groups.addMember(grade, server.accounts.addChild(parent, "钱小明"), "2", "4");
        server.groups.addMember(grade, server.accounts.addChild(parent, "钱小红"), "2", "4");
        server.groups.addMember(next, otherParent, "2", "3");
        // Coded list 2 supplies the attendance statuses, and list 17 supplies the symptoms. The
        // code is what gets sent: choosing 病假 later posts status "2".
        server.categories.addCoded("2", "在校", "1");
        server.categories.addCoded("2", "病假", "2");
        server.categories.addCoded("2", "其他", "5");
        server.categories.addCoded("17", "发热", "2");
        server.categories.addCoded("17", "咳嗽", "3");
        // Plain lists give the praise phrases (4), the approval types (6) and the work-request
        // types (18) that the sections below tap.
        server.categories.add("4", "积极发言", null);
        server.categories.add("4", "乐于助人", null);
        server.categories.add("6", "请假", null);
        server.categories.add("18", "设备维修", null);
        Activity main = AppHost.login("13800001711", "secret-1711");
        AppHost.mountStorage();
        // Storage and a media provider must exist before any image picker opens, because takePhoto
        // goes through the picker's camera tile.
        Robolectric.buildContentProvider(SelectImagesTest.MediaStore.class).create("media");

        // C3: attendance, one student sick with a fever and a cough (first given a remark), the other with a remark.
        Activity publish = AppHost.start(intent(main, grade, "1004"));
        View list = publish.findViewById(R.id.list);
        // Waiting for both a student and the default status 在校 means the rows and their statuses
        // have loaded.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(list).contains("钱小红") && AppHost.shownTexts(list).contains("在校"), 10000));
        AppHost.tap(list, "钱小明");
        AppHost.chooseOption("其他");
        Activity first = AppHost.startForResult(publish);
        AppHost.type(first.getWindow().getDecorView(), R.id.edit, "晚到");
        first.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.returnResult(publish, first);
        // The same student is tapped again. The sick status replaces 其他, and the checks below show
        // that the earlier remark 晚到 is not sent.
        AppHost.tap(list, "钱小明");
        AppHost.chooseOption("病假");
        Activity symptoms = AppHost.startForResult(publish);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(symptoms).contains("咳嗽"), 10000));
        // The fever row shows the temperature, which the picker sets.
        String fever = AppHost.shownTexts(symptoms).stream().filter(t -> t.startsWith("发热")).findFirst().get();
        // The fever row opens a temperature picker. Pressing ok keeps its preset value, which the
        // statusName check expects to include 36.5.
        AppHost.tap(symptoms.getWindow().getDecorView(), fever);
        symptoms.findViewById(R.id.ok).performClick();
        // The cough row has no picker, so a tap is enough to mark it.
        AppHost.tap(symptoms.getWindow().getDecorView(), "咳嗽");
        symptoms.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.returnResult(publish, symptoms);
        AppHost.tap(list, "钱小红");
        AppHost.chooseOption("其他");
        Activity remark = AppHost.startForResult(publish);
        AppHost.type(remark.getWindow().getDecorView(), R.id.edit, "看牙医");
        remark.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.returnResult(publish, remark);
        publish.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.posts(grade).size() == 1, 10000));
        // table.data is an array of strings, each holding a JSON object, so each row is parsed a
        // second time. Rows follow list order, so 钱小明 comes first.
        JsonArray rows = PublishPostsTest.post(server, grade, 0).getAsJsonObject("table").getAsJsonArray("data");
        JsonObject sick = JsonParser.parseString(rows.get(0).getAsString()).getAsJsonObject();
        JsonObject other = JsonParser.parseString(rows.get(1).getAsString()).getAsJsonObject();
        assertEquals("2", sick.get("status").getAsString());
        // The status name is followed by the symptoms joined with 、, with the fever carrying its
        // temperature. The regex leaves room for how that temperature is written. The first
        // argument prints the actual value if the match fails.
        assertTrue(sick.get("statusName").getAsString(), sick.get("statusName").getAsString().matches("病假：发热.*36.5.*、咳嗽"));
        assertEquals("", sick.get("remark").getAsString());
        assertEquals("看牙医", other.get("remark").getAsString());
        assertTrue(AppHost.runUntil(publish::isFinishing, 10000));
        PublishPostsTest.assertReached(server, grade, me, parent, 0);

        // C4: two students praised with an encouragement.
        publish = AppHost.start(intent(main, grade, "1005"));
        View students = publish.findViewById(R.id.list);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(students).contains("钱小红"), 10000));
        AppHost.tap(students, "钱小明");
        AppHost.tap(students, "钱小红");
        publish.findViewById(R.id.title_right_img_btn).performClick();
        // Confirming the picked students starts the praise screen as a plain start, not for a
        // result.
        Activity praise = AppHost.start(AppHost.nextStarted());
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(praise).contains("乐于助人"), 10000));
        AppHost.tap(praise.findViewById(R.id.grid), "积极发言");
        ((EditText) praise.findViewById(R.id.edit)).setText("课堂上回答问题很积极");
        praise.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.posts(grade).size() == 2, 10000));
        JsonObject post = PublishPostsTest.post(server, grade, 1);
        // Only the ending is checked, since the content may carry text before the typed
        // encouragement.
        assertTrue(post.get("content").getAsString().endsWith("课堂上回答问题很积极"));
        // extensionType is a JSON string whose name is the tapped phrase.
        assertEquals("积极发言", JsonParser.parseString(post.get("extensionType").getAsString()).getAsJsonObject().get("name").getAsString());
        // toUsers holds one entry per praised student.
        assertEquals(2, post.getAsJsonArray("toUsers").size());
        PublishPostsTest.assertReached(server, grade, me, parent, 1);

        // C7: an approval (1001) to an approver with one cc, and a work request (1039) to a delegate.
        publish = AppHost.start(intent(main, grade, "1001"));
        // The lambda needs an effectively final variable, and publish is reassigned later, so a
        // copy is taken.
        Activity types = publish;
        // tap returns whether the row was found, so runUntil keeps retrying until the loaded type
        // 请假 is tapped.
        assertTrue(AppHost.runUntil(() -> AppHost.tap(types.getWindow().getDecorView(), "请假"), 10000));
        // Tapping a type starts the actual form, and this replaces publish.
        publish = AppHost.start(AppHost.nextStarted());
        publish.findViewById(R.id.approval_person_view).performClick();
        PublishPostsTest.pick(publish, false, "王主任");
        publish.findViewById(R.id.item).performClick();
        // The cc picker starts with everyone picked, so it is cleared before 钱家长 is picked. The
        // approver picker above is not cleared.
        PublishPostsTest.pick(publish, true, "钱家长");
        ((EditText) publish.findViewById(R.id.text)).setText("下周二请假一天");
        PublishPostsTest.takePhoto(publish, 0x5577aa);
        publish.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.posts(grade).size() == 3, 10000));
        post = PublishPostsTest.post(server, grade, 2);
        assertEquals("请假", post.get("title").getAsString());
        assertEquals("1", post.get("isPrivate").getAsString());
        assertEquals(1, post.getAsJsonArray("medias").size());
        // The approver comes first in toUsers with type "to", and the cc comes second.
        assertEquals("cc", post.getAsJsonArray("toUsers").get(1).getAsJsonObject().get("type").getAsString());
        JsonObject to = post.getAsJsonArray("toUsers").get(0).getAsJsonObject();
        // The user id and type are joined into one string, so a single comparison checks both.
        assertEquals(head.id + "/to", to.get("userId").getAsString() + "/" + to.get("type").getAsString());
        PublishPostsTest.assertReached(server, grade, me, head, 2);
        PublishPostsTest.assertReached(server, grade, me, parent, 2);
        publish = AppHost.start(intent(main, grade, "1039"));
        // This copy is also needed so the lambda can use it.
        Activity works = publish;
        assertTrue(AppHost.runUntil(() -> AppHost.tap(works.getWindow().getDecorView(), "设备维修"), 10000));
        publish = AppHost.start(AppHost.nextStarted());
        publish.findViewById(R.id.approval_person_view).performClick();
        PublishPostsTest.pick(publish, false, "王主任");
        ((EditText) publish.findViewById(R.id.text)).setText("三楼投影仪坏了");
        publish.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.posts(grade).size() == 4, 10000));
        // The post's title is the work-request type that was tapped.
        assertEquals("设备维修", PublishPostsTest.post(server, grade, 3).get("title").getAsString());
        PublishPostsTest.assertReached(server, grade, me, head, 3);

        // C6: a school notice to one picked class of the campus.
        publish = AppHost.start(intent(main, campus, "1016"));
        ((EditText) publish.findViewById(R.id.title)).setText("运动会通知");
        ((EditText) publish.findViewById(R.id.text)).setText("下周五举行秋季运动会");
        publish.findViewById(R.id.item).performClick();
        Activity classes = AppHost.startForResult(publish);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(classes).contains("三年级二班"), 10000));
        // All classes start picked: the header row clears them.
        assertTrue(AppHost.tap(classes.getWindow().getDecorView(), classes.getString(R.string.un_select_all)));
        // After the header row clears everything, this tap leaves 三年级三班 as the only class picked.
        AppHost.tap(classes.getWindow().getDecorView(), "三年级三班");
        classes.findViewById(R.id.title_right_img_btn).performClick();
        AppHost.returnResult(publish, classes);
        publish.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.runUntil(() -> server.messages.posts(campus).size() == 1, 10000));
        post = PublishPostsTest.post(server, campus, 0);
        // The campus notice addresses the class itself, so its toUsers entry carries the class's
        // id rather than a user's.
        assertEquals(String.valueOf(next.id), post.getAsJsonArray("toUsers").get(0).getAsJsonObject().get("id").getAsString());
        PublishPostsTest.assertReached(server, campus, me, otherParent, 0);
        // The push text is searched for this post's id as parentId. A parent who is only in the
        // other class must get no such push.
        String id = "\"parentId\":" + post.get("id").getAsString();
        assertFalse(server.pushed(parent).stream().anyMatch(p -> p.contains(id)));
        // The class's member fetches it by id, as its notice has the phone do; a member of another class may not.
        assertEquals(1, server.content.message(otherParent, post.get("id").getAsLong()).get("code"));
        // The server refuses the parent of the unpicked class, and that call returns null.
        assertNull(server.content.message(parent, post.get("id").getAsLong()));
    }

    /**
     * Builds a composer intent for a group and a type code. The group's id goes as a string, along
     * with its number, name and type.
     */
    private static Intent intent(Activity main, Groups.Group g, String type) {
        return PublishMessage.newIntent(main, String.valueOf(g.id), g.number, g.name, g.type, type);
    }
}
