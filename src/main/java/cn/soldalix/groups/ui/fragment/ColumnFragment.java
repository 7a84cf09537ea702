/*
 * Shows the column categories of one group in a plain list, first from a per-user cache and then
 * from a network query sent in onActivityCreated. The reply comes through onMessageReceived, which
 * hands successful data to showCategories, the same method used for the cached copy. When the
 * select argument is set, a tap returns the category to the caller; otherwise it opens a message
 * search filtered to that category. The pending request handle is kept so the query can be
 * cancelled when the view is destroyed.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CategoryRequests;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.adapter.ListAdapter;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

public final class ColumnFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private ListView listView;

    private ListAdapter<CategoryResponse.CategoryInfo> adapter;
    private String groupType;
    private String groupId;
    private String groupNumber;
    private String groupName;
    /**
     * Read from the select argument, and false unless the caller sets it.
     */
    private boolean selectMode;

    /**
     * Handle of the pending category query, or null when no query is outstanding.
     */
    private RequestHandle request;

    public static ColumnFragment newInstance(Bundle data) {
        ColumnFragment f = new ColumnFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Without arguments, all group fields stay null and select mode stays off.
        if (data != null) {
            groupType = data.getString("group_type");
            groupId = data.getString("group_id");
            groupNumber = data.getString("group_number");
            groupName = data.getString("group_name");
            selectMode = data.getBoolean("select", false);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (request != null) {
            // The field is cleared first, so a later call finds nothing left to cancel.
            RequestHandle pending = request;
            request = null;
            pending.cancel();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.list);

        // 图标
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, R.string.main_right_menu_school_column);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // Replies can arrive after the fragment is detached. They are dropped then, because the
        // code below needs the hosting activity.
        if (!isAdded()) {
            return;
        }
        ResponseHeader header = response.getHeader();
        switch (header.getType()) {
            case 1285:
                CategoryResponse categoryResponse = (CategoryResponse) response.getData();
                // Only a code of 1 counts as success. A null body or any other code shows an error
                // instead.
                if (categoryResponse != null && categoryResponse.getCode() == 1) {
                    showCategories(categoryResponse);
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                break;
        }
    }

    private void showCategories(CategoryResponse categoryResponse) {
        // This can run twice, once for the cache and once for the network reply. The first call
        // builds and attaches the adapter, and later calls replace its items and notify the list.
        if(adapter == null) {
            adapter = new ListAdapter<CategoryResponse.CategoryInfo>(getActivity(), R.layout.pref_item_a,false);
            adapter.setAdapterListener(new NameFormatter());
            adapter.setItems(categoryResponse.getCategorys());
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(categoryResponse.getCategorys());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // show cached categories first, then request newer ones since their timestamp
        String key = CategoryRequests.buildColumnCategoryKey(UserInfo.getInstance().getUserId(), groupNumber);
        CategoryResponse categoryResponse = Utility.readCacheJson(getActivity(), UserInfo.getInstance().getUserId(), key, CategoryResponse.class);
        // Stays 0 when there is no cache or the cached copy has no timestamp, so the query then
        // starts from 0.
        long ts = 0;
        if (categoryResponse != null) {
            if(categoryResponse.getTs() != null) {
                ts = categoryResponse.getTs();
            }
            showCategories(categoryResponse);
        }

        initHandler();
        CategoryRequests requests = new CategoryRequests(getActivity().getApplicationContext());
        // The handle is kept so onDestroyView can cancel the query.
        request = requests.queryPortalSecondCategories(UserInfo.getInstance().getUserId(), ts, groupNumber, new ResponseCallback(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryResponse.CategoryInfo categoryInfo = (CategoryResponse.CategoryInfo) parent.getItemAtPosition(position);
        // Rows with no category or no id are ignored.
        if(categoryInfo != null) {
            Long id1 = categoryInfo.getId();
            if (id1 != null) {
                if(selectMode) {
                    // Select mode hands back the id as a string under "selected_id_out" and the
                    // name under "text".
                    Intent i = new Intent();
                    i.putExtra("selected_id_out", String.valueOf(id1));
                    i.putExtra("text", categoryInfo.getName());
                    finishWithResult(i);
                } else {
                    // Otherwise a search screen opens with the group fields plus the category name
                    // and id, in mode 5 with type "1011".
                    SearchMessageFragment.SearchOptions searchOptions = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName, categoryInfo.getName(), String.valueOf(id1));
                    searchOptions.setMode(5);
                    searchOptions.setType("1011");
                    Intent intent = SearchMessage.newIntent(getActivity(), searchOptions);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Supplies each row's text, showing a null name as an empty string.
     */
    final class NameFormatter implements ListAdapter.AdapterListener {

        @Override
        public CharSequence formatItem(Object o) {
            CategoryResponse.CategoryInfo category = (CategoryResponse.CategoryInfo) o;
            return StringUtils.nullToEmpty(category.getName());
        }
    }
}
