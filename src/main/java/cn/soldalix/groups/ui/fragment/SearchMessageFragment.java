/*
 * Runs message searches inside one group and shows the results as a card list that reads from a
 * cache table, which each new query clears. Settings come from a JSON "options" argument parsed
 * into SearchOptions, and its mode picks the filter: keyword, tagging, type, category or file. The
 * query is built in onActivityCreated and sent through MessageManager, and the typed keyword, the
 * header search bar or the title button can send it again later. Each new search bumps
 * requestCounter, cancels the outstanding request and clears the list. handleResponse drops stale
 * replies, starts loader 1 on the first result, and opens a report page when a link reply arrives.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.MessageLoader;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.GroupDataRequest;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.TsResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.ReplyFooterPanel;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.ui.view.TopicUtils;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 消息搜索
 */
public class SearchMessageFragment extends CardMessageListFragment implements
        TextView.OnEditorActionListener, SearchBar.SearchListener {

    /**
     * Parsed launch settings; null when the "options" argument is missing, empty or not valid
     * JSON, in which case the activity is finished.
     */
    private SearchOptions options;

    private TextView emptyText;

    private ProgressBar progressBar;

    private View emptyView;

    private EditText searchEdit;

    private EditText headerSearchText;

    /**
     * Query template built in onActivityCreated and reused by every later search, sync and paging
     * request. It is null until then.
     */
    private MessageInfo request;

    private String title;

    private String typeName;

    /**
     * Keyword of the last query sent, compared against new input to tell whether the list must be
     * reset.
     */
    private String keyword;

    /**
     * Set when onCreate finishes the activity for bad options, so onViewCreated skips binding
     * views that will never be used.
     */
    protected boolean finished;

    public static SearchMessageFragment newInstance(Bundle args) {
        SearchMessageFragment fragment = new SearchMessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Copies the ids into inherited fields the base list uses. groupNumber receives the group
        // id as well.
        options = ensureAdapter();
        if (options != null) {
            schoolId = options.getSchoolId();
            groupId = options.getGroupId();
            groupNumber = options.getGroupId();
            ownerId = options.getOwnerId();
            targetId = options.getTargetId();
        }

        // A search needs a group: without options or a group id the host activity is closed at
        // once.
        if (options == null || StringUtils.isEmpty(groupId)) {
            getActivity().finish();
            finished = true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!finished) {
            ViewUtil.showLeftBackButton(view, this);
            searchEdit = (EditText) view.findViewById(R.id.search_layout).findViewById(R.id.text);
            searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            searchEdit.setOnEditorActionListener(this);
            emptyView = view.findViewById(R.id.empty_view);
            emptyText = (TextView) view.findViewById(R.id.empty_text);
            progressBar = (ProgressBar) view.findViewById(R.id.search_progress);
        }
    }

    @Override
    protected final boolean isLoaderEnabled() {
        return false;
    }

    @Override
    protected final String[] getFilteredTypes() {
        return new String[] {
                "1035",
                "1023",
                "1024",
                "1025",
                "1026",
                "1027",
                "1041",
                "8000"
        };
    }

    @Override
    protected final int getSyncType() {
        // Same sync type as the literal 3 passed to every requestMessageQuery call here.
        return 3;
    }

    /**
     * Reads the "options" string from the arguments and parses it. It returns null for missing
     * arguments, a missing key, an empty string, or any parse failure.
     */
    protected SearchOptions ensureAdapter() {
        final Bundle arguments = getArguments();
        final String options;
        if (arguments != null && (options = arguments.getString("options")) != null && options.length() > 0) {
            return SearchOptions.parse(options);
        }
        return null;
    }

    @Override
    public final void syncGroup(String replyMessageId) {
        showReplyPanel(replyMessageId);
    }

    @Override
    public final void onSearchCleared() {
        showReplyPanel(null);
    }

    /**
     * Starts a new query when the keyword differs under StringUtils.isEqual and returns true; an
     * equal keyword sends nothing and returns false. It needs request, so it must not run before
     * onActivityCreated has built it.
     */
    private boolean showReplyPanel(String replyMessageId) {
        if (!StringUtils.isEqual(keyword, replyMessageId)) {
            // The counter is bumped here and again in the query call, so a request sent with
            // requestCounter at 4 goes out as 6, and any reply whose query params still carry 4 or
            // 5 fails the check in handleResponse.
            ++requestCounter;
            if (requestHandle != null) {
                RequestHandle handle = requestHandle;
                handle.cancel();
            }
            if (adapter != null) {
                adapter.setItems(null);
                adapter.notifyDataSetChanged();
            }
            rebindMessages();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            final Context context = getActivity();
            // Empties the cached search table so rows from the previous keyword do not show while
            // the new query runs.
            context.getContentResolver().delete(CacheContract.Mc.S_URI, null, null);

            keyword = replyMessageId;

            if (!StringUtils.isEmpty(replyMessageId)) {
                // A null or empty keyword sends null content.
                request.setContent(replyMessageId);
            } else {
                request.setContent(null);
            }
            requestHandle = messageManager.requestMessageQuery(request, UserInfo.getInstance().getUserId()
                    , ++requestCounter, 3, CacheContract.Mc.S_URI, new ResponseCallback(this));
            hideReplyPanel();
            return true;
        }
        return false;
    }

    @Override
    public final void onMessageClick(String id, View v) {
        // In tagging mode (1), tapping a message does nothing; the base click handling runs in
        // every other mode.
        if (options.getMode() != 1) {
            super.onMessageClick(id, v);
        }
    }

    /**
     * Asks for the keyboard on open and lets the window resize around it; used only by keyword
     * mode.
     */
    protected void showFloatingHints() {
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Runs the search typed in the title search box. The trimmed text must be non-empty, otherwise
     * it returns false and sends nothing.
     */
    protected boolean setupAdapter() {
        final String text = searchEdit.getText().toString().trim();
        if (text.length() > 0) {

            // The list and cache are reset only for a new keyword, compared ignoring case. With
            // "Cat" stored and "cat" typed there is no reset, but keyword becomes "cat" and the
            // query is still sent again with a fresh counter.
            if (!text.equalsIgnoreCase(keyword)) {
                ++requestCounter;
                if (requestHandle != null) {
                    RequestHandle handle = requestHandle;
                    handle.cancel();
                }
                if (adapter != null) {
                    adapter.setItems(null);
                    adapter.notifyDataSetChanged();
                }
                rebindMessages();
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                final Context context = getActivity();
                context.getContentResolver().delete(CacheContract.Mc.S_URI, null, null);
            }

            keyword = text;

            request.setContent(text);
            // Sent even when the keyword is unchanged, so pressing search twice runs the query
            // again.
            requestHandle = messageManager.requestMessageQuery(request, UserInfo.getInstance().getUserId()
                    , ++requestCounter, 3, CacheContract.Mc.S_URI, new ResponseCallback(this));
            hideReplyPanel();
            return true;
        }

        return false;
    }

    @Override
    protected final void fillSyncRequest(GroupDataRequest data) {
        data.setGroupId(options.getGroupId());
        data.setExtension(request.getExtension());
        data.setContent(request.getContent());
        data.setType(request.getType());
        data.setBusinessName(request.getBusinessName());
        data.setCategoryId(request.getCategoryId());
    }

    @Override
    protected final void fillMoreRequest(GroupDataRequest data) {
        data.setGroupId(options.getGroupId());
        data.setExtension(request.getExtension());
        data.setContent(request.getContent());
        data.setType(request.getType());
        data.setBusinessName(request.getBusinessName());
        data.setCategoryId(request.getCategoryId());
    }

    @Override
    public final boolean isFooterShown() {
        ReplyFooterPanel panel = getReplyFooterPanel();
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    @Override
    protected final Uri getContentUri() {
        return CacheContract.Mc.S_URI;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.search_message;
    }

    /**
     * Returns the title search box, which is null until onViewCreated binds it or if the activity
     * was finished.
     */
    protected final EditText updateTitleBar() {
        return searchEdit;
    }

    @Override
    protected final void setupHeaderView() {
        if (options != null) {
            switch (options.getMode()) {
                case 2:
                    final View v = LayoutInflater.from(getActivity()).inflate(R.layout.search_message_type, getInnerListView(), false);
                    SearchBar bar = (SearchBar) v.findViewById(R.id.search_bar);
                    bar.setSearchListener(this);
                    headerSearchText = bar.getSearchEdit();
                    getInnerListView().addHeaderView(v);
                    // The search image click is handled in onClick and asks for a message id for
                    // the current type.
                    v.findViewById(R.id.search_img).setOnClickListener(this);
                    break;
            }
        } else {
            // With no options, a spacer header the height of a card divider is added; it is not
            // selectable.
            View v = new View(getActivity());
            v.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.card_message_list_divider_height));
            getInnerListView().addHeaderView(v, null, false);
        }
    }

    public final void loadOlderMessages() {
        // Clearing the keyword makes the next non-empty setupAdapter call count as a new search
        // and reset the list.
        keyword = null;
    }

    @Override
    protected final boolean shouldLoadOnStart() {
        return false;
    }

    /**
     * Returns the search progress bar, which is null before onViewCreated binds it.
     */
    public final ProgressBar showFooterView() {
        return progressBar;
    }

    @Override
    protected void handleResponse(TransportResponse response) {
        // Replies that arrive after the fragment is detached are dropped before touching views or
        // the loader.
        if (!isAdded()) {
            return;
        }
        final ResponseHeader header = response.getHeader();
        switch (header.getType()) {
            case 1024: {
                final LoaderManager lm = getLoaderManager();
                // Loader 1 is created on the first query reply and reused after that.
                Loader<?> cl = lm.getLoader(1);
                if (cl == null) {
                    lm.initLoader(1, null, this);
                }

                final MessageManager.QueryParams qp = (MessageManager.QueryParams) header.getExtra();
                // A reply that does not match the latest request counter returns here, so it
                // neither hides the progress bar nor reaches the base handler.
                if (qp.getType() != requestCounter) {
                    return;
                }

                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                break;
            }
            case 1045: { // 获取举报链接
                TsResp resp = (TsResp) response.getData();
                // Only code 1 with a timestamp opens the report page. The page URL carries the
                // user id and that timestamp.
                if (resp != null && resp.getCode() == 1) {
                    if (resp.getTs() != null) {
                        final String url = ServerUrls.formatUrl(
                                "/rest/message/report?userId=%1$s&mid=%2$s", UserInfo.getInstance().getUserId(), String.valueOf(resp.getTs()));
                        startActivity(ViewWebPage.createIntent(getActivity(),
                                null,
                                url));
                    } else {
                        // A success reply without a timestamp is ignored and is not passed to the
                        // base handler.
                        return;
                    }
                } else {
                    // Any other result shows an error and also skips the base handler.
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    return;
                }
                break;
            }
        }
        // Reached by current query replies, report replies that opened a page, and every other
        // response type.
        super.handleResponse(response);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Matches the check in onCreate; the activity is already finishing, so nothing is set up.
        if (options == null || StringUtils.isEmpty(groupId)) {
            return;
        }

        loadCachedItems();

        boolean autoRequest = true;
        // A local query template that shadows the field; it is stored in this.request only after
        // the mode switch has filled it in.
        MessageInfo request = new MessageInfo();
        request.setGroupId(options.getGroupId());
        request.setExtensionType("down");
        switch (options.getMode()) {
            // Keyword mode: prefills the search box, shows its container and a search button,
            // raises the keyboard, and waits for the user instead of querying.
            case 0:
                request.setExtension("keyword");
                final String keyword = options.getKeyword();
                if (keyword != null) {
                    request.setContent(keyword);
                    searchEdit.setText(keyword);
                    // Puts the cursor at the end of the prefilled keyword.
                    searchEdit.setSelection(searchEdit.length());
                }

                ((View) searchEdit.getParent()).setVisibility(View.VISIBLE);

                final View v = getView();
                ViewUtil.showRightTextButton(v, R.string.search, this);

                final String gn = options.getTargetId();
                // The hint includes the target id, with null shown as an empty string.
                searchEdit.setHint(getString(R.string.search_message_hint, StringUtils.nullToEmpty(gn)));
                showFloatingHints();
                if (emptyText != null) {
                    emptyText.setText(R.string.search_message_empty_results);
                }
                autoRequest = false;
                break;

            // Tagging mode: searches by the topic in options, titles the screen with its display
            // text, and shows an add button that opens the composer with the topic filled in.
            case 1:
                request.setExtension("tagging");
                final String topic = options.getKeyword();
                request.setContent(topic);
                String displayKeyword = request.getContent();
                if (!StringUtils.isEmpty(displayKeyword)) {
                    TopicUtils.formatTopic(displayKeyword, false);
                    getActivity();
                    displayKeyword = MentionUtils.toDisplayText(displayKeyword);
                }

                final View rv = getView();
                ((TextView) rv.findViewById(R.id.title_text_1)).setText(displayKeyword);

                if (targetId != null) {
                    ViewUtil.setSubTitle(this, targetId);
                }
                ViewUtil.showRightImageButton(getView(), R.drawable.ic_add, this);
                break;

            // Type mode: filters by type and takes the title from the stored group app relation,
            // falling back to the options subtitle when that is empty.
            case 2:
                request.setExtension("type");

                final String type = options.getType();
                request.setType(type);

                final DataHelper.GroupApp app = GroupManager.queryAppRelation(getActivity(), groupId, type, UserInfo.getInstance().getUserId());
                if (app != null) {
                    typeName = app.getMnIc();
                    title = app.getName();
                    String hideClient = app.getHideClient();
                    // The add button is hidden when hideClient contains "android", "client" or
                    // "all". Otherwise it is shown only when the app's display mode is 1.
                    boolean hideClient_b = (hideClient != null) && (hideClient.contains("android") || hideClient.contains("client") || hideClient.contains("all"));
                    if (!hideClient_b) {
                        final String displayMode = String.valueOf(app.getDisplayMode());
                        if ("1".equals(displayMode)) {
                            final View toolbar = getView();
                            ViewUtil.showRightImageButton(toolbar, R.drawable.ic_add, this);
                        }
                    }
                }
                if (StringUtils.isEmpty(title)) {
                    title = options.getSubtitle();
                }


                final View root = getView();
                if (title != null) {
                    ((TextView) root.findViewById(R.id.title_text_1)).setText(title);
                }

                if (targetId != null) {
                    ViewUtil.setSubTitle(this, targetId);
                }
                break;

            case 6:
                request.setExtension("file");

                final View body = getView();
                ((TextView) body.findViewById(R.id.title_text_1))
                        .setText(getString(R.string.main_right_menu_filter_file));

                if (targetId != null) {
                    ViewUtil.setSubTitle(this, targetId);
                }
                break;

            // Category mode: filters by type, with the business name from options extra and the
            // category id from sourceId.
            case 5:
                final View root2 = getView();

                request.setExtension("category");
                request.setType(options.getType());

                final String businessName = options.getExtra();
                if (!StringUtils.isEmpty(businessName)) {
                    request.setBusinessName(businessName);
                }

                final String sourceId = options.getSourceId();
                if (!StringUtils.isEmpty(sourceId)) {
                    // A numeric sourceId such as "42" sets category id 42. A non-numeric one such
                    // as "abc" leaves the category id unset and the query still runs.
                    try {
                        request.setCategoryId(Long.parseLong(sourceId));
                    } catch (NumberFormatException ignored) {
                    }
                }

                ((TextView) root2.findViewById(R.id.title_text_1))
                        .setText(businessName == null ? "" : businessName);

                if (targetId != null) {
                    ViewUtil.setSubTitle(this, targetId);
                }
                break;

        }
        // Other modes leave only the group id and the "down" extension type set.
        this.request = request;

        initHandler();
        if (autoRequest) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // Modes other than keyword query at once with request id 0, then clear the cached
            // search table.
            requestHandle = messageManager.requestMessageQuery(request, UserInfo.getInstance().getUserId()
                    , 0, 3, CacheContract.Mc.S_URI, new ResponseCallback(this));
            getActivity().getContentResolver().delete(CacheContract.Mc.S_URI, null, null);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The back button hides the keyboard before leaving.
        if (id == R.id.title_left_img_btn) {
            KeyboardUtils.hideKeyboard(getActivity(), searchEdit);
            popOrFinish();
        } else if (id == R.id.title_right_btn) {
            // The search text button runs setupAdapter. When a query is sent, focus moves to the
            // title text so the search box loses its cursor, and the keyboard is hidden.
            if (setupAdapter()) {
                final View body = getView();
                if (body != null) {
                    View focus = body.findViewById(R.id.title_text);
                    focus.setFocusableInTouchMode(true);
                    focus.requestFocusFromTouch();
                    searchEdit.clearFocus();
                }
                KeyboardUtils.hideKeyboard(getActivity(), searchEdit);
            }
        } else if (id == R.id.title_right_img_btn) {
            if (options != null) {
                Intent intent;
                switch (options.getMode()) {
                    case 2:
                        intent = PublishMessage.newIntent(getActivity(), options.getSchoolId(),
                                options.getGroupId(), options.getTargetId(),
                                options.getOwnerId(), options.getType());
                        startActivity(intent);
                        break;

                    case 1:
                        final String topic = options.getKeyword();
                        intent = PublishMessage.newIntent(getActivity(), options.getSchoolId(),
                                options.getGroupId(), options.getTargetId(), options.getOwnerId());
                        if (topic != null && topic.length() > 0) {
                            PublishMessage.putText(intent, TopicUtils.formatTopic(topic, true));
                        }
                        startActivity(intent);
                        break;
                }
            }
        } else if (id == R.id.column_item) {
            // DO NOTHING
        } else if (id == R.id.search_img) {
            // Asks MessageManager for a message id by group and the current type. The reply comes
            // back through handleResponse, and nothing is sent before request exists.
            if (request != null) {
                initHandler();
                MessageManager.getInstance(getActivity().getApplicationContext())
                        .requestMessageMid(groupId, request.getType()
                                , UserInfo.getInstance().getUserId(), new ResponseCallback(this));
            }
        } else{
            super.onClick(v);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        final Context context = getActivity();
        final MessageLoader.UriLoader ql = new MessageLoader.UriLoader(context, schoolId, groupId, UserInfo.getInstance().getUserId()
            , supportsReply(), supportsShare(), supportsDelete(), supportsCopy(), CacheContract.Mc.S_URI);
        ql.setResults(new ArrayList<MessageDetail>());
        ql.setEnabled(false);
        ql.setChatItemSupplier(this);
        ql.setReceiptSupplier(this);
        ql.setMediaSupplier(this);
        ql.setExcludedIds(getExcludedIds());
        ql.setExcludeTypes(getFilteredTypes());
        ql.setTypeFilters(typeFilters);

        return ql;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the outstanding query when the view goes away; handleResponse also ignores
        // replies once the fragment is detached.
        if (requestHandle != null) {
            RequestHandle handle = requestHandle;
            handle.cancel();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action from the title search box is handled. It runs the search whether
        // or not a query is sent, hides the keyboard and consumes the event.
        if (v == searchEdit && actionId == EditorInfo.IME_ACTION_SEARCH) {
            setupAdapter();
            KeyboardUtils.hideKeyboard(getActivity(), v);
            return true;
        }
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        // When a scroll starts, the keyboard is hidden: the title search box's keyboard in keyword
        // mode, the header search bar's in type mode.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && options != null
                && (options.getMode() == 0 || options.getMode() == 2)) {
            if (options.getMode() == 0) {
                KeyboardUtils.hideKeyboard(getActivity(), searchEdit);
            } else {
                KeyboardUtils.hideKeyboard(getActivity(), headerSearchText);
            }
        }
    }

    /**
     * 搜索参数
     */
    public static class SearchOptions {
        /**
         * Launch settings serialized with the shared Gson instance. toJson and parse round-trip it
         * through the "options" argument, and an absent mode reads as 0, which is keyword search.
         */
        private String schoolId;
        private String groupId;
        private String targetId;
        private String ownerId;
        private int mode;
        private String subtitle;
        private String keyword;
        private String type;
        private String extra;
        private String sourceId;

        public SearchOptions() {
        }

        /**
         * Sets only the ids and leaves mode at 0.
         */
        public SearchOptions(String schoolId, String groupId, String ownerId, String targetId) {
            this.schoolId = schoolId;
            this.groupId = groupId;
            this.ownerId = ownerId;
            this.targetId = targetId;
        }

        /**
         * Adds extra, which category mode reads as the business name, and sourceId, which it
         * parses into a numeric category id.
         */
        public SearchOptions(String schoolId, String groupId, String ownerId, String targetId, String extra, String sourceId) {
            this.sourceId = sourceId;
            this.schoolId = schoolId;
            this.groupId = groupId;
            this.ownerId = ownerId;
            this.targetId = targetId;
            this.extra = extra;
        }

        /**
         * Returns null on any exception, and ensureAdapter treats null as invalid options.
         */
        public static SearchOptions parse(String source) {
            try {
                return GsonProvider.getGson().fromJson(source, SearchOptions.class);
            } catch (Exception ignored) {
                return null;
            }
        }

        public final String getGroupId() {
            return groupId;
        }

        public final void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public final void setMode(int mode) {
            this.mode = mode;
        }

        public final int getMode() {
            return mode;
        }

        public final void setType(String type) {
            this.type = type;
        }

        public final String getType() {
            return type;
        }

        public final void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public final String getKeyword() {
            return keyword;
        }

        public final void setTargetId(String targetId) {
            this.targetId = targetId;
        }

        public final String getTargetId() {
            return targetId;
        }

        public final void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        public final String getOwnerId() {
            return ownerId;
        }

        public final String toJson() {
            return GsonProvider.getGson().toJson(this);
        }

        public final void setSchoolId(String schoolId) {
            this.schoolId = schoolId;
        }

        public final void setSubtitle(String title) {
            this.subtitle = title;
        }

        public final String getSchoolId() {
            return schoolId;
        }

        public final String getSubtitle() {
            return subtitle;
        }

        public final String getExtra() {
            return extra;
        }

        public final String getSourceId() {
            return sourceId;
        }
    }
}
