/*
 * Starts SelectCourseFragment for choosing courses in a group. One launcher builds the Intent from
 * a single selected id plus a category name. The other takes a list of ids and also sets
 * "select_mode" to 2 and a title. Optional helpers add boolean flags before launch. onCreate
 * passes the extras to the fragment on first creation.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectCourseFragment;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public class SelectCourse extends MGBaseFragmentActivity {

    @SuppressWarnings("unchecked")
    public static Intent newIntent(Context context, String selected, String groupNumber, String categoryName) {
        Intent intent = new Intent(context, SelectCourse.class);
        ArrayList selectedCourses = null;
        if (!StringUtils.isBlank(selected)) {
            selectedCourses = new ArrayList(1);
            selectedCourses.add(selected);
            intent.putExtra("selected_ids_in", selectedCourses);
        }
        intent.putExtra("category_name", categoryName);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }


    @SuppressWarnings("unchecked")
    public static Intent newIntent(Context context, ArrayList<String> selectedCourses, String groupNumber,String groupName) {
        Intent intent = new Intent(context, SelectCourse.class);
        if (selectedCourses != null && !selectedCourses.isEmpty()) {
            intent.putExtra("selected_ids_in", selectedCourses);
        }
        intent.putExtra("title", groupName);
        intent.putExtra("select_mode", 2);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    public static void putSelectDefault(Intent intent) {
        intent.putExtra("select_default", true);
    }

    /**
     * Adds the boolean extra under the key "pHomewrok" exactly as spelled, so any reader must use
     * the same spelling.
     */
    public static void putHomeworkFlag(Intent intent) {
        intent.putExtra("pHomewrok", true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        Intent intent = getIntent();
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.content_frame,
                            SelectCourseFragment.newInstance(intent.getExtras()))
                    .commit();
        }
    }
}
