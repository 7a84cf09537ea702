/*
 * Starts SelectOtherGroupMembersFragment in the content frame. createIntent records the group
 * number and name plus the ids to filter out, and onCreate forwards the extras bundle unchanged on
 * first creation.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SelectOtherGroupMembersFragment;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public class SelectOtherGroup extends MGBaseFragmentActivity {

    /**
     * 创建一个打开当前Activity的Intent
     *
     * @param context 上下文对象
     * @param groupNumber 当前用户所在群与群用户界面相关的群号
     * @param selected 要过滤掉的id
     *
     * @return 启动当前Activity的Intent
     */
    public static Intent createIntent(Context context, String groupNumber, String groupName, ArrayList<String> selected) {
        Intent localIntent = new Intent(context, SelectOtherGroup.class);
        localIntent.putExtra("group_number", groupNumber);
        localIntent.putExtra("group_name", groupName);
        // The list goes in as filter_ids only when it has at least one entry. For null or empty
        // input the key is missing entirely.
        if (selected != null && !selected.isEmpty()) {
            localIntent.putExtra("filter_ids", selected);
        }
        return localIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // A restored activity already holds the fragment, so it is added only once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    SelectOtherGroupMembersFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
