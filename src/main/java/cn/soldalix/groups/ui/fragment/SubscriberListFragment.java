/*
 * Lists the subscribed groups through the member-list base and asks the server for the current
 * user's subscriptions when the activity is ready. The reply comes back in onMessageReceived,
 * where a failed query shows an error. Tapping a group opens its message screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.soldalix.groups.logic.SubscribeManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.GroupListLoader.GroupItem;
import cn.soldalix.groups.logic.transport.data.SubscribeResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.SubscriberMessage;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 我的关注：本地库里已订阅的群组（类型 8），打开时向服务器查询订阅（/rest/subscribe/query.json，
 * SubscribeManager 存入本地库后列表随之更新）。点一项看它的消息。
 */
public final class SubscriberListFragment extends BaseMemberListFragment {

    public static SubscriberListFragment newInstance(Bundle args) {
        SubscriberListFragment f = new SubscriberListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.subscriber_title);
    }

    @Override
    protected String[] getGroupTypes() {
        // The single type "8" restricts the listing to subscribed groups.
        return new String[] { "8" };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initHandler();
        // The query uses the logged-in user's id, and its reply is read in onMessageReceived as a
        // SubscribeResponse.
        new SubscribeManager(getActivity().getApplicationContext())
                .querySubscribe(UserInfo.getInstance().getUserId(), new ResponseCallback(this));
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // A reply can arrive after the fragment is detached. Stopping here keeps getActivity and
        // the error display from running without a host.
        if (!isAdded()) {
            return;
        }
        // Only header type 3584 is checked here; every other response is left to the superclass
        // call above.
        if (response.getHeader().getType() == 3584) {
            SubscribeResponse resp = (SubscribeResponse) response.getData();
            // A missing body or any code other than 1 counts as failure.
            if (resp == null || resp.getCode() != 1) {
                ViewUtil.showErrorMessage(this, getActivity(), response, 0);
            }
        }
    }

    @Override
    protected void onGroupClick(GroupItem item) {
        // The group id, number, type and name are passed on so the message screen can show that
        // group.
        startActivity(SubscriberMessage.createIntent(getActivity(), item.getGId(), item.getNumber(),
                item.getType(), item.getName()));
    }
}
