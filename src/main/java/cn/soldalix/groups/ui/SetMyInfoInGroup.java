/*
 * Shows SetMyInfoInGroupFragment in the content frame, reading group_id and group_number from the
 * launching intent. There is no createIntent here, so the caller must put those two string extras
 * itself.
 */
package cn.soldalix.groups.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SetMyInfoInGroupFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 查看或修改班级详情里本人的信息
 */
public class SetMyInfoInGroup extends MGBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.content_frame);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Intent intent = getIntent();
        // Only on first creation, so a restored fragment is not duplicated.
        if (savedInstanceState == null) {
            ft.add(R.id.content_frame, SetMyInfoInGroupFragment.newInstance(intent.getStringExtra("group_id"), intent.getStringExtra("group_number")));
            ft.commit();
        }
    }
}
