/*
 * Runs the subject picker through adding, renaming and deleting a class's own subject, and through
 * a single pick and a multiple pick. Two system subjects are seeded before the class is created,
 * and the test runs with a 1200dp-high screen configuration. Each add or rename opens an editor
 * started for a result from the picker. save types the name, confirms it, returns the editor's
 * result to the picker and waits for the picker to list the name. longPress reaches a row through
 * the list's long-click listener. A system subject answers with a tip toast, while the class's own
 * subject offers rename and delete options.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import server.BackendServer;
import server.Groups;
import server.User;

/**
 * Job D22 "pick a subject": a class's own subject added (an empty name refused), renamed and
 * deleted, a system subject kept; a single pick and a multiple pick.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SelectCourseTest {

    @Test
    public void subjectsArePickedAddedRenamedAndDeleted() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000231", "secret-231", "冯老师");
        server.categories.add("1", "语文", "1");
        server.categories.add("1", "数学", "1");
        Groups.Group grade = server.groups.addClass(me, "五年级一班", null, "1", "2021");
        AppHost.login("13800000231", "secret-231");
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, grade.number, String.valueOf(me.id)) != null, 10000));
        // The (String) cast selects the overload that takes a string first; with null there, a tap
        // picks one subject and returns it.
        Activity picker = AppHost.start(SelectCourse.newIntent(app, (String) null, grade.number, null));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(picker).contains("数学"), 10000));

        // The add entry is a row whose text is the add-title string.
        AppHost.tap(picker.getWindow().getDecorView(), picker.getString(R.string.add_category_course_title));
        Activity add = AppHost.startForResult(picker);
        // Confirming an empty editor only raises the empty-name toast and leaves the editor open,
        // so save can still use it.
        add.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.toastShows(add.getString(R.string.edit_category_course_empty_toast)));
        save(picker, add, "书法");
        // A system subject seeded on the server cannot be edited, and a long press on it only
        // shows a tip.
        longPress(picker, "语文");
        assertTrue(AppHost.toastShows(picker.getString(R.string.edit_system_category_course_tip)));
        longPress(picker, "书法");
        // Choosing the rename option starts a new editor for a result, which startForResult then
        // picks up.
        AppHost.chooseOption(picker.getString(R.string.edit_category_course_title));
        save(picker, AppHost.startForResult(picker), "硬笔书法");
        // shownTexts holds whole row texts, so 硬笔书法 does not count as 书法 and the old name must be
        // gone.
        assertFalse(AppHost.shownTexts(picker).contains("书法"));
        longPress(picker, "硬笔书法");
        AppHost.chooseOption(picker.getString(R.string.edit_category_course_del));
        // The delete is checked with a wait, because the row leaves the list later.
        assertTrue(AppHost.runUntil(() -> !AppHost.shownTexts(picker).contains("硬笔书法"), 10000));
        AppHost.tap(picker.getWindow().getDecorView(), "数学");
        // A single pick finishes at once and returns the name under category_name.
        assertTrue(picker.isFinishing());
        assertEquals("数学", shadowOf(picker).getResultIntent().getStringExtra("category_name"));

        // An empty ArrayList selects the multiple-pick overload: taps mark rows, and the title
        // button returns them.
        Activity many = AppHost.start(SelectCourse.newIntent(app, new ArrayList<String>(), grade.number, "任教科目"));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(many).contains("数学"), 10000));
        AppHost.tap(many.getWindow().getDecorView(), "语文");
        AppHost.tap(many.getWindow().getDecorView(), "数学");
        many.findViewById(R.id.title_right_img_btn).performClick();
        String text = shadowOf(many).getResultIntent().getStringExtra("text");
        // The text extra must name both picks; their order and separator are not checked.
        assertTrue(text.contains("语文") && text.contains("数学"));
    }

    /** Types the name into the subject's editor, saves, and waits for the picker to list it. */
    private static void save(Activity picker, Activity editor, String name) {
        // AppHost.type fills the edit field found in the editor's window.
        AppHost.type(editor.getWindow().getDecorView(), R.id.edit, name);
        editor.findViewById(R.id.title_right_img_btn).performClick();
        assertTrue(AppHost.runUntil(editor::isFinishing, 10000));
        // The editor's result reaches the picker only through returnResult.
        AppHost.returnResult(picker, editor);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(picker).contains(name), 10000));
    }

    /** Long-presses the picker's row that shows the name. */
    private static void longPress(Activity picker, String name) {
        ListView list = picker.findViewById(R.id.list);
        // Scans each position up to the adapter's count, skips null items, and casts the rest to
        // CategoryInfo to compare names.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item != null && name.equals(((CategoryResponse.CategoryInfo) item).getName())) {
                // Calls the listener directly with a null view, passing the list's own id for the
                // same position.
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Reached only when no row has the name.
        throw new AssertionError("no row " + name);
    }
}
