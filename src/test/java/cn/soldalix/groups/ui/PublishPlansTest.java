package cn.soldalix.groups.ui;

import static cn.soldalix.groups.ui.PublishPostsTest.takePhoto;
import static cn.soldalix.groups.ui.PublishSchoolTest.open;
import static cn.soldalix.groups.ui.PublishSchoolTest.pick;
import static cn.soldalix.groups.ui.PublishSchoolTest.post;
import static cn.soldalix.groups.ui.PublishSchoolTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.ui.shared.SelectImagesTest;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.util.TimeFormatUtil;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Jobs C13–C16: a week plan with its week and a photo, a meeting with its time, room and attendees, a
 * week log to the plan and minutes to the meeting, and a contract with an amount, each from
 * PublishMessage's intent, reach the stand-in with their fields, stay as sent and reach the other member.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishPlansTest {

    @Test
    public void aPlanAMeetingTheirLogAndMinutesAndAContractArePosted() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800001791", "secret-1791", "韦主任");
        User teacher = server.accounts.add("13800001792", "secret-1792", "程老师");
        Groups.Group office = server.groups.addGroup(me, "年级组", "2");
        server.groups.addMember(office, teacher, "2", "2");
        long first = server.schedules.addRoom(office, "一号会议室");
        long second = server.schedules.addRoom(office, "二号会议室");
        Activity main = AppHost.login("13800001791", "secret-1791");
        AppHost.mountStorage();
        Robolectric.buildContentProvider(SelectImagesTest.MediaStore.class).create("media");

        // C13: a week plan needs a week, which the stand-in accepts once a member; then it goes with a photo.
        Activity plan = open(office, "1034");
        text(plan, R.id.text, "本周完成期末复习安排");
        plan.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.toastShows(plan.getString(R.string.please_select_plan_time)));
        plan.findViewById(R.id.week_item).performClick();
        plan.findViewById(R.id.date_picker).findViewById(R.id.ok).performClick();
        assertTrue(AppHost.runUntil(() -> !AppHost.shownTexts(plan.findViewById(R.id.week_item_value)).isEmpty(), 10000));
        takePhoto(plan, 0x33aa55);
        JsonObject weekPlan = post(server, plan, office, me, teacher);
        assertTrue(plan.isFinishing());
        String week = AppHost.shownTexts(plan.findViewById(R.id.week_item_value)).get(0);
        assertTrue(weekPlan.get("title").getAsString().contains(week));
        assertEquals("start", weekPlan.getAsJsonArray("times").get(0).getAsJsonObject().get("type").getAsString());
        assertNotNull(server.files.get(weekPlan.getAsJsonArray("medias").get(0).getAsJsonObject().get("fileId").getAsString()));
        Activity again = open(office, "1034");
        again.findViewById(R.id.week_item).performClick();
        again.findViewById(R.id.date_picker).findViewById(R.id.ok).performClick();
        assertTrue(AppHost.toastShows("该周的计划已经发布"));

        // C16: a meeting tomorrow at ten in the room that is free then (the other one is booked), with one attendee.
        Calendar ten = Calendar.getInstance();
        ten.add(Calendar.DAY_OF_MONTH, 1);
        ten.set(Calendar.HOUR_OF_DAY, 10);
        ten.set(Calendar.MINUTE, 0);
        ten.set(Calendar.SECOND, 0);
        ten.set(Calendar.MILLISECOND, 0);
        Date start = ten.getTime();
        Date end = new Date(start.getTime() + 3600000);
        JsonObject booked = JsonParser.parseString("{\"type\":\"1040\",\"title\":\"家委会例会\",\"addressDates\":[{}]}").getAsJsonObject();
        booked.addProperty("groupId", office.number);
        JsonObject time = booked.getAsJsonArray("addressDates").get(0).getAsJsonObject();
        time.addProperty("startTime", TimeFormatUtil.formatFullTime(new Date(start.getTime() + 1800000)));
        time.addProperty("endTime", TimeFormatUtil.formatFullTime(new Date(end.getTime() + 1800000)));
        time.addProperty("addressId", second);
        server.messages.add(teacher, booked);
        Activity meeting = open(office, "1040");
        text(meeting, R.id.meeting_title, "期末工作会");
        text(meeting, R.id.text, "请带好本学期总结");
        pickTime(meeting, R.id.start_time_item, start);
        pickTime(meeting, R.id.end_time_item, end);
        meeting.findViewById(R.id.address_time_item).performClick();
        Activity rooms = AppHost.startForResult(meeting);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(rooms).containsAll(List.of("一号会议室", "二号会议室",
                rooms.getString(R.string.meeting_lock_title))), 10000));
        AppHost.tap(rooms.getWindow().getDecorView(), "二号会议室");
        Activity bookings = AppHost.start(AppHost.nextStarted());
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(bookings).contains("家委会例会"), 10000));
        AppHost.tap(rooms.getWindow().getDecorView(), "一号会议室");
        AppHost.returnResult(meeting, rooms);
        // The attendee picker opens with everyone checked: leaving oneself out leaves the teacher.
        pick(meeting, R.id.person_item, List.of("韦主任", "程老师"), "韦主任");
        JsonObject meetingPost = post(server, meeting, office, me, teacher);
        assertEquals("期末工作会", meetingPost.get("title").getAsString());
        JsonObject room = meetingPost.getAsJsonArray("addressDates").get(0).getAsJsonObject();
        assertEquals(first, room.get("addressId").getAsLong());
        assertEquals(start.getTime(), TimeFormatUtil.parseGmtTime(room.get("startTime").getAsString()).getTime());
        JsonArray attendees = meetingPost.getAsJsonArray("toUsers");
        assertEquals(1, attendees.size());
        assertEquals(teacher.id, attendees.get(0).getAsJsonObject().get("userId").getAsLong());

        // C14: a week log to the plan, opened from the plan's link for Wednesday, with a photo; minutes to the meeting
        // by its id, and minutes as the app's list opens them, with no meeting.
        Activity planCard = AppHost.start(ViewMessage.createIntent(main, String.valueOf(office.id), office.number, office.type,
                office.name, weekPlan.get("id").getAsString()));
        assertTrue(AppHost.runUntil(() -> AppHost.tap(planCard.getWindow().getDecorView(), "星期三日志"), 10000));
        Activity log = AppHost.start(AppHost.nextStarted());
        text(log, R.id.text, "完成三个班的复习课");
        takePhoto(log, 0x993333);
        JsonObject weekLog = post(server, log, office, me, teacher);
        assertEquals("星期三工作日志", weekLog.get("title").getAsString());
        assertEquals(weekPlan.get("id").getAsLong(), weekLog.get("parentId").getAsLong());
        assertEquals(1, weekLog.getAsJsonArray("medias").size());
        Intent notesIntent = PublishMessage.newIntent(main, String.valueOf(office.id), office.number, office.name, office.type, "1041");
        PublishMessage.putMsgId(notesIntent, meetingPost.get("id").getAsString());
        Activity notes = AppHost.start(notesIntent);
        text(notes, R.id.text, "会议决定下周一开始统一复习");
        JsonObject minutes = post(server, notes, office, me, teacher);
        assertEquals(notes.getString(R.string.meeting_note_title), minutes.get("title").getAsString());
        assertEquals(meetingPost.get("id").getAsLong(), minutes.get("parentId").getAsLong());
        Activity loose = open(office, "1041");
        text(loose, R.id.text, "补充：周三下午自习");
        assertFalse(post(server, loose, office, me, teacher).has("parentId"));

        // C15: a contract needs its name; its amount may have decimals.
        Activity contract = open(office, "1037");
        text(contract, R.id.compact_money, "1200.5");
        text(contract, R.id.text, "教辅采购");
        contract.findViewById(R.id.title_right_btn).performClick();
        assertTrue(AppHost.toastShows(contract.getString(R.string.compact_name_empty_toast)));
        text(contract, R.id.compact_name, "教辅资料采购合同");
        JsonObject deal = post(server, contract, office, me, teacher);
        JsonObject record = JsonParser.parseString(deal.get("extension").getAsString()).getAsJsonObject();
        assertEquals("教辅资料采购合同", record.get("name").getAsString());
        assertEquals(1201, record.get("money").getAsInt());
        // An amount of a lone decimal point goes as none.
        Activity slip = open(office, "1037");
        text(slip, R.id.compact_name, "校服采购合同");
        text(slip, R.id.compact_money, ".");
        text(slip, R.id.text, "校服采购");
        JsonObject slipDeal = post(server, slip, office, me, teacher);
        assertFalse(JsonParser.parseString(slipDeal.get("extension").getAsString()).getAsJsonObject().has("money"));
    }

    /** Opens the time picker of the row, turns it to the time and confirms. */
    private static void pickTime(Activity publish, int item, Date time) {
        publish.findViewById(item).performClick();
        DatePickerBase picker = publish.findViewById(R.id.date_picker);
        assertEquals(View.VISIBLE, picker.getVisibility());
        picker.setDate(time);
        picker.findViewById(R.id.ok).performClick();
    }
}
