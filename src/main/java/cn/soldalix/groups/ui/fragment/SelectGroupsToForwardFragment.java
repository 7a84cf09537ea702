/*
 * Forwards one message from one group to other groups of the current user. GroupListLoader loads
 * the local groups; onLoadFinished drops the source group and fills a multiple-choice list. The OK
 * button collects the checked group numbers and calls MessageManager.forwardMessage, then shows a
 * progress dialog. onMessageReceived handles only responses whose header type is 1036: code 1
 * shows a success toast and closes the screen, and anything else shows the error.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 把一条消息转发到我的其他群：列出本地的群（多选），确定后经 /rest/message/forward.json 转发。
 */
public final class SelectGroupsToForwardFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object> {

    private String msgId;
    private String groupNumber;

    private ListView listView;
    private SelectListAdapter<GroupListLoader.GroupItem> adapter;

    public static SelectGroupsToForwardFragment newInstance(Bundle args) {
        SelectGroupsToForwardFragment f = new SelectGroupsToForwardFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            msgId = args.getString("msg_id");
            groupNumber = args.getString("group_number");
        }
        // Both the message id and its source group are required, because forwarding sends both and
        // the source group is filtered out of the list.
        if (StringUtils.isBlank(msgId) || StringUtils.isBlank(groupNumber)) {
            popOrFinish();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.showRightTextButton(view, R.string.ok, this);
        ViewUtil.setTitle(this, R.string.card_message_list_forward);
        listView = (ListView) view.findViewById(R.id.list);
        // Multiple choice mode is what lets forward() read several checked rows through
        // getCheckedItems.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new SelectListAdapter<GroupListLoader.GroupItem>(getActivity()) {
            @Override
            String getName(GroupListLoader.GroupItem item) {
                return item.getName();
            }
        };
        listView.setAdapter(adapter);
        ViewUtil.bindEmptyView(listView, view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!StringUtils.isBlank(msgId)) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            popOrFinish();
        } else if (id == R.id.title_right_btn) {
            forward();
        }
    }

    private void forward() {
        ArrayList<String> numbers = new ArrayList<String>();
        for (GroupListLoader.GroupItem item : adapter.getCheckedItems(listView)) {
            numbers.add(item.getNumber());
        }
        // With no group checked, nothing is sent and the screen stays open.
        if (numbers.isEmpty()) {
            return;
        }
        initHandler();
        boolean sent = MessageManager.getInstance(getActivity().getApplicationContext()).forwardMessage(msgId,
                groupNumber, UserInfo.getInstance().getUserId(), numbers.toArray(new String[numbers.size()]),
                new ResponseCallback(this));
        // forwardMessage returns false when the request was not sent. A toast is shown and no
        // progress dialog is left open.
        if (sent) {
            showProgressDialog(getString(R.string.submitting_data), false);
        } else {
            showShortToast(R.string.send_failed);
        }
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        // Other response types, and responses that arrive after the fragment is detached, are
        // ignored and the progress dialog is left as it is.
        if (!isAdded() || response.getHeader().getType() != 1036) {
            return;
        }
        dismissProgressDialog();
        MessageResp resp = (MessageResp) response.getData();
        // Only code 1 counts as success. A null body or any other code goes to the error display.
        if (resp != null && resp.getCode() == 1) {
            showShortToast(R.string.forward_success);
            finishWithResult(null);
        } else {
            ViewUtil.showErrorMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Loads the groups of the current user. The null third argument is passed as given.
        return new GroupListLoader(getActivity(), UserInfo.getInstance().getUserId(), null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader<Object> loader, Object data) {
        ArrayList<GroupListLoader.GroupItem> groups = new ArrayList<GroupListLoader.GroupItem>();
        if (data != null) {
            for (GroupListLoader.GroupItem item : (ArrayList<GroupListLoader.GroupItem>) data) {
                // 不转发回原来的群
                if (item != null && !StringUtils.equalsNullSafe(item.getNumber(), groupNumber)) {
                    groups.add(item);
                }
            }
        }
        // Checked states are kept by position, so they are cleared before the new list could put
        // them on different groups.
        listView.clearChoices();
        adapter.setItems(groups);
        // The adapter is told to redraw only after the new list is in place.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }
}
