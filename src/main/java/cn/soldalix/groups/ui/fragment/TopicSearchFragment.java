/*
 * Adds a topic list and an app-entry panel to the message search screen, shown while no search is
 * active. onViewCreated wires the topic list and moves the apps panel into its header.
 * onActivityCreated then fills both: topics from a cached first page, and entries from the group
 * type and the group's stored apps. Topic pages are requested through loadTopics, which bumps
 * requestSequence, and handleResponse drops any reply whose sequence no longer matches, so only
 * the latest request updates the shared topics list. Once the base class sets up its message
 * adapter the topic list gives way to the message frame, and clearing the search text brings it
 * back.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.TagLogic;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.model.AppEntry;
import cn.soldalix.groups.logic.provider.DataHelper.GroupApp;
import cn.soldalix.groups.logic.provider.DataHelper.GroupStudent;
import cn.soldalix.groups.logic.transport.data.TaggingResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.GroupImages;
import cn.soldalix.groups.ui.GroupTimeTable;
import cn.soldalix.groups.ui.NotifyList;
import cn.soldalix.groups.ui.PersonSpace;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.SelectColumn;
import cn.soldalix.groups.ui.adapter.ListAdapter;
import cn.soldalix.groups.ui.view.AppsEntryPanel;
import cn.soldalix.groups.ui.view.AppsEntryViewPager;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.TopicUtils;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

public final class TopicSearchFragment extends SearchMessageFragment implements TextWatcher,
        View.OnClickListener,
        AppsEntryViewPager.ItemClickListener {

    private MGSwipeRefreshListView listView;
    private ListAdapter<TaggingResponse.TaggingItem> adapter;
    /**
     * Backing list of the topic adapter, shared with handleResponse; it stays null until a cached
     * or fetched page has items.
     */
    private ArrayList<TaggingResponse.TaggingItem> topics;

    private TagLogic topicLoader;
    /**
     * Next page for load more, set to the last non-empty page plus one. It stays 0 until such a
     * page arrives.
     */
    private int pageIndex;

    private AppsEntryPanel appsPanel;
    /**
     * Handle of the latest topic query, replaced on every loadTopics call.
     */
    private RequestHandle pendingTask;
    private FrameLayout messageListFrame;

    public static TopicSearchFragment newInstance(Bundle args) {
        TopicSearchFragment f = new TopicSearchFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.search_in_group, container, false);
    }

    private String hideFooterView() {
        // Cache table for the first topic page, one per group and user: group number g1 and user
        // u9 give topic_cache_g1_u9. The same name is read in onActivityCreated and written after
        // page 1 loads.
        return String.format("topic_cache_%1$s_%2$s", groupNumber, UserInfo.getInstance().getUserId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When finished is set, onViewCreated also returned early and no views here exist, so
        // nothing is built.
        if (finished) {
            return;
        }

        initHandler();
        ViewGroup.LayoutParams layoutParams;
        // Pull to refresh and load more stay off until a reply arrives, and handleResponse turns
        // load more back on.
        listView.setPullRefreshEnabled(false);
        listView.setLoadMoreEnabled(false);
        listView.setRefreshing(true);
        adapter = new ListAdapter<>(getActivity(), R.layout.pref_item);
        // The cached first page is shown at once. With no cache, or an empty one, topics stays
        // null and the adapter starts with null.
        TaggingResponse cachedResponse = Utility.readCacheJson(getActivity(), UserInfo.getInstance().getUserId(), hideFooterView(), TaggingResponse.class);
        if (cachedResponse != null) {
            List<TaggingResponse.TaggingItem> cacheItems = cachedResponse.getTaggings();
            if (cacheItems != null && !cacheItems.isEmpty()) {
                topics = new ArrayList<>();
                topics.addAll(cacheItems);
            }
        }
        adapter.setItems(topics);
        adapter.setAdapterListener(new TopicTitleFormatter());
        listView.setAdapter(adapter);

        ArrayList<GroupApp> appList = GroupManager.queryGroupApps(getActivity(), groupNumber, null, UserInfo.getInstance().getUserId());
        setGroupApps(appList);
        ArrayList<Object> appsOjects = new ArrayList<>();
        // Built-in entries exist only for group types 1, 2, 12, 13 and 14. Type "2" gets schedule,
        // my, notices, images and files (5 entries), while type "13" gets only my and notices.
        boolean shouldAddToMyFilter = ("1".equals(groupType) || "2".equals(groupType)
                || "12".equals(groupType) || "13".equals(groupType) || "14".equals(groupType));
        if (shouldAddToMyFilter) {
            if ("2".equals(groupType)) {
                appsOjects.add(AppEntry.create("__class_schedule", getString(R.string.main_right_menu_class_schedule),
                        R.drawable.ic_class_schedule_in_panel));
            }
            appsOjects.add(AppEntry.create("__my", getString(R.string.main_right_menu_filter_my),
                        R.drawable.ic_my_in_panel));
            appsOjects.add(AppEntry.create("__notification", getString(R.string.notify_list_title),
                        R.drawable.ic_notification_in_panel));
            // Images and files are left out for types 12, 13 and 14, so type "1" gets my, notices,
            // images and files, four entries.
            if (!"12".equals(groupType) && !"13".equals(groupType) && !"14".equals(groupType)) {
                appsOjects.add(AppEntry.create("__images", getString(R.string.main_right_menu_filter_image),
                        R.drawable.ic_images_in_panel));
                appsOjects.add(AppEntry.create("__files", getString(R.string.main_right_menu_filter_file),
                        R.drawable.ic_files_in_panel));
            }
        }
        // Stored group apps are placed after the built-in entries.
        if (appList != null && !appList.isEmpty()) {
            appsOjects.addAll(appList);
            appList.clear();
            // At most one app of type 1019 is removed. The break ends the for-each right after the
            // removal, before its iterator moves on over the changed list.
            for (Object o : appsOjects) {
                if ("1019".equals(((GroupApp) o).getType())) {
                    appsOjects.remove(o);
                    break;
                }
            }
        }
        // No entries hide the panel, and one to four entries shrink the pager to 120dp. For
        // example, type "13" with no stored apps gives two entries and the short pager. More than
        // four entries keep the layout height.
        if (appsOjects.isEmpty()) {
            appsPanel.setVisibility(View.GONE);
        } else if (appsOjects.size() <= 4) {
            layoutParams = appsPanel.getPager().getLayoutParams();
            layoutParams.height = KeyboardUtils.dipToPx(getActivity(), 120f);
            appsPanel.getPager().setLayoutParams(layoutParams);
        }
        appsPanel.getPager().setCurrentItem(0);
        appsPanel.getPager().populatePages(appsOjects, R.layout.group_compound_info_apps_grid_view, false);
        appsPanel.updatePages(appsOjects, 8);
    }

    @Override
    protected SearchMessageFragment.SearchOptions ensureAdapter() {
        // The argument keys are assigned crosswise: group_id to the school id, group_number to the
        // group id, group_name to the target id and group_type to the owner id, with mode 0.
        // Without arguments the options come back unset.
        SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions();

        Bundle bundle = getArguments();
        if (bundle != null) {
            options.setSchoolId(bundle.getString("group_id"));
            options.setGroupId(bundle.getString("group_number"));
            options.setTargetId(bundle.getString("group_name"));
            options.setOwnerId(bundle.getString("group_type"));
            options.setMode(0);
        }

        return options;
    }

    /**
     * Left empty, so starting does not load anything. Topics load only through onRefresh and
     * onLoadMore.
     */
    @Override
    protected void startLoading() {
    }

    @Override
    protected boolean setupAdapter() {
        // When the base reports its message adapter ready, the topic list is hidden and the
        // message frame shown; afterTextChanged reverses this when the text is cleared.
        boolean messageAdapter = super.setupAdapter();
        if (messageAdapter) {
            listView.setVisibility(View.GONE);
            messageListFrame.setVisibility(View.VISIBLE);
        }
        return messageAdapter;
    }

    /**
     * Left empty; the topic cache is read in onActivityCreated instead.
     */
    @Override
    protected void loadCachedItems() {
    }

    private void loadTopics(int pageIndex) {
        // Created on first use with the application context.
        if (topicLoader == null) {
            topicLoader = new TagLogic(getActivity().getApplicationContext());
        }
        if (searchRequest != null) {
            RequestHandle handle = searchRequest;
        }
        // Incrementing requestSequence before sending makes every earlier outstanding reply stale.
        // If a refresh goes out as sequence 5 while 4 is pending, handleResponse discards the
        // reply for 4. The query echoes the sequence as its type and the page as its count.
        pendingTask = topicLoader.queryTags(null, groupNumber, ++requestSequence, pageIndex, new ResponseCallback(this));
    }

    /**
     * Writes a topic reply to the JSON cache off the main thread. The arguments are positional and
     * must come as context, response, table name, user id, the order used in handleResponse.
     */
    private final class CacheWriteTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... objects) {
            Context context = (Context) objects[0];
            TaggingResponse response = (TaggingResponse) objects[1];
            String table = (String) objects[2];
            String userId = (String) objects[3];
            Utility.saveJsonCache(context, userId, table, response);
            return null;
        }
    }

    @Override
    protected void handleResponse(TransportResponse response) {
        super.handleResponse(response);
        if (!isAdded()) {
            return;
        }

        ResponseHeader header = response.getHeader();
        int requestId = header.getType();
        switch (requestId) {
            case 0x600:
                TagLogic.TagQuery query = (TagLogic.TagQuery) header.getExtra();
                // A reply whose sequence differs from requestSequence belongs to a superseded
                // request and is dropped before the list is touched.
                if (query.getType() != requestSequence) {
                    return;
                }

                listView.showLoadMore();
                TaggingResponse r = (TaggingResponse) response.getData();
                if (r != null && r.getCode() == 1) {
                    List<TaggingResponse.TaggingItem> items = r.getTaggings();
                    int target = query.getCount();
                    // Page 1 replaces the list and is the only page written to the cache, so the
                    // cache holds just the first page.
                    if (target == 1) {
                        if (topics != null) {
                            topics.clear();
                        }
                        AsyncTaskCompat.executeParallel(new CacheWriteTask(), getActivity().getApplicationContext(), r, hideFooterView(), UserInfo.getInstance().getUserId());
                    }
                    if (items != null && !items.isEmpty()) {
                        if (topics == null) {
                            topics = new ArrayList<>();
                        }
                        topics.addAll(items);
                        // After a non-empty page n, load more asks for page n+1; for example, page
                        // 2 sets pageIndex to 3.
                        pageIndex = target + 1;
                        listView.setLoadMoreEnabled(true);
                    } else {
                        // An empty first page leaves load more off, and an empty later page shows
                        // the end-of-list state.
                        if (target == 1) {
                            listView.setLoadMoreEnabled(false);
                        } else {
                            listView.setLoadMoreEnabled(true);
                            listView.showLoadToEnd();
                        }
                    }
                    adapter.setItems(topics);
                    adapter.notifyDataSetChanged();
                    // This check sets the final state whatever the branch above chose. A page of
                    // 20 or more items keeps load more on and a shorter page turns it off; for
                    // example, page 2 with 12 items is enabled above and disabled here.
                    if (items != null && items.size() >= 20) {
                        listView.setLoadMoreEnabled(true);
                    } else {
                        listView.setLoadMoreEnabled(false);
                    }
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }

                break;
        }
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView view) {
        // Only the topic list is handled here, and a refresh restarts from page 1; refreshes of
        // other lists go to the base search.
        if (view == listView) {
            loadTopics(1);
        } else {
            super.onRefresh(view);
        }
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView view) {
        if (view == listView) {
            // Requests the page recorded by the last non-empty reply.
            loadTopics(pageIndex);
        } else {
            super.onLoadMore(view);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The spacers and apps panel were added as headers with null data and are not selectable,
        // so a header position yields null and is skipped. A topic with a non-blank title opens a
        // message search in mode 1 with the topic as keyword.
        if (listView != null && parent == listView.getRefreshableView()) {
            TaggingResponse.TaggingItem item = (TaggingResponse.TaggingItem) parent.getItemAtPosition(position);
            if (item != null) {
                String tag = item.getTopic();
                if (!StringUtils.isBlank(tag)) {
                    SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                    options.setMode(1);
                    options.setKeyword(tag);
                    startActivity(SearchMessage.newIntent(getActivity(), options));
                }
            }
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (finished) {
            return;
        }

        listView = (MGSwipeRefreshListView) view.findViewById(R.id.topic_list);
        listView.setOnItemClickListener(this);
        listView.setLoadListener(this);
        ViewUtil.hideKeyboardOnPull(listView, updateTitleBar());
        View headerFooterView = new View(getActivity());
        headerFooterView.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.page_padding_top));
        // A spacer of page_padding_top height sits above the apps panel.
        listView.getRefreshableView().addHeaderView(headerFooterView, null, false);
        appsPanel = (AppsEntryPanel) view.findViewById(R.id.apps_panel);
        AppsEntryViewPager pager = appsPanel.getPager();
        pager.setClickListener(this);
        pager.setItemInfo(new AppEntry.AppEntryLabelProvider());
        View appsPanelWrapper = view.findViewById(R.id.apps_panel_wrapper);
        ((ViewGroup) appsPanelWrapper.getParent()).removeView(appsPanelWrapper);
        appsPanelWrapper.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        listView.getRefreshableView().addHeaderView(appsPanelWrapper, null, false);
        // A spacer of pref_item_margin_v height separates the panel from the topics.
        headerFooterView = new View(getActivity());
        headerFooterView.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v));
        listView.getRefreshableView().addHeaderView(headerFooterView, null, false);
        updateTitleBar().addTextChangedListener(this);
        messageListFrame = (FrameLayout) view.findViewById(R.id.message_list_frame);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pendingTask != null) {
            RequestHandle handle = pendingTask;
        }
        // The topic list is emptied together with the view.
        if (topics != null) {
            topics.clear();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only an emptied field acts. The base reloads messages, the topic list replaces the
        // message frame, search results are cleared and a visible footer progress bar is hidden.
        if (s.length() <= 0) {
            loadOlderMessages();
            messageListFrame.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            clearSearchResults();
            ProgressBar view = showFooterView();
            if (view != null && view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemSelected(Object item) {
        // Nothing happens until groupNumber is known. Built-in entries are told apart by their app
        // id, and stored apps by their type.
        if (item != null && groupNumber != null) {
            if (item instanceof AppEntry) {
                String name = ((AppEntry) item).getAppId();
                if ("__class_schedule".equals(name)) {
                    startActivity(GroupTimeTable.createIntent(getActivity(), groupId, groupNumber, groupName, false));
                } else if ("__my".equals(name)) {
                    // The current user's latest student record in this group; without one, the
                    // person space is not opened.
                    GroupStudent student = GroupStudent.queryLatest(getActivity(),
                            groupNumber, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
                    if (student != null) {
                        startActivity(PersonSpace.newIntent(getActivity(), student.getUserId(), groupNumber, groupId, groupName,
                                student.getName(), student.getAvatar(), groupType));
                    }
                } else if ("__notification".equals(name)) {
                    startActivity(NotifyList.createIntent(getActivity(), groupId, groupNumber, groupName, groupType));
                } else if ("__images".equals(name)) {
                    startActivity(GroupImages.createIntent(getActivity(), groupId, groupNumber, groupName, groupType));
                } else if ("__files".equals(name)) {
                    SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                    options.setMode(6);
                    startActivity(SearchMessage.newIntent(getActivity(), options));
                }
            } else {
                GroupApp app = (GroupApp) item;
                if ("1011".equals(app.getType())) {
                    // 通栏
                    startActivity(SelectColumn.newIntent(getActivity(), groupId, groupNumber,
                            groupType, groupName));
                } else {
                    // Any other app type opens a message search in mode 2, filtered by that type.
                    SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                    options.setMode(2);
                    options.setType(app.getType());
                    startActivity(SearchMessage.newIntent(getActivity(), options));
                }
            }
        }
    }

    private final class TopicTitleFormatter implements ListAdapter.AdapterListener {
        @Override
        public CharSequence formatItem(Object item) {
            // A null topic becomes an empty string before formatting. The title then goes through
            // formatTopic with false and MentionUtils.toDisplayText.
            TaggingResponse.TaggingItem tagItem = (TaggingResponse.TaggingItem) item;
            String title = tagItem.getTopic();
            if (title == null) {
                title = "";
            }
            title = TopicUtils.formatTopic(title, false);
            getActivity();
            return MentionUtils.toDisplayText(title);
        }
    }
}
