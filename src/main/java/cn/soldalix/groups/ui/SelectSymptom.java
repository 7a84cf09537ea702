/*
 * Launches SymptomFragment with preselected ids, a title, a select mode and a group number.
 * putData and putAttendanceFlag can add further extras to an intent already built by createIntent,
 * and onCreate forwards the whole bundle.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SymptomFragment;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 选择症状
 */
public class SelectSymptom extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, ArrayList<String> selected, String numbers, String title) {
        Intent localIntent = new Intent(context, SelectSymptom.class);
        if (selected != null && !selected.isEmpty()) {
            localIntent.putExtra("selected_ids_in", selected);
        }
        localIntent.putExtra("title", title);
        // select_mode is always set to the int 2 here, so callers cannot choose another mode
        // through this method.
        localIntent.putExtra("select_mode", 2);
        localIntent.putExtra("group_number", numbers);
        return localIntent;
    }

    /**
     * Call this after createIntent and before starting the activity. A second call overwrites the
     * earlier data value.
     */
    public static void putData(Intent intent, String data) {
        intent.putExtra("data", data);
    }

    public static void putAttendanceFlag(Intent intent) {
        intent.putExtra("pAttendance", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, SymptomFragment.newInstance(getIntent().getExtras())).commit();
        }

    }

}
