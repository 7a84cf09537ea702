/*
 * Shows the entry screen for adding members to a group. onCreate reads the group from the
 * arguments. onViewCreated sets the titles and finds the container. onActivityCreated runs after
 * it and fills that container with entry rows, but only when the current user's latest type in the
 * group is "1". Each row carries a string tag, and onClick dispatches on it to launch a picker
 * activity with request code 4107. A RESULT_OK for that code goes to finishWithResult, and
 * ShareSDK is stopped in onDestroyView only if a share created a ShareManager.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.logic.ShareManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.AddMemberManualInClass;
import cn.soldalix.groups.ui.DirectAddPerson;
import cn.soldalix.groups.ui.SelectLocalContactsGroup;
import cn.soldalix.groups.ui.SelectOtherGroup;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;
import cn.sharesdk.framework.ShareSDK;

import java.util.ArrayList;

/**
 * 添加群成员入口
 */
@SuppressWarnings("deprecation")
public final class AddMembersEntryFragment extends BaseFragment implements View.OnClickListener {

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private ShareManager shareHelper;
    private ViewGroup contentView;
    /**
     * Ids passed through to SelectOtherGroup; it stays null unless the arguments contain
     * "filter_ids".
     */
    private ArrayList<String> filterIds;
    /**
     * Insertion index for the next entry row, so rows land at the front of contentView in the
     * order they are added, ahead of any children the layout already holds.
     */
    private int itemCount;

    /**
     * The arguments are read in onCreate: "group_id", "group_number", "group_name", "group_type"
     * and the optional "filter_ids" list.
     */
    public static AddMembersEntryFragment newInstance(Bundle args) {
        AddMembersEntryFragment f = new AddMembersEntryFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.add_members_entry, container, false);
    }

    /**
     * Inflates one entry row, tags it and inserts it into contentView, so contentView must already
     * be set by onViewCreated. For an admin the three calls put "other_groups" at index 0,
     * "direct_add" at 1 and "contacts" at 2, which leaves itemCount at 3.
     */
    private View addEntryItem(LayoutInflater inflater, int ico, CharSequence text, String tag, boolean large) {
        // Inflating with contentView as root but without attaching gives the row layout params of
        // the parent's type, while addView below does the single insertion.
        View item = inflater.inflate(R.layout.add_members_entry_item, contentView, false);
        ImageView icon = (ImageView) item.findViewById(R.id.icon);
        icon.setImageResource(ico);
        TextView textView = (TextView) item.findViewById(R.id.text);
        textView.setText(text);
        // onClick matches on this tag string; the view id alone only tells that the tap was on an
        // entry row.
        item.setTag(R.id.tag_obj, tag);
        contentView.addView(item, itemCount++);
        item.setOnClickListener(this);
        if (large) {
            // The cast holds only while contentView is a LinearLayout, because that parent
            // generated the params; the margin is set on the object the row already uses.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v);
        }
        return item;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        boolean isAdmin = false;
        // Without a group number the user counts as non-admin and no rows are added.
        if (groupNumber != null) {
            UserInfo sp = UserInfo.getInstance();
            String userId = sp.getUserId();
            // The current user id is passed for both user arguments; a null type, or any value
            // other than "1", leaves isAdmin false.
            String type = DataHelper.GroupStudent.queryLatestType(getActivity(), groupNumber, userId, userId);
            isAdmin = "1".equals(type);
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        if (isAdmin) {
            View item1 = addEntryItem(inflater, R.drawable.ic_group_list_item_pressed, getString(R.string.add_group_member_from_other_group),
                    "other_groups", false);
            ViewUtil.setBackgroundWithPadding(item1, R.drawable.bg_pref_item_divider_none);
            // Passing true gives this row a top margin of pref_item_margin_v; the rows before and
            // after it get the divider-less background instead.
            addEntryItem(inflater, R.drawable.ico_direct_add, getString(R.string.direct_add_group_member_title), "direct_add", true);
            View item2 = addEntryItem(inflater, R.drawable.ic_main_right_menu_members_pressed, getString(R.string.add_group_member_from_contacts),
                    "contacts", false);
            ViewUtil.setBackgroundWithPadding(item2, R.drawable.bg_pref_item_divider_none);
        }
        if (Versions.TO_B == AppConfig.appVersion) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getString("group_id");
            groupNumber = bundle.getString("group_number");
            groupName = bundle.getString("group_name");
            groupType = bundle.getString("group_type");
            if (bundle.containsKey("filter_ids")) {
                filterIds = bundle.getStringArrayList("filter_ids");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK goes straight to the superclass, whatever the request
        // code.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // All three pickers started in onClick use request code 4107, so an OK from any of
            // them ends this screen with its data.
            case 4107: {
                finishWithResult(data);
                return;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.add_members_entry_item) {
            // Entry rows share one view id, so the action comes from the tag set in addEntryItem.
            Object tag = v.getTag(R.id.tag_obj);
            if ("add_manual_in_class".equals(tag)) {
                if (groupNumber != null) {
                    Intent intent = AddMemberManualInClass.newIntent(getActivity(), groupNumber);
                    startActivity(intent);
                }
            } else if ("weixin".equals(tag) || "qq".equals(tag)) {
                // The share text depends on groupType. "2" uses the class template with the app
                // name first; any other value uses the group template with the group name first. A
                // null groupName becomes empty.
                ShareManager.ShareContent content = new ShareManager.ShareContent();
                String s;
                if ("2".equals(groupType)) {
                    s = getString(R.string.add_members_share_add_class_content, getString(R.string.app_name), StringUtils.nullToEmpty(groupName));
                } else {
                    s = getString(R.string.add_members_share_add_group_content, StringUtils.nullToEmpty(groupName), getString(R.string.app_name));
                }
                content.setText(s);
                // One ShareManager is created on the first share and reused; its existence later
                // tells onDestroyView to stop ShareSDK.
                if (this.shareHelper == null) {
                    this.shareHelper = new ShareManager(getActivity());
                }
                String type = "weixin".equals(tag) ? "Wechat" : "QQ";
                shareHelper.showShare(getActivity(), content, type);
            } else if ("direct_add".equals(tag)) {
                // Each picker launch needs groupNumber; when it is null the tap does nothing.
                if (groupNumber != null) {
                    Intent intent = DirectAddPerson.newIntent(getActivity(), groupNumber, groupName, groupType);
                    startActivityForResult(intent, 4107);
                }
            } else if ("other_groups".equals(tag)) {
                if (groupNumber != null) {
                    Intent i = SelectOtherGroup
                            .createIntent(getActivity(), groupNumber, groupName, filterIds);
                    startActivityForResult(i, 4107);
                }
            } else if ("contacts".equals(tag)) {
                if (groupNumber != null) {
                    Intent i = SelectLocalContactsGroup
                            .createIntent(getActivity(), groupNumber, groupName, groupType);
                    startActivityForResult(i, 4107);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Group type "16" selects a different title string; every other value, null included, gets
        // the default title.
        if ("16".equals(groupType)) {
            ViewUtil.setTitle(this, R.string.add_members_entry_crm_client_title);
        } else {
            ViewUtil.setTitle(this, R.string.add_members_entry_title);
        }
        ViewUtil.showLeftBackButton(view, this);
        // contentView has to be found here, before onActivityCreated adds rows to it.
        contentView = (ViewGroup) view.findViewById(R.id.content);
        if (groupName != null) {
            ViewUtil.setSubTitle(this, groupName);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (shareHelper != null) {
            ShareSDK.stopSDK(getActivity());
        }
    }
}
