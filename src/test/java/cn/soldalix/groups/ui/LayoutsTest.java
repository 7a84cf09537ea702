/*
 * Inflates two layouts inside a bare Robolectric activity and checks that each id their code looks
 * up exists with the expected widget class. The host layout must hold a FrameLayout content frame,
 * and the list item a CheckableLayout, a CheckBox and a TextView.
 */
package cn.soldalix.groups.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.jalrovo.gz.yuyan.R;
import cn.rallatra.android.framework.ui.view.layout.CheckableLayout;

/** The resources: a fragment host and a list item inflate with the views their code looks up. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void aFragmentHostAndAListItemInflate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();

        // A null parent inflates the layout detached, so only its own view tree is searched.
        View host = inflater.inflate(R.layout.content_frame, null);
        assertTrue(host.findViewById(R.id.content_frame) instanceof FrameLayout);

        View item = inflater.inflate(R.layout.select_list_item, null);
        assertTrue(item.findViewById(R.id.group) instanceof CheckableLayout);
        assertTrue(item.findViewById(R.id.checkbox) instanceof CheckBox);
        assertTrue(item.findViewById(R.id.text) instanceof TextView);
    }
}
