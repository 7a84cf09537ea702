/*
 * Shows a paged list of topics for one group and opens a message search for a topic when it is
 * tapped. Pull-to-refresh loads page 1 and load-more loads pageIndex, both through loadPage, which
 * sends a TagLogic query. Each query carries the current requestCount, and onMessageReceived drops
 * any type 1536 reply whose query carries a different number. Successful pages are added to items,
 * and the adapter is created on the first reply.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.TagLogic;
import cn.soldalix.groups.logic.transport.data.TaggingResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.ListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.TopicUtils;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

public final class TopicListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        ListAdapter.AdapterListener, MGSwipeRefreshListView.LoadListener {
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;

    private ArrayList<TaggingResponse.TaggingItem> items;
    private ListAdapter<TaggingResponse.TaggingItem> adapter;

    private MGSwipeRefreshListView listView;
    private View emptyView;

    /**
     * Generation counter; only replies tagged with its current value are applied.
     */
    private int requestCount;

    private TagLogic topicRequest;
    private RequestHandle loadingTask;
    /**
     * Next page to request on load-more; it is one more than the last page that came back
     * non-empty.
     */
    private int pageIndex;

    /**
     * @param args Arguments
     * @return A instance of TopicListFragment
     */
    public static TopicListFragment newInstance(Bundle args) {
        TopicListFragment fragment = new TopicListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_pull_list_view, container, false);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (isAdded()) {
            ResponseHeader header = response.getHeader();
            int type = header.getType();
            switch (type) {

                case 1536:

                    TagLogic.TagQuery info = (TagLogic.TagQuery) header.getExtra();
                    // The query's type field carries the requestCount it was sent with. A reply
                    // for an older request, for example after a refresh or after the view was
                    // destroyed, is ignored.
                    if (info.getType() != requestCount) {
                        break;
                    }
                    listView.showLoadMore();
                    TaggingResponse resp = (TaggingResponse) response.getData();
                    if (resp != null && resp.getCode() == 1) {
                        List<TaggingResponse.TaggingItem> list = resp.getTaggings();
                        int currentPage = info.getCount();
                        // Page 1 replaces the list instead of adding to it, which is how a refresh
                        // discards older rows.
                        if (currentPage == 1 && items != null) {
                            items.clear();
                        }
                        if (list != null && !list.isEmpty()) {
                            if (items == null) {
                                items = new ArrayList<>();
                            }
                            items.addAll(list);
                            // After page 2 returns rows, pageIndex becomes 3, so the next
                            // load-more asks for page 3.
                            pageIndex = ++currentPage;
                            listView.setLoadMoreEnabled(true);
                        } else {
                            // An empty first page means there are no topics. The empty view is
                            // looked up and labelled once, and load-more is turned off.
                            if (currentPage == 1) {
                                if (emptyView == null) {
                                    View view = getView().findViewById(R.id.empty_view);
                                    listView.setEmptyView(view);
                                    emptyView = view;
                                    TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
                                    emptyText.setText(R.string.topic_list_empty_text);
                                }
                                listView.setLoadMoreEnabled(false);
                            } else {
                                // An empty later page marks the end of the list while leaving
                                // load-more enabled.
                                listView.setLoadMoreEnabled(true);
                                listView.showLoadToEnd();
                            }
                        }

                        // The adapter is created on the first successful reply; onDestroyView sets
                        // it to null, so a recreated view gets a new one.
                        if (adapter == null) {
                            adapter = new ListAdapter<>(getActivity(), R.layout.pref_item_a);
                            adapter.setAdapterListener(this);
                            adapter.setItems(items);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.setItems(items);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    // Reached only when the reply is missing or its code is not 1.
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("group_id");
            groupNumber = args.getString("group_number");
            groupName = args.getString("group_name");
            groupType = args.getString("group_type");
            if (groupName != null) {
                ViewUtil.setTitle(this, groupName);
            }
        }

        // Load-more stays off until a page comes back with rows. Pull-to-refresh and the initial
        // refreshing state are used only when a group number was supplied.
        listView.setLoadMoreEnabled(false);
        if (groupNumber != null) {
            listView.setPullRefreshEnabled(true);
            initHandler();
            listView.setRefreshing(true);
        } else {
            listView.setPullRefreshEnabled(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);

        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        listView.setLoadListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadingTask != null) {
            RequestHandle previousTask = loadingTask;
        }
        // Replies to requests sent for the destroyed view are stale.
        requestCount = requestCount + 1;
        if (items != null) {
            items.clear();
        }
        adapter = null;
        emptyView = null;
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView pullRefreshListView) {
        loadPage(pageIndex);
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView pullRefreshListView) {
        loadPage(1);
    }

    private void loadPage(int page) {
        if (topicRequest == null) {
            topicRequest = new TagLogic(getActivity().getApplicationContext());
        }
        if (loadingTask != null) {
            RequestHandle previousTask = loadingTask;
        }
        // The counter goes up before sending, so this request becomes the only one whose reply
        // will be applied.
        requestCount = requestCount + 1;
        loadingTask = topicRequest.queryTags(null, groupNumber, requestCount, page, new ResponseCallback(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item != null) {
            String topic = ((TaggingResponse.TaggingItem)item).getTopic();
            if (!StringUtils.isBlank(topic)) {
                // Starts a search in mode 1 for the tapped topic, scoped to this group. Blank
                // topics are ignored.
                SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                options.setMode(1);
                options.setKeyword(topic);
                startActivity(SearchMessage.newIntent(getActivity(), options));
            }
        }
    }

    @Override
    public CharSequence formatItem(Object object) {
        String topic = ((TaggingResponse.TaggingItem) object).getTopic();
        // A null topic is formatted as an empty string.
        return TopicUtils.formatTopic(topic == null ? "" : topic, false);
    }
}
