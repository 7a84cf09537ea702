/*
 * Lets the user pick a topic tag, either by typing free text and confirming or by tapping a
 * suggestion from a paged list. Queries go through TagLogic.queryTags with a ResponseCallback on
 * this fragment, and replies come back in onMessageReceived, which fills items for the adapter.
 * requestPage rises with each query sent and on each refresh, and only replies tagged with its
 * current value change the list, so older replies are not shown. Text edits reach refresh or
 * search through TopicTextWatcher, and the chosen text is returned under "text".
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.TagLogic;
import cn.soldalix.groups.logic.transport.data.TaggingResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.adapter.ListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.TopicUtils;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

public final class TopicSelectFragment extends BaseFragment implements
        View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ListAdapter.AdapterListener, MGSwipeRefreshListView.LoadListener {

    /**
     * Created on the first loadTopics call that gets past the keyword check, from the application
     * context.
     */
    private TagLogic topicService;
    private ListAdapter<TaggingResponse.TaggingItem> adapter;
    private MGSwipeRefreshListView listView;
    private EditText inputEdit;
    /**
     * Rows of the current listing: cleared when a first-page reply (count 1) is accepted and
     * appended to by later pages.
     */
    private ArrayList<TaggingResponse.TaggingItem> items;
    // 当前可用的页数
    private int pageIndex = 0;

    // 用于标识最新请求的序号
    private int requestPage;

    /**
     * Set from the keyword of the last accepted reply's query; onLoadMore passes it back as the
     * cursor.
     */
    private String nextCursor;

    /**
     * Set only from a successful reply whose query has a null keyword and a count of 1. refresh
     * shows this list.
     */
    private List<TaggingResponse.TaggingItem> topicList;

    /**
     * Taken from the "group_number" argument in onActivityCreated; while it is null, loadTopics
     * sends nothing.
     */
    private String keyword;

    private RequestHandle pendingRequest;

    private boolean loading;

    public static TopicSelectFragment newInstance(String groupId, String groupNumber) {
        Bundle args = new Bundle(2);
        args.putString("group_id", groupId);
        args.putString("group_number", groupNumber);
        TopicSelectFragment instance = new TopicSelectFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Sends one tag query and tags it with the raised requestPage so its reply can be matched as
     * the latest. The count also works as a page number: 1 marks a first page, onLoadMore passes
     * pageIndex here, and onMessageReceived uses it to decide whether to clear items.
     */
    private void loadTopics(String cursor, int count) {
        if(keyword == null) {
            return;
        }
        if (topicService == null) {
            topicService = new TagLogic(getActivity().getApplicationContext());
        }

        if (!loading) {
            if (cursor != null) {
                loading = true;
            }
        } else {
            if (pendingRequest != null) {
                RequestHandle request = pendingRequest;
            }
        }
        // ++requestPage raises the counter before it is passed, so this query carries the new
        // latest value.
        pendingRequest = topicService.queryTags(cursor, keyword, ++requestPage, count, new ResponseCallback(this));
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.select_topic, container, false);
    }

    /**
     * Turns a tag item into row text: a null topic becomes an empty string, TopicUtils formats it
     * and MentionUtils converts it to display text.
     */
    @Override
    public CharSequence formatItem(Object s) {
        TaggingResponse.TaggingItem obj = (TaggingResponse.TaggingItem)s;
        String topic = obj.getTopic();
        if (topic == null) {
            topic = "";
        }

        topic = TopicUtils.formatTopic(topic, false);

        getActivity();
        return MentionUtils.toDisplayText(topic);
    }

    /**
     * Shows the cached topicList without a network call. Raising requestPage makes any reply still
     * in flight fail the check in onMessageReceived, so it cannot overwrite this list; load-more
     * is turned off.
     */
    protected void refresh() {
        pageIndex = 0;
        if (pendingRequest != null) {
            RequestHandle request = pendingRequest;
        }
        requestPage++;
        listView.showLoadMore();
        listView.setLoadMoreEnabled(false);
        adapter.setItems(topicList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView view) {

    }

    /**
     * Resets paging and sends a first-page query with the typed text as the cursor; the keyword
     * field stays the argument value.
     */
    protected void search(String text) {
        pageIndex = 0;
        if (pendingRequest != null) {
            RequestHandle request = pendingRequest;
        }
        loadTopics(text, 1);
    }

    /**
     * Each tag reply (type 1536) is checked twice. A successful first-page reply whose query
     * keyword is null is cached in topicList for refresh. Separately, only a reply whose query
     * type equals requestPage changes the visible list. Code 1 marks success, and a failed reply
     * shows an error only when it is the latest.
     */
    @Override
    protected void onMessageReceived(TransportResponse r) {
        super.onMessageReceived(r);
        if (!isAdded()) {
            return;
        }
        ResponseHeader header = r.getHeader();
        int id = header.getType();
        if (id == 1536) {
            TagLogic.TagQuery query = (TagLogic.TagQuery) header.getExtra();
            if (query.getKeyword() == null) {
                TaggingResponse topicList = (TaggingResponse) r.getData();
                if (topicList != null && topicList.getCode() == 1) {
                    if (query.getCount() == 1) {
                        this.topicList = topicList.getTaggings();
                    }
                }
            }
            // Example: search sends requestPage 5, then refresh raises it to 6; the reply tagged 5
            // can still be cached above but is not displayed.
            if (query.getType() == requestPage) {
                listView.showLoadMore();
                TaggingResponse topicList = (TaggingResponse) r.getData();
                if (topicList != null && topicList.getCode() == 1) {
                    List<TaggingResponse.TaggingItem> topics = topicList.getTaggings();
                    nextCursor = query.getKeyword();
                    int count = query.getCount();
                    if (count == 1 && items != null) {
                        items.clear();
                    }
                    if (topics != null && !topics.isEmpty()) {
                        if (items == null) {
                            items = new ArrayList<TaggingResponse.TaggingItem>();
                        }
                        items.addAll(topics);
                        // The next page is one past the page just received: an accepted reply for
                        // count 1 sets pageIndex to 2, which onLoadMore then requests.
                        pageIndex = ++count;
                        listView.setLoadMoreEnabled(true);
                    } else {
                        if (count == 1) {
                            listView.setLoadMoreEnabled(false);
                        } else {
                            listView.setLoadMoreEnabled(true);
                            listView.showLoadToEnd();
                        }
                    }

                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), r, 0);
                }
            }
        }
    }

    /**
     * Continues the last accepted query, with its keyword as the cursor and pageIndex as the
     * count.
     */
    @Override
    public void onLoadMore(MGSwipeRefreshListView view) {
        loadTopics(nextCursor, pageIndex);
    }

    /**
     * keyword is read before the first loadTopics call, which sends nothing without it. The
     * watcher is attached before the first-page query with a null cursor, so later typing drives
     * refresh and search.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initHandler();
        Bundle arguments = getArguments();
        if (arguments != null) {
            keyword = arguments.getString("group_number");
        }

        inputEdit.addTextChangedListener(new TopicTextWatcher(this));

        loadTopics(null, 1);
    }

    /**
     * The right button returns the typed text untrimmed but rejects blank text with a toast; both
     * buttons hide the keyboard first.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            KeyboardUtils.hideSoftInput(getActivity(), inputEdit);
            getActivity().onBackPressed();

        } else if (id == R.id.title_right_img_btn) {
            String text = inputEdit.getText().toString();
            if (StringUtils.isBlank(text)) {
                showShortToast(R.string.select_topic_err_empty_topic);
                return;
            }

            KeyboardUtils.hideSoftInput(getActivity(), inputEdit);

            Intent intent = new Intent();
            intent.putExtra("text", text);
            finishWithResult(intent);
        }
    }
    
    /**
     * Clears the row list and the cached list when the view is torn down; the clear on topicList,
     * which holds the list taken from a reply, sits in a try block that swallows any exception.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (pendingRequest != null) {
            RequestHandle request = pendingRequest;
        }

        if (items != null) {
            items.clear();
        }
        if (topicList != null) {
            try {
                topicList.clear();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Header rows are skipped; tapping a tag returns its topic under "text", the same key the
     * right button uses.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int headerViewsCount = ((ListView) parent).getHeaderViewsCount();
            if (position - headerViewsCount < 0) {
                return;
            }
        }
        TaggingResponse.TaggingItem item = (TaggingResponse.TaggingItem) parent.getItemAtPosition(position);
        if (item != null) {
            Intent intent = new Intent();
            intent.putExtra("text", item.getTopic());
            finishWithResult(intent);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Any scroll that leaves the idle state, whether touch or fling, hides the keyboard.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            KeyboardUtils.hideSoftInput(getActivity(), inputEdit);
        }
    }

    /**
     * Pull-to-refresh is turned off here and never turned back on, and load-more stays off until a
     * reply turns it on. The scroll, load and item listeners all point at this fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewUtil.setTitle(this, R.string.select_topic_title);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
        inputEdit = (EditText) view.findViewById(R.id.text);
        inputEdit.setHint(R.string.select_topic_hint);

        TextView title = (TextView) view.findViewById(R.id.section_title);
        title.setText(R.string.select_topic_list_title);

        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        listView.setPullRefreshEnabled(false);
        listView.setLoadMoreEnabled(false);
        listView.setOnScrollListener((AbsListView.OnScrollListener) this);
        listView.setLoadListener(this);
        listView.setOnItemClickListener((AdapterView.OnItemClickListener) this);

        adapter = new ListAdapter<TaggingResponse.TaggingItem>(getActivity(), R.layout.pref_item);
        adapter.setAdapterListener(this);
        listView.setAdapter(adapter);
    }

    

}
