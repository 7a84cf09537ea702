/*
 * Lists the sessions of type "1038" with chat type "4" under the school mail box title, all
 * through SessionListFragment's hooks. The group_number argument, if given, becomes the group
 * filter.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.soldalix.groups.ui.SessionListFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 学校信箱：信箱会话（1038）的列表，点一项打开该会话。参数里有 group_number 时只列出该群（学校）的信箱会话，
 * 没有参数时列出全部。
 */
public final class SchoolMailBoxFragment extends SessionListFragment {

    private String groupNumber;

    public static SchoolMailBoxFragment newInstance(Bundle args) {
        SchoolMailBoxFragment f = new SchoolMailBoxFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupNumber = args.getString("group_number");
        }
    }

    @Override
    protected String getGroupFilter() {
        // Null when the fragment is created without arguments or without group_number.
        return groupNumber;
    }

    @Override
    protected String getSessionType() {
        return "1038";
    }

    @Override
    protected String getChatType() {
        return "4";
    }

    @Override
    protected int getTitleResId() {
        return R.string.school_mail_box_title;
    }
}
