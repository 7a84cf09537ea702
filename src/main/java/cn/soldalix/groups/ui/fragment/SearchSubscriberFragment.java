/*
 * Searches subscribable groups by keyword, page by page, and lets the user subscribe to a result
 * or cancel a subscription. requestSubscribers numbers each query with requestSeq.
 * onMessageReceived applies a search reply only when its query matches the latest number, merges
 * the pages into subscribers, and drives the load-more footer and the empty view. Each row's add
 * button either sends a subscribe request at once or, for a group already subscribed, opens an
 * options dialog whose first choice sends the cancel request; a successful reply to either flips
 * the stored flag and redraws the list. Tapping a row opens the detail screen, and its OK result
 * is passed back as this fragment's result.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.SubscribeManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo2;
import cn.soldalix.groups.logic.transport.data.SubscribeResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.SubscriberDetail;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

public final class SearchSubscriberFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        MGSwipeRefreshListView.LoadListener, SearchBar.SearchListener, OptionsDialog.OnItemSelectedListener {


    /**
     * Created on the first search and reused for every later search.
     */
    private SubscribeManager requestSender;

    private SubscriberAdapter adapter;

    private EditText searchEdit;
    /**
     * Next page to request. A value of 1 restarts the search, and each successful page with
     * results sets it to that page plus one.
     */
    private int pageIndex = 1;
    private MGSwipeRefreshListView refreshList;
    /**
     * All rows loaded so far for the current keyword. It stays null until the first non-empty page
     * arrives.
     */
    private List<GroupInfo2> subscribers;
    /**
     * Number of the latest search. Replies whose query carries a different number are ignored.
     */
    private int requestSeq = 0;
    /**
     * Keyword of the latest search, used by load-more and by syncGroup to skip repeats.
     */
    private String keyword;
    private View emptyView;

    /**
     * Group whose add button was tapped last. Its subscribe flag is flipped when the subscribe or
     * cancel reply succeeds.
     */
    private GroupInfo2 selectedSubscriber;

    private OptionsDialog actionDialog;

    public static SearchSubscriberFragment newInstance(Bundle data) {
        SearchSubscriberFragment f = new SearchSubscriberFragment();
        f.setArguments(data);
        return f;
    }

    private SubscriberAdapter getAdapter() {
        if (adapter == null) {
            adapter = new SubscriberAdapter(getActivity(),this);
        }
        return adapter;
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.search_subscriber, container, false);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        // The check comes before super, so nothing at all is handled once the fragment is
        // detached.
        if (!isAdded()) {
            return;
        }
        super.onMessageReceived(response);
        ResponseHeader header = response.getHeader();
        switch (header.getType()) {
            // Reply to a subscribe or cancel request sent from onClick or onItemSelected.
            case 3585:
                dismissProgressDialog();
                SubscribeResponse subscribeResponse = (SubscribeResponse) response.getData();
                if (subscribeResponse == null || subscribeResponse.getCode() != 1) {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                } else {
                    if (selectedSubscriber != null && subscribers != null && !subscribers.isEmpty()) {
                        // A null flag counts as not subscribed, so it becomes 1. Only 1 becomes 0.
                        if (selectedSubscriber.getIsSubscribe() != null && 1 == selectedSubscriber.getIsSubscribe()) {
                            selectedSubscriber.setIsSubscribe(0);
                        } else {
                            selectedSubscriber.setIsSubscribe(1);
                        }
                        String id = selectedSubscriber.getGroupId();
                        for (GroupInfo2 groupInfo1 : subscribers) {
                            if (StringUtils.isEqual(groupInfo1.getGroupId(), id)) {
                                groupInfo1 = selectedSubscriber;
                                break;
                            }
                        }
                        // Rebinding makes bindView choose the tick or add icon again from the
                        // flipped flag.
                        SubscriberAdapter adapter = getAdapter();
                        adapter.setData(subscribers);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 3586:
                subscribeResponse = (SubscribeResponse) response.getData();
                // requestSubscribers passes the new requestSeq to queryByKeyword. The reply is
                // handled only when this query's type equals the current requestSeq, so a late
                // answer to an older search cannot overwrite newer results.
                SubscribeManager.SubscribeQuery query = (SubscribeManager.SubscribeQuery) header.getExtra();
                int i = query.getType();
                if (requestSeq == i) {
                    refreshList.showLoadMore();
                    if (subscribeResponse == null || subscribeResponse.getCode() != 1) {
                        ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    } else {
                        // The keyword is taken from the answered query, so load-more continues the
                        // search that produced these rows.
                        keyword = query.getKeyword();

                        int page = query.getPage();
                        // A first page replaces the earlier rows, and later pages are appended.
                        if (page == 1 && subscribers != null) {
                            subscribers.clear();
                        }

                        List<GroupInfo2> subs = subscribeResponse.getSubscribes();

                        // With no results, page 1 turns load-more off. A later page keeps it on
                        // but shows the end marker. The empty view is shown only when the list
                        // holds nothing.
                        if (subs == null || subs.isEmpty()) {
                            if (page == 1) {
                                refreshList.setLoadMoreEnabled(false);
                            } else {
                                refreshList.setLoadMoreEnabled(true);
                                refreshList.showLoadToEnd();
                            }
                            setEmptyVisible(subscribers == null || subscribers.isEmpty() ? View.VISIBLE : View.GONE);
                        } else {
                            if (subscribers == null) {
                                subscribers = new ArrayList<GroupInfo2>();
                            }
                            subscribers.addAll(subs);

                            // For example, a page-2 reply with rows sets pageIndex to 3 for the
                            // next load-more, while an empty reply leaves it unchanged.
                            pageIndex = page + 1;

                            refreshList.setLoadMoreEnabled(true);
                            // Load-more stays open without an end marker only when the reply has
                            // page data and at least 20 rows. A shorter page, for example 12 rows,
                            // also shows the end marker.
                            if (subscribeResponse.getPage() != null && subs.size() >= 20) {
                            } else {
                                refreshList.setLoadMoreEnabled(true);
                                refreshList.showLoadToEnd();
                            }

                            setEmptyVisible(View.GONE);
                        }

                        SubscriberAdapter adapter = getAdapter();
                        adapter.setData(subscribers);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initHandler();
        // The first query uses an empty keyword and page 1.
        requestSubscribers("", pageIndex);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);

        ViewUtil.setTitle(this, getString(R.string.search_subscriber_title));
        SearchBar bar = (SearchBar) view.findViewById(R.id.search_bar);
        bar.setSearchListener(this);

        // the search bar is moved into the list as its header
        View barLayout = view.findViewById(R.id.search_bar_layout);
        ViewGroup p = (ViewGroup) barLayout.getParent();
        p.removeView(barLayout);
        // AbsListView layout params replace those of the old parent, because the bar now lives
        // inside the list.
        barLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        refreshList = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        ListView list = refreshList.getRefreshableView();
        // The bar is added as a non-selectable header, which shifts item positions by one.
        // onItemClick subtracts the header count for that reason.
        list.addHeaderView(barLayout, null, false);

        // Pull-to-refresh stays off, and load-more stays off until a reply with results turns it
        // on.
        refreshList.setPullRefreshEnabled(false);
        refreshList.setLoadMoreEnabled(false);
        refreshList.setOnItemClickListener(this);
        refreshList.setLoadListener(this);

        searchEdit = (EditText) view.findViewById(R.id.text);
        searchEdit.setHint(R.string.search_subscriber_hint);
        refreshList.setAdapter(getAdapter());
        emptyView = view.findViewById(R.id.empty_view);
        // The empty view starts visible and is hidden once a page with rows arrives.
        setEmptyVisible(View.VISIBLE);

    }

    @Override
    public void onRefresh(MGSwipeRefreshListView list) {

    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView list) {
        // Continues the last keyword at the next page.
        requestSubscribers(keyword, pageIndex);
    }

    @Override
    public void onSearchCleared() {
        // Clearing the bar restarts from page 1 with an empty keyword.
        pageIndex = 1;
        requestSubscribers("", pageIndex);
    }


    @Override
    public void syncGroup(String keyword) {
        // A blank keyword always queries again; a non-blank one only when it differs from the
        // current keyword. For example, searching "abc" twice in a row sends one query.
        if (StringUtils.isBlank(keyword) || !keyword.equals(this.keyword)) {
            pageIndex = 1;
            this.keyword = keyword;
            requestSubscribers(keyword, pageIndex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode && data != null) {
            switch (requestCode) {
                // This code is used when onItemClick opens the detail screen. Only an OK result
                // with data is passed on, and everything else goes to the base class.
                case 28672:
                    finishWithResult(data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.add) {
            // bindView tags each add button with the group of its row.
            selectedSubscriber = (GroupInfo2) v.getTag();
            if (selectedSubscriber != null) {
                if (selectedSubscriber.getIsSubscribe() != null && 1 == selectedSubscriber.getIsSubscribe()) {
                    // A group already subscribed gets a choice instead of an immediate request. A
                    // dialog that is already showing is left alone.
                    if (actionDialog == null || !actionDialog.isShowing()) {
                        if (actionDialog == null) {
                            actionDialog = new OptionsDialog(getActivity());
                            actionDialog.setListener(this);
                        } else {
                            // A reused dialog is emptied first, so the two items are not added
                            // twice.
                            actionDialog.recycleItems();
                        }
                        actionDialog.addItem(0, getString(R.string.subscriber_cancel));
                        actionDialog.addItem(1, getString(R.string.cancel));
                        actionDialog.show();
                    }
                } else {
                    initHandler();
                    SubscribeManager gm = new SubscribeManager(getActivity().getApplicationContext());
                    // 添加
                    gm.addSubscribe(selectedSubscriber.getGroupId(), UserInfo.getInstance().getUserId(), "1",new ResponseCallback(this));
                    // The progress dialog is closed when the 3585 reply arrives.
                    showProgressDialog(getString(R.string.group_info_add), true);
                }

            }

        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        if (adapter instanceof ListView) {
            // Taps on the search bar header give a negative offset and are ignored.
            if (position - ((ListView) adapter).getHeaderViewsCount() < 0) {
                return;
            }
        }
        GroupInfo2 subscriber = (GroupInfo2) adapter.getItemAtPosition(position);
        if (subscriber != null) {
            Intent i = SubscriberDetail.createIntent(getActivity(),String.valueOf(subscriber.getId()), subscriber.getGroupId());
            SubscriberDetail.putText(i, subscriber.toJson());
            // Started for a result under 28672, which onActivityResult handles.
            startActivityForResult(i, 28672);
        }
    }

    @Override
    public void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
        if (actionDialog == dialog) {
            switch (item.getCode()) {
                // Only code 0 sends a request. Choosing the other item sends nothing.
                case 0:
                    if (selectedSubscriber != null) {
                        initHandler();
                        SubscribeManager gm = new SubscribeManager(getActivity().getApplicationContext());

                        // 取消
                        gm.addSubscribe(selectedSubscriber.getGroupId(), UserInfo.getInstance().getUserId(), "d",new ResponseCallback(this));
                        // This is the same call as subscribing, with "d" in place of "1", and its
                        // reply is also handled under 3585.
                        showProgressDialog(getString(R.string.group_info_exiting), true);
                    }
                    break;
            }

        }
    }

    /**
     * Guards against calls made before onViewCreated has found the empty view.
     */
    private void setEmptyVisible(int vis) {
        if (emptyView != null) {
            emptyView.setVisibility(vis);
        }
    }


    private void requestSubscribers(String keyword, int pageIndex) {
        if (requestSender == null) {
            requestSender = new SubscribeManager(getActivity());
        }
        // The pre-increment numbers the first query 1, and each new query supersedes all earlier
        // ones.
        int requestId = ++requestSeq;
        requestSender.queryByKeyword(keyword, pageIndex, requestId,new ResponseCallback(this));
        // The keyword is also stored at send time, so syncGroup skips a repeat even before the
        // reply arrives.
        this.keyword = keyword;
    }

    /**
     * List adapter for the search results. Each row's add button is wired to the fragment's click
     * listener.
     */
    public static final class SubscriberAdapter extends BaseListAdapter {

        private View.OnClickListener clickListener;

        public SubscriberAdapter(Context context,View.OnClickListener clickListener) {
            super(context);
            this.clickListener = clickListener;
        }

        @Override
        public cn.rallatra.android.framework.ui.adapter.holder.ViewHolder createHolder() {
            return new ViewHolder();
        }

        @Override
        public void bindView(cn.rallatra.android.framework.ui.adapter.holder.ViewHolder holder, Object object, int position) {
            ViewHolder vh = (ViewHolder) holder;
            GroupInfo2 subscriber = (GroupInfo2) object;
            ImageDisplay.showSubscriberAvatar(vh.iconView, subscriber.getLogo());
            vh.titleView.setText(StringUtils.nullToEmpty(subscriber.getName()));
            vh.contentView.setText(StringUtils.nullToEmpty(subscriber.getDescription()));
            vh.addButton.setTag(subscriber);
            // A missing flag is drawn the same as an unsubscribed group.
            if(subscriber.getIsSubscribe()!=null){
                if(1 == subscriber.getIsSubscribe()){
                    vh.addButton.setImageResource(R.drawable.ic_yes);
                }else{
                    vh.addButton.setImageResource(R.drawable.ic_subscriber_add);
                }
            }else{
                vh.addButton.setImageResource(R.drawable.ic_subscriber_add);
            }
        }

        @Override
        public View createItemView(cn.rallatra.android.framework.ui.adapter.holder.ViewHolder holder, ViewGroup parent) {
            ViewHolder vh = (ViewHolder) holder;
            View view = getInflater().inflate(R.layout.subscriber_list_item, parent, false);
            vh.bindViews(view);
            // The listener is attached once, when the row view is created. bindView only changes
            // the tag, so recycled rows keep working.
            if(clickListener!=null) {
                vh.addButton.setOnClickListener(clickListener);
            }
            return view;
        }

        public static final class ViewHolder implements cn.rallatra.android.framework.ui.adapter.holder.ViewHolder {
            public void bindViews(View view) {
                iconView = (ImageView) view.findViewById(R.id.icon);
                titleView = (TextView) view.findViewById(R.id.title);
                contentView = (TextView) view.findViewById(R.id.content);
                addButton = (ImageView) view.findViewById(R.id.add);
            }

            private ImageView iconView;
            private TextView titleView;
            private TextView contentView;
            private ImageView addButton;

        }
    }

}
