/*
 * Fills an empty class timetable through its editor and checks the saved week on the timetable
 * screen. Two subjects are registered on the server first so the subject picker has entries. The
 * flow passes from screen to screen by results: the timetable opens the editor, and the editor
 * opens a picker for each cell. Each result is handed back with returnResult before the next step.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.CourseTableResponse;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D21 "timetable": an empty week, which the manager edits: two cells get subjects from the picker, saved and shown. */
@RunWith(RobolectricTestRunner.class)
public class GroupTimeTableTest {

    @Test
    public void aManagerFillsTheTimetable() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000221", "secret-221", "韩老师");
        server.categories.add("1", "语文", "1");
        server.categories.add("1", "数学", "1");
        Groups.Group grade = server.groups.addClass(me, "四年级二班", null, "1", "2022");
        AppHost.login("13800000221", "secret-221");
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, grade.number, String.valueOf(me.id)) != null, 10000));
        Activity table = AppHost.start(GroupTimeTable.createIntent(app, String.valueOf(grade.id), grade.number, grade.name, false));
        // An empty week shows the empty-timetable text, which is awaited before editing.
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(table).contains(table.getString(R.string.time_table_empty_toast)), 10000));

        table.findViewById(R.id.title_right_btn).performClick();
        Activity edit = AppHost.startForResult(table);
        // The cell for week "2", lesson "3" is awaited as the sign that the editor's grid is
        // built.
        assertTrue(AppHost.runUntil(() -> cell(edit.getWindow().getDecorView(), "2", "3") != null, 10000));
        pick(edit, "1", "1", "语文");
        pick(edit, "2", "3", "数学");
        edit.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(edit::isFinishing, 10000));
        AppHost.returnResult(table, edit);
        // After the editor's result, the screen must show both subjects and the labels "上午" and
        // "周一".
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(table).containsAll(List.of("语文", "数学", "上午", "周一")), 10000));
    }

    /** Taps the cell of the day and lesson, and picks the subject for it. */
    private static void pick(Activity edit, String week, String order, String subject) {
        cell(edit.getWindow().getDecorView(), week, order).performClick();
        Activity picker = AppHost.startForResult(edit);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(picker).contains(subject), 10000));
        AppHost.tap(picker.getWindow().getDecorView(), subject);
        AppHost.returnResult(edit, picker);
        // The picked subject must be written into the cell's text as soon as the picker's result
        // is returned.
        assertTrue(String.valueOf(cell(edit.getWindow().getDecorView(), week, order).getText()).equals(subject));
    }

    /** The timetable's cell of the day (week) and lesson (courseOrder), or null. */
    private static TextView cell(View view, String week, String order) {
        // A view tagged with a CourseCell is a timetable cell. It is returned only when both week
        // and courseOrder match, and its children are not searched either way.
        if (view.getTag() instanceof CourseTableResponse.CourseCell) {
            CourseTableResponse.CourseCell c = (CourseTableResponse.CourseCell) view.getTag();
            return week.equals(c.getWeek()) && order.equals(c.getCourseOrder()) ? (TextView) view : null;
        }
        // Depth-first over children: the loop condition fails at once for a view that is not a
        // ViewGroup, so untagged leaves give null. For example, cell(root, "2", "3") descends
        // until it reaches the tagged view with week "2" and order "3".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = cell(((ViewGroup) view).getChildAt(i), week, order);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
