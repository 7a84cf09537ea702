package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.AppHost;

/** Job D13 "type in members by hand": the form opens with three lines and "add" adds more; it has no submit. */
@RunWith(RobolectricTestRunner.class)
public class AddMembersManualTest {

    @Test
    public void addingRowsGrowsTheForm() throws Exception {
        AppHost.startServers().accounts.add("13800000131", "secret-131", "金老师");
        AppHost.login("13800000131", "secret-131");
        Activity manual = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), AddMembersManual.class)
                .putExtra("group_id", "10001"));
        ViewGroup lines = manual.findViewById(R.id.group);
        assertEquals(3, lines.getChildCount());
        manual.findViewById(R.id.add).performClick();
        manual.findViewById(R.id.add).performClick();
        assertEquals(5, lines.getChildCount());
        assertEquals(5, Collections.frequency(AppHost.shownTexts(manual), "[" + manual.getString(R.string.add_members_manual_hint) + "]"));
        manual.findViewById(R.id.title_right_img_btn).performClick();
        assertFalse(manual.isFinishing());
    }
}
