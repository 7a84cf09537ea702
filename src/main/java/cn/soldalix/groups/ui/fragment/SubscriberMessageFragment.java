/*
 * Shows one subscription's messages as cards read from CacheContract.M.SUB_URI, using the group
 * fields the card list base holds. It titles the screen with the group name and adds a back
 * button. Tapping a card opens its detail and passes the same URI, so the detail reads from the
 * same table.
 */
package cn.soldalix.groups.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.ui.ViewOfficalAccountMessage;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 一个订阅号的消息：消息存于订阅消息表（MGProvider 的 m/sub），以卡片显示，下拉同步；
 * 点一条打开公众号消息详情。
 */
public final class SubscriberMessageFragment extends CardMessageListFragment {

    public static SubscriberMessageFragment newInstance(Bundle args) {
        SubscriberMessageFragment f = new SubscriberMessageFragment();
        f.setArguments(args);
        return f;
    }

    /** 同步到的消息存入 getContentUri */
    @Override
    protected int getSyncType() {
        // Sync type 3 goes with the subscription URI returned by getUri.
        return 3;
    }

    @Override
    protected Uri getUri() {
        return CacheContract.M.SUB_URI;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        TextView titleText = (TextView) view.findViewById(R.id.title_text_1);
        // A null group name shows as an empty title instead of the text "null".
        titleText.setText(StringUtils.nullToEmpty(groupName));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The base's own group fields are handed to initGroupInfo once the activity exists, with
        // true and no extra argument.
        initGroupInfo(groupId, groupNumber, groupName, groupType, true, null);
    }

    @Override
    public void onClick(View v) {
        // The title's back button behaves like system back, and every other click keeps the card
        // list's handling.
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onMessageClick(String id, View v) {
        // With no message id or no group number, nothing is opened.
        if (id != null && groupNumber != null) {
            startActivity(ViewOfficalAccountMessage.createIntent(getActivity(), groupId, groupNumber, groupType,
                    groupName, id, CacheContract.M.SUB_URI));
        }
    }
}
