/*
 * Opens SelectMeetingRoomFragment in the content frame. createIntent stores the group number and
 * the start and end times as string extras, and onCreate passes those extras unchanged to the
 * fragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectMeetingRoomFragment;
import cn.jalrovo.gz.yuyan.R;

public class SelectMeetingRoom extends MGBaseFragmentActivity {


    /**
     * 创建一个启动当前Activity的Intent
     *
     * @param context 上下文对象
     * @return 启动一个Activity的Intent
     */
    public static Intent createIntent(Context context, String number, String startTime, String endTime) {
        Intent intent = new Intent(context, SelectMeetingRoom.class);
        // The times are stored as given, with no parsing or range check here, so a start after the
        // end is not caught at this point.
        intent.putExtra("group_number", number);
        intent.putExtra("start_time", startTime);
        intent.putExtra("end_time", endTime);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);

        // Skipped when state is being restored, which keeps a single fragment in the frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    SelectMeetingRoomFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
