/*
 * Shows a group's members either as a plain list or as a selection list, depending on action_type.
 * createIntent gives the plain list. createMultiSelectIntent and createTypedIntent build on it and
 * set action_type to 1, so onCreate picks BaseSubmitListFragment. The set* helpers add flags to an
 * intent that is already built and must run before it is started.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.BaseSubmitListFragment;
import cn.soldalix.groups.ui.fragment.GroupMembersFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 列出指定群的所有群成员列表
 */
public class GroupMembers extends MGBaseFragmentActivity {

	/**
	 * 创建意图
	 * 
	 * @param context 上下文
     * @param groupId 群组id
     * @param groupNumber 组号
     * @param groupName 群组名称
     * @param groupType 组类型
	 * @return 意图
	 */
	public static Intent createIntent(Context context, String groupId, String groupNumber, String groupName, String groupType) {
		Intent in = new Intent(context, GroupMembers.class);
		in.putExtra("group_id", groupId);
		in.putExtra("group_number", groupNumber);
        in.putExtra("group_name", groupName);
        in.putExtra("group_type", groupType);
		return in;
	}

    /**
     * Goes through createMultiSelectIntent with no preselected ids, which stores a null
     * group_type, and then overwrites group_type with the value given here.
     */
    public static Intent createTypedIntent(Context context, String groupId, String groupNumber, String groupName,
                                           boolean multiChoice, ArrayList<String> filterIds, String groupType) {
        Intent intent = createMultiSelectIntent(context, groupId, groupNumber, groupName, multiChoice, null, filterIds);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    public static Intent createMultiSelectIntent(Context context, String groupId, String groupNumber, String groupName,
                                                 boolean multiChoice, ArrayList<String> id, ArrayList<String> filterIds) {
        // Passes null as the group type. Callers that need a type use createTypedIntent or add the
        // extra afterward.
        Intent intent = createIntent(context, groupId, groupNumber, groupName, null);
        intent.putExtra("action_type", 1);
        intent.putExtra("multi_select", multiChoice);
        // Null or empty lists are left out rather than stored empty, so the key is present only
        // with at least one id. The same rule applies to filter_ids below.
        if (id != null && !id.isEmpty()) {
            intent.putExtra("selected_ids_in", id);
        }
        if (filterIds != null && !filterIds.isEmpty()) {
            intent.putExtra("filter_ids", filterIds);
        }
        return intent;
    }

    /**
     * 设置是从详情过来的
     *
     * @param intent 意图
     */
    public static void setFromDetail(Intent intent) {
        intent.putExtra("from_detail", true);
    }

    public static void setSelectType(Intent intent, int selectType) {
        intent.putExtra("select_type", selectType);
    }

    public static void setSelectAll(Intent intent, boolean selectAll) {
        intent.putExtra("select_all", selectAll);
    }

    public static void setDefaultShow(Intent intent) {
        intent.putExtra("default_show", 1);
    }

    @Override
    public void onBackPressed() {
        // A true result from isContentFragmentReady consumes the press. Only a false result runs
        // the default back handling.
        if (!ViewUtil.isContentFragmentReady(GroupMembers.this)) {
            super.onBackPressed();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
        final Intent intent = getIntent();
        final Fragment f;
        // A missing action_type reads as 0. Example: createIntent alone leaves it at 0 and gets
        // GroupMembersFragment, while createMultiSelectIntent sets 1 and gets
        // BaseSubmitListFragment. Either fragment receives the full extras.
        final int actionType = intent.getIntExtra("action_type", 0);
        if (actionType == 1) {
            f = BaseSubmitListFragment.newInstance(getIntent().getExtras());
        } else {
            f = GroupMembersFragment.newInstance(getIntent().getExtras());
        }
        // Runs on first creation only. On recreation the fragment chosen above is not added and
        // the restored one stays.
        if (savedInstanceState == null) {
            ft.add(R.id.content_frame, f);
			ft.commit();
        }
	}
}
