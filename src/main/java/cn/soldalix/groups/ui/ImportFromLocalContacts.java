/*
 * Imports entries from the device's local contacts into a group. createIntent records the group
 * number, name and type, the screen title and a local contacts group id. onCreate passes all of
 * them in one bundle to ImportLocalContactsFragment.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ImportLocalContactsFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 从本地通信录导入
 */
public class ImportFromLocalContacts extends MGBaseFragmentActivity {

    /**
     * 创建意图
     * @param context 上下文
     * @param groupNumber 群组号
     * @param groupName 群组名称
     * @param groupType 群的类型
     * @param title 显示的标题
     * @param localContactsGroupId 联系人分组ID
     * @return 意图
     */
    public static Intent createIntent(Context context, String groupNumber, String groupName, String groupType,
                                      String title, long localContactsGroupId) {
        // local_contacts_group_id is stored as a long, so the reading side must use a long getter.
        // Reading it with an int getter would return that getter's default instead.
        return new Intent(context, ImportFromLocalContacts.class).
                putExtra("group_number", groupNumber).
                putExtra("group_name", groupName).
                putExtra("group_type", groupType).
                putExtra("title", title).
                putExtra("local_contacts_group_id", localContactsGroupId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        final FragmentManager fm = getSupportFragmentManager();
        final Intent intent = getIntent();

        final ImportLocalContactsFragment f = ImportLocalContactsFragment.newInstance(intent.getExtras());
        // The fragment is added once, on first creation. Recreation keeps the restored fragment.
        if (savedInstanceState == null) {
            fm.beginTransaction().add(R.id.content_frame, f).commit();
        }
    }
}
