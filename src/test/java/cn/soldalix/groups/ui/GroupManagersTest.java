/*
 * Checks the managers grid of a group the user created. Two plain members are promoted through the
 * member picker, then one is demoted through the grid's delete mode. The grid's last two cells are
 * reached by position: the second-last opens the picker, and clicking the last makes the delete
 * buttons appear. Each change is checked both in the grid and in the member type recorded on the
 * server.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import server.BackendServer;
import server.Groups;
import server.User;

/** Job D7 "managers": the managers' grid; a manager adds two through the picker and removes one. */
@RunWith(RobolectricTestRunner.class)
public class GroupManagersTest {

    @Test
    public void managersAreAddedThroughThePickerAndRemoved() throws Exception {
        BackendServer server = AppHost.startServers();
        User me = server.accounts.add("13800000081", "secret-81", "蒋老师");
        Groups.Group group = server.groups.addGroup(me, "教研组", "1");
        User shen = server.accounts.add("13800000082", "secret-82", "沈老师");
        User han = server.accounts.add("13800000083", "secret-83", "韩老师");
        server.groups.addMember(group, shen, "2", "2");
        server.groups.addMember(group, han, "2", "2");
        AppHost.login("13800000081", "secret-81");
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(AppHost.runUntil(() -> DataHelper.Group.queryByNumber(app, CacheContract.G.URI, group.number, String.valueOf(me.id)) != null, 10000));

        Activity managers = AppHost.start(GroupManagers.createIntent(app, String.valueOf(group.id), group.number, group.name, "1"));
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(managers).contains("蒋老师"), 10000));
        addManager(managers, "沈老师");
        addManager(managers, "韩老师");
        // A promoted member's type on the server becomes "1"; the removal below must put it back
        // to "2".
        assertEquals("1", group.member(han).type);

        GridView grid = managers.findViewById(R.id.grid);
        grid.performItemClick(null, grid.getCount() - 1, 0);
        // Runs the main looper's pending work so the grid redraws its cells, with delete buttons,
        // before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View delete = cell(grid, "沈老师").findViewById(R.id.delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AppHost.chooseOption(managers.getString(R.string.ok));
        assertTrue(AppHost.runUntil(() -> !AppHost.shownTexts(managers).contains("沈老师"), 10000));
        assertEquals("2", group.member(shen).type);
        assertTrue(AppHost.shownTexts(managers).contains("韩老师"));
    }

    /** Taps the add cell, picks the member in the picker and waits until the grid shows the new manager. */
    private static void addManager(Activity managers, String name) {
        GridView grid = managers.findViewById(R.id.grid);
        // The add cell is second from the end and shifts as managers are added, so its position is
        // recomputed from getCount() on each call.
        grid.performItemClick(null, grid.getCount() - 2, 0);
        Activity picker = AppHost.startForResult(managers);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(picker).contains(name), 10000));
        // The picker must leave out the creator, who already manages the group.
        assertFalse(AppHost.shownTexts(picker).contains("蒋老师"));
        AppHost.tap(picker.getWindow().getDecorView(), name);
        picker.findViewById(R.id.title_right_btn).performClick();
        // Hands the picker's result back to the managers screen, which must then show the new
        // manager.
        AppHost.returnResult(managers, picker);
        assertTrue(AppHost.runUntil(() -> AppHost.shownTexts(managers).contains(name), 10000));
    }

    /**
     * Searches only the grid's current child views, so the cell must already be laid out. Names
     * are compared with contentEquals because getText() gives a CharSequence, and a missing name
     * fails with an AssertionError.
     */
    private static ViewGroup cell(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup cell = (ViewGroup) grid.getChildAt(i);
            TextView text = cell.findViewById(R.id.name);
            if (text != null && name.contentEquals(text.getText())) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + name);
    }
}
