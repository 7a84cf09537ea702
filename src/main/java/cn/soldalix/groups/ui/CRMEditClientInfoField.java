/*
 * Opens one of two fragments in a content frame, chosen by the int extra type. The builders set
 * type 1 for the client stage settings screen and type 2 for the field editor. onCreate reads that
 * value back to choose the fragment and passes all extras on to it.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.CrmClientStageFragment;
import cn.soldalix.groups.ui.fragment.CrmEditClientInfoFieldFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 客户字段编辑页
 */
public class CRMEditClientInfoField extends MGBaseFragmentActivity {

    /**
     *  创建 客户 阶段 页面的 设置
     */
    public static Intent newNumberIntent(Context context, String extras) {
        return new Intent(context, CRMEditClientInfoField.class)
                .putExtra("type", 1)
                .putExtra("group_number", extras);
    }

    /**
     * edit_type selects the editor mode. The three type-2 builders differ only in this value: 1
     * here, 0 in newViewIntent and 2 in newAddIntent.
     */
    public static Intent newEditIntent(Context context, String groupId, String groupNumber) {
        return new Intent(context, CRMEditClientInfoField.class)
                .putExtra("type", 2)
                .putExtra("group_id",groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("edit_type",1);
    }

    public static Intent newViewIntent(Context context, String groupId, String groupNumber) {
        return new Intent(context, CRMEditClientInfoField.class)
                .putExtra("type", 2)
                .putExtra("group_id",groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("edit_type",0);
    }


    public static Intent newAddIntent(Context context, String groupId, String groupNumber) {
        return new Intent(context, CRMEditClientInfoField.class)
                .putExtra("type", 2)
                .putExtra("group_id", groupId)
                .putExtra("group_number", groupNumber)
                .putExtra("edit_type",2);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        BaseFragment f;
        Intent intent = getIntent();
        // A missing type defaults to 2, so any value other than 1 falls to the field editor. For
        // example, newNumberIntent gives 1 and so picks CrmClientStageFragment.
        switch (intent.getIntExtra("type",2)){
            //字段阶段的设置
            case 1:
                f= CrmClientStageFragment.newInstance(intent.getExtras());
                break;
            default:
                f= CrmEditClientInfoFieldFragment.newInstance(intent.getExtras());
                break;
        }
        // The fragment is built on every create but added only on a fresh start, because a
        // recreated activity already has the restored one.
        if (savedInstanceState == null) {
            ft.add(R.id.content_frame, f).commit();
        }
    }
}
