/*
 * Shows one group's messages as cards in a pull-to-refresh list fed by loader 1, a MessageLoader
 * over the local message store, with overridable hooks for layout, filters, request parameters and
 * the card actions offered. The subclass calls initGroupInfo, and that call needs onViewCreated to
 * have created the adapter first. initGroupInfo binds the stored rows at once, starts the loader
 * and may send a sync. requestSync and requestMore send queries through MessageManager, each
 * tagged with a counter. handleResponse reads the counter back to tell a load-more reply from a
 * sync reply, then makes the loader reread the store. onLoadFinished hands the rows to the
 * adapter. The reply panel remembers the message being answered until submitReply saves and sends
 * the reply, or hideReplyPanel drops it.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageRecordQuery;
import cn.soldalix.groups.logic.UnreadCountManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.MessageLoader;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.GroupDataRequest;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ReplyInfo;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.PersonInfo;
import cn.soldalix.groups.ui.SelectGroupsToForward;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewMessage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.ImagesView;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.ReplyFooterPanel;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 卡片消息列表的基类：本地消息库（MessageLoader）里一个群的消息以卡片显示，下拉时经
 * /rest/message/query(/optimize).json 同步，上拉加载更早的消息，底部的回复栏回复一条消息。
 * 子类给出布局、同步类型、查询的 Uri 和请求参数。
 */
public abstract class CardMessageListFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>, MGSwipeRefreshListView.LoadListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ImagesView.ImagesViewListener,
        MessageRecordQuery.ChatItemSupplier, MessageRecordQuery.ReceiptSupplier, MessageRecordQuery.MediaSupplier {

    /** 一页消息的条数，与 MessageLoader 不带游标时读取的条数相同 */
    private static final int PAGE_SIZE = 20;

    protected String schoolId;
    protected String groupId;
    /**
     * Key for the whole data path: it is the group id sent in every request, the number used to
     * build the default content Uri, and the lookup key for the stored group; most data methods
     * return early while it is null.
     */
    protected String groupNumber;
    protected String groupName;
    protected String groupType;
    /**
     * Passed unchanged to the UriLoader when the list loader is built.
     */
    protected String ownerId;
    protected String targetId;

    protected MessageManager messageManager;
    protected CardMessageListAdapter adapter;
    /**
     * Overwritten by every sendQuery call, so it always refers to the most recent query.
     */
    protected RequestHandle requestHandle;
    protected RequestHandle searchRequest;
    /** 随每个同步请求带出（QueryParams.type），应答里不是最新的计数的被丢弃 */
    protected int requestCounter;
    protected int requestSequence;

    /** 只显示这些类型的消息；为 null 时显示全部（排除 getFilteredTypes 的） */
    protected String[] typeFilters;
    protected String[] defaultTypes;

    protected boolean loaded;
    protected boolean typeFlag;
    protected boolean searchTriggered;

    /**
     * Bound to the main looper; onDestroyView removes everything posted here, so deferred
     * reply-panel and refresh work never runs after the view is gone.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Null when the layout has no pull_list; the adapter is then never created and the list steps
     * below are skipped.
     */
    MGSwipeRefreshListView pullListView;
    ReplyFooterPanel replyPanel;
    EditText replyInput;
    View replyEditor;
    /** 回复时列表滚到的行，以及该行在回复栏上方留出的高度 */
    int scrollOffset;
    /**
     * Both are set in showReplyPanel: a card whose tag position is 3, in a list with one header
     * view, gives scrollOffset 4; scrollTarget is the tapped row's height, or 0 when the card
     * carries no row view.
     */
    int scrollTarget;

    private ListView secondaryList;
    private View newMsgButton;
    /**
     * Same list object the adapter shows; requestMore treats its last element as the oldest
     * message when building the cursor.
     */
    private ArrayList<MessageDetail> items;
    /**
     * These four lists are handed to the adapter in onViewCreated and stay the same instances for
     * the fragment's lifetime.
     */
    private final ArrayList<String> imageUrls = new ArrayList<String>();
    private final ArrayList<View> replyViews = new ArrayList<View>();
    private final ArrayList<View> attachmentViews = new ArrayList<View>();
    private final ArrayList<View> footerViews = new ArrayList<View>();

    /** 正在回复的消息 */
    private String replyMessageId;
    /**
     * True from requestSync until a reply that is not a load-more reply arrives; while true,
     * further syncs are ignored.
     */
    private boolean syncing;
    /**
     * -1 while no load-more is pending; otherwise the counter of the newest load-more request.
     * Counters start at 1, so -1 never matches a reply.
     */
    private int moreCounter = -1;
    /**
     * Set by scheduleRefresh and consumed once by the next onResume.
     */
    private boolean refreshPending;
    private BroadcastReceiver addPersonReceiver;

    private final CountIndicator firstIndicator = new CountIndicator();
    private final CountIndicator secondIndicator = new CountIndicator();

    // ---- 子类可覆盖的设置 ----

    protected int getLayoutResId() {
        return R.layout.card_message_list_with_title;
    }

    /**
     * Layout inflated by createContentView; it defaults to getLayoutResId, so a subclass may
     * override either one.
     */
    protected int getLayoutId() {
        return getLayoutResId();
    }

    /**
     * 非 0 时，这个布局（包含 pull_list）放进 getLayoutId 的布局，位于标题栏与回复栏之间
     */
    protected int getListLayoutId() {
        return 0;
    }

    /** 1 群消息（删除级联），2 个人空间，3 搜索结果（存入 getContentUri），5 信箱 */
    protected int getSyncType() {
        return 1;
    }

    /** initGroupInfo 是否启动消息加载器 */
    protected boolean isLoaderEnabled() {
        return true;
    }

    /** initGroupInfo 是否立即同步 */
    protected boolean shouldLoadOnStart() {
        return true;
    }

    protected Uri getUri() {
        return null;
    }

    protected Uri getContactUri() {
        return null;
    }

    /**
     * Resolution order is getUri, then getContactUri, then a Uri built from groupNumber. The
     * result is null when neither is overridden and no group number is set yet. The same Uri is
     * used by the loader, the queries, praise, delete and the message view.
     */
    protected Uri getContentUri() {
        Uri uri = getUri();
        if (uri == null) {
            uri = getContactUri();
        }
        if (uri == null && groupNumber != null) {
            uri = MessageManager.buildMessageUri(groupNumber);
        }
        return uri;
    }

    /**
     * Returns the field that initGroupInfo replaces only when it is given a non-null array.
     */
    protected String[] getTypeFilters() {
        return typeFilters;
    }

    protected String[] getFilteredTypes() {
        return null;
    }

    protected ArrayList<String> getExcludedIds() {
        return null;
    }

    protected boolean supportsReply() {
        return true;
    }

    protected boolean supportsShare() {
        return false;
    }

    protected boolean supportsDelete() {
        return true;
    }

    protected boolean supportsCopy() {
        return true;
    }

    /** 同步与加载更多共用的请求参数 */
    protected void populateRequest(GroupDataRequest request) {
    }

    /**
     * Called only by requestMore, after the create-time cursor is set, so an override can read or
     * replace it; requestSync calls populateRequest instead.
     */
    protected void populateDatedRequest(GroupDataRequest request) {
    }

    /**
     * Last hook before a sync request is sent, applied after populateRequest.
     */
    protected void fillSyncRequest(GroupDataRequest request) {
    }

    /**
     * Last hook before a load-more request is sent, applied after populateDatedRequest.
     */
    protected void fillMoreRequest(GroupDataRequest request) {
    }

    /** 列表头部：子类加入搜索栏等 */
    protected void addSearchHeader() {
    }

    /**
     * Runs in onViewCreated before addSearchHeader and before the adapter is set on the list.
     */
    protected void setupHeaderView() {
    }

    /**
     * Runs after setAdapter; by default it makes this fragment the item click listener of the
     * inner list.
     */
    protected void setupListView() {
        ListView listView = getInnerListView();
        if (listView != null) {
            listView.setOnItemClickListener(this);
        }
    }

    /**
     * Runs after the reply panel is wired but before the adapter exists, so adapter is still null
     * here.
     */
    protected void initViews(View view) {
    }

    protected void onContentViewReady(View view) {
    }

    /**
     * Subclasses customise status-bar padding here, because applyTopPadding is final and only
     * delegates to this method; the default keeps the base behaviour.
     */
    protected boolean setTitleBarPadding(View root, int statusBarHeight) {
        return super.applyTopPadding(root, statusBarHeight);
    }

    @Override
    protected final boolean applyTopPadding(View root, int statusBarHeight) {
        return setTitleBarPadding(root, statusBarHeight);
    }

    // ---- 视图 ----

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The list layout is inserted at child index 0 and placed between title_bar and
        // footer_panel_stub by RelativeLayout rules. When the root is not a RelativeLayout, the
        // list layout is not added at all.
        View root = inflater.inflate(getLayoutId(), container, false);
        int listLayout = getListLayoutId();
        if (listLayout != 0 && root instanceof RelativeLayout) {
            View list = inflater.inflate(listLayout, (ViewGroup) root, false);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.BELOW, R.id.title_bar);
            params.addRule(RelativeLayout.ABOVE, R.id.footer_panel_stub);
            ((ViewGroup) root).addView(list, 0, params);
        }
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the group fields stay null until initGroupInfo sets them.
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("group_id");
            groupNumber = args.getString("group_number");
            groupName = args.getString("group_name");
            groupType = args.getString("group_type");
        }
        // The application context is passed so the shared manager does not hold the activity.
        messageManager = MessageManager.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pullListView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        secondaryList = (ListView) view.findViewById(R.id.list);
        newMsgButton = view.findViewById(R.id.new_msg);
        if (newMsgButton != null) {
            newMsgButton.setOnClickListener(this);
        }

        replyPanel = (ReplyFooterPanel) view.findViewById(R.id.footer_panel_stub);
        if (replyPanel != null) {
            // The panel starts hidden; showReplyPanel is the only place here that shows it.
            replyPanel.init();
            replyPanel.enableInput();
            replyPanel.setVisibility(View.GONE);
            replyInput = replyPanel.getEditText();
            replyEditor = replyPanel;
            replyPanel.getSendButton().setOnClickListener(this);
            View window = view.findViewById(R.id.window);
            // The panel gets keyboard show and hide events from the keyboard-detecting root
            // layout.
            if (window instanceof DetectKeyboardRelativeLayout) {
                ((DetectKeyboardRelativeLayout) window).setKeyboardListener(replyPanel);
                replyPanel.setKeyboardLayout((DetectKeyboardRelativeLayout) window);
            }
        }

        initViews(view);

        if (pullListView != null) {
            // The adapter receives the shared view lists, the groupId known at this moment, and
            // the divider height in pixels.
            adapter = new CardMessageListAdapter(getActivity(), this, this, imageUrls, replyViews,
                    attachmentViews, footerViews, groupId,
                    getResources().getDimensionPixelSize(R.dimen.card_message_list_divider_height));
            setupHeaderView();
            addSearchHeader();
            pullListView.setOnScrollListener(this);
            pullListView.setLoadListener(this);
            // Load-more stays off until a sync reply returns a full page.
            pullListView.setLoadMoreEnabled(false);
            pullListView.setAdapter(adapter);
            setupListView();
        }
        onContentViewReady(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and unregistered in onDestroyView, so broadcasts reach the fragment only
        // while its view exists.
        addPersonReceiver = new AddPersonReceiver(this);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(addPersonReceiver,
                new IntentFilter("cn.jalrovo.gz.yuyan.action.ADD_PERSON"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading, so one scheduleRefresh causes at most one reload.
        if (refreshPending) {
            refreshPending = false;
            reloadMessages();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (addPersonReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(addPersonReceiver);
            addPersonReceiver = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    public final ListView getInnerListView() {
        // The cast assumes the refreshable view of MGSwipeRefreshListView is a ListView.
        return pullListView == null ? null : (ListView) pullListView.getRefreshableView();
    }

    public final MGSwipeRefreshListView getSwipeLayout() {
        return pullListView;
    }

    /** 列表布局里的第二个列表（R.id.list），没有时为 null */
    public final ListView getListView() {
        return secondaryList;
    }

    /**
     * Looks up the second list again for layouts that add R.id.list after onViewCreated; it does
     * nothing once the list is found or while there is no view.
     */
    protected final void ensureSecondaryList() {
        if (secondaryList == null && getView() != null) {
            secondaryList = (ListView) getView().findViewById(R.id.list);
        }
    }

    public final ReplyFooterPanel getReplyPanel() {
        return replyPanel;
    }

    public final ReplyFooterPanel getReplyFooterPanel() {
        return replyPanel;
    }

    public boolean isFooterShown() {
        return replyPanel != null && replyPanel.getVisibility() == View.VISIBLE;
    }


    public final CountIndicator getFirstIndicator() {
        return firstIndicator;
    }

    public final CountIndicator getSecondIndicator() {
        return secondIndicator;
    }

    protected final void showTitleBar() {
        View view = getView();
        if (view != null) {
            View titleBar = view.findViewById(R.id.title_bar);
            if (titleBar != null) {
                titleBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /** 列表布局（getListLayoutId）显示出来 */
    protected final void showHelperBar() {
        // The parent of pull_list is the inserted list layout when getListLayoutId is used; when
        // the parent is the fragment root itself, nothing is changed.
        if (pullListView != null) {
            View helper = (View) pullListView.getParent();
            if (helper != null && helper != getView()) {
                helper.setVisibility(View.VISIBLE);
            }
        }
    }

    /** 打开下拉刷新 */
    protected final void setupViews() {
        if (pullListView != null) {
            pullListView.setPullRefreshEnabled(true);
        }
    }

    /** 群名称、类型未传入时从本地群组表读取，标题显示群名称 */
    protected final void loadGroupHeader() {
        // Only fields that are still null are filled, so values from the arguments or from
        // initGroupInfo take precedence over the stored group.
        if (groupNumber == null) {
            return;
        }
        DataHelper.Group group = DataHelper.Group.queryByNumber(getActivity(), CacheContract.G.URI,
                groupNumber, UserInfo.getInstance().getUserId());
        if (group != null) {
            if (groupName == null) {
                groupName = group.getName();
            }
            if (groupType == null) {
                groupType = group.getType();
            }
        }
    }

    public final void showNewMsgButton() {
        if (newMsgButton != null) {
            newMsgButton.setVisibility(View.VISIBLE);
        }
    }

    final void hideNewMsgButton() {
        if (newMsgButton != null) {
            newMsgButton.setVisibility(View.GONE);
        }
    }

    /** 隐藏动画结束时（AnimatorEndCallback） */
    static void access$2800(CardMessageListFragment fragment) {
        fragment.hideNewMsgButton();
    }

    final void onParentAnimationEnd() {
        if (pullListView != null) {
            pullListView.requestLayout();
        }
    }

    /** 群组的应用：卡片按类型显示应用名称 */
    protected final void setGroupApps(ArrayList<DataHelper.GroupApp> apps) {
        // Apps are keyed by type. A later app with the same type replaces an earlier one, and null
        // apps or types are skipped. A null list still installs an empty map, which clears the
        // adapter's configs.
        HashMap<String, DataHelper.GroupApp> configs = new HashMap<String, DataHelper.GroupApp>();
        if (apps != null) {
            for (DataHelper.GroupApp app : apps) {
                if (app != null && app.getType() != null) {
                    configs.put(app.getType(), app);
                }
            }
        }
        if (adapter != null) {
            adapter.setItemConfigs(configs);
            adapter.notifyDataSetChanged();
        }
    }

    // ---- 数据 ----

    /**
     * 设置群组并开始显示：本地消息立即显示，再按 isLoaderEnabled/shouldLoadOnStart 启动加载器和同步。
     */
    protected final void initGroupInfo(String groupId, String groupNumber, String groupName, String groupType,
                                       boolean sync, String[] types) {
        // All four group fields are overwritten, even with null; a null types array keeps the
        // current filters.
        this.groupId = groupId;
        this.groupNumber = groupNumber;
        this.groupName = groupName;
        this.groupType = groupType;
        if (types != null) {
            typeFilters = types;
        }
        // Must run before initLoader: loadCachedItems returns early once loader 1 exists.
        loadCachedItems();
        if (isLoaderEnabled()) {
            Bundle args = new Bundle(2);
            args.putString("group_id", groupId);
            args.putString("group_number", groupNumber);
            // Id 1 is the only loader id this class acts on, in reload, load-more, finish and
            // reset.
            getLoaderManager().initLoader(1, args, this);
        }
        // A sync is sent only when both the caller and the subclass ask for it.
        if (sync && shouldLoadOnStart()) {
            initHandler();
            startLoading();
            requestSync();
        }
    }

    /** 本地库里已有的消息立即显示，不等加载器：用加载器 1 同样的查询 */
    protected void loadCachedItems() {
        // Builds a separate loader through onCreateLoader and reads it directly, so stored
        // messages show before the managed loader delivers. It is skipped without a group number,
        // or when loader 1 already exists, so it never replaces the loader's results.
        if (groupNumber == null || getLoaderManager().getLoader(1) != null) {
            return;
        }
        Loader loader = onCreateLoader(1, null);
        if (loader instanceof MessageLoader) {
            bindMessages(((MessageLoader) loader).loadMessages());
        }
    }

    /** 列表显示正在刷新，同步经 onRefresh 发出 */
    protected void startLoading() {
        // Does nothing when there is no list or when it is already refreshing.
        if (pullListView != null && !pullListView.isRefreshing()) {
            pullListView.setRefreshing(false);
        }
    }

    protected final void showLoading() {
        startLoading();
    }

    protected final void finishSelf() {
        popOrFinish();
    }

    /**
     * Filters, flags and the content Uri are read once here, so later changes reach the list only
     * when a new loader is created.
     */
    private MessageLoader createListLoader() {
        MessageLoader.UriLoader loader = new MessageLoader.UriLoader(getActivity(), ownerId, groupNumber,
                UserInfo.getInstance().getUserId(), supportsReply(), supportsShare(), supportsDelete(),
                supportsCopy(), getContentUri());
        loader.setTypeFilters(getTypeFilters());
        loader.setExcludeTypes(getFilteredTypes());
        loader.setExcludedIds(getExcludedIds());
        loader.setChatItemSupplier(this);
        loader.setReceiptSupplier(this);
        loader.setMediaSupplier(this);
        return loader;
    }

    /*
     * 加载器填充消息时取对象：列表仍在显示上一次的结果，不能交出去复用，所以都返回 null，由加载器新建。
     */
    @Override
    public DataHelper.Attachment obtainChatItem() {
        return null;
    }

    @Override
    public MessageDetail.Praise obtainReceipt() {
        return null;
    }

    @Override
    public MessageDetail.Reply obtainMedia() {
        return null;
    }

    /**
     * 从服务器取最新的一页：应答由 MessageManager 存入本地库，加载器随之重新读取。
     */
    public void requestSync() {
        // Ignored while a sync is outstanding or without a group number. The counter is raised
        // before sending, so the first sync carries 1. syncing is set after the send and cleared
        // in handleResponse.
        if (syncing || groupNumber == null) {
            return;
        }
        GroupDataRequest request = new GroupDataRequest();
        request.setGroupId(groupNumber);
        request.setExtensionType("down");
        populateRequest(request);
        fillSyncRequest(request);
        sendQuery(request, ++requestCounter);
        syncing = true;
    }

    /** 取比列表里最早一条更早的一页 */
    protected void requestMore() {
        // Not blocked by syncing: each call sends a new request, and moreCounter always takes the
        // newest counter.
        if (groupNumber == null) {
            return;
        }
        GroupDataRequest request = new GroupDataRequest();
        request.setGroupId(groupNumber);
        request.setExtensionType("up");
        // With no items, no create time is sent. Otherwise the last item's time, formatted by
        // formatFullTime, marks where the older page begins.
        if (items != null && !items.isEmpty()) {
            request.setCreateTime(TimeFormatUtil.formatFullTime(items.get(items.size() - 1).getCreateTime()));
        }
        populateDatedRequest(request);
        fillMoreRequest(request);
        // After a first sync with counter 1, this request gets counter 2 and moreCounter becomes
        // 2.
        moreCounter = ++requestCounter;
        sendQuery(request, moreCounter);
    }

    /**
     * The sync type and content Uri tell MessageManager how and where to store the page;
     * handleResponse later reads the counter back from the header's QueryParams.
     */
    private void sendQuery(GroupDataRequest request, int counter) {
        initHandler();
        requestHandle = messageManager.requestMessageQuery(request, UserInfo.getInstance().getUserId(),
                counter, getSyncType(), getContentUri(), new ResponseCallback(this));
    }

    /** 加载器重新读取本地库 */
    public final void reloadMessages() {
        // Forces loader 1 to reread the store; it does nothing until initGroupInfo has started the
        // loader.
        Loader loader = getLoaderManager().getLoader(1);
        if (loader != null) {
            loader.onContentChanged();
        }
    }

    /** 当前的消息重新交给列表 */
    protected final void rebindMessages() {
        // The adapter gets the same list reference; a null list empties the cards.
        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    protected final void clearSearchResults() {
        items = null;
        rebindMessages();
    }

    /** 返回本界面时重新读取 */
    protected final void scheduleRefresh() {
        refreshPending = true;
    }

    private void bindMessages(ArrayList<MessageDetail> messages) {
        items = messages;
        rebindMessages();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return createListLoader();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Results that arrive after the fragment is detached, or from other loaders, are dropped.
        if (loader.getId() == 1 && isAdded()) {
            @SuppressWarnings("unchecked")
            ArrayList<MessageDetail> messages = (ArrayList<MessageDetail>) data;
            bindMessages(messages);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the list reference so the adapter no longer shows rows from the reset loader.
        if (loader.getId() == 1 && adapter != null) {
            items = null;
            adapter.setItems(null);
            adapter.notifyDataSetChanged();
        }
    }

    /** 未读计数的结果：数字记在第一个计数上 */
    protected void applyUnreadResult(UnreadCountManager.UnreadResult result) {
        // A null result leaves the count unchanged.
        if (result != null) {
            firstIndicator.setCount(result.getCount());
        }
    }

    @Override
    protected final void onMessageReceived(TransportResponse response) {
        handleResponse(response);
    }

    /**
     * Replies for a detached fragment are ignored, which also leaves syncing and moreCounter as
     * they were.
     */
    protected void handleResponse(TransportResponse response) {
        if (!isAdded()) {
            return;
        }
        switch (response.getHeader().getType()) {
            case 1024: {
                // In this branch the header extra is the QueryParams carrying the request counter,
                // and the data is a MessageResp.
                MessageManager.QueryParams params = (MessageManager.QueryParams) response.getHeader().getExtra();
                // With moreCounter 2, a reply tagged 2 is the load-more; a reply tagged 1 is the
                // sync and clears syncing. Load-more replies leave syncing untouched.
                boolean more = params != null && params.getType() == moreCounter;
                if (!more) {
                    syncing = false;
                }
                if (pullListView == null) {
                    break;
                }
                // Both the refresh and the loading indicators are ended whichever request
                // answered.
                pullListView.onRefreshComplete();
                pullListView.showLoadMore();
                MessageResp resp = (MessageResp) response.getData();
                // Any other code, or missing data, shows an error through ViewUtil instead of
                // touching the list.
                if (resp != null && resp.getCode() == 1) {
                    // The page is stored without notice; the response tells when it changed the table.
                    if (response.getResultCode() == 1) {
                        reloadMessages();
                    }
                    List<MessageInfo> messages = resp.getMessages();
                    int size = messages == null ? 0 : messages.size();
                    if (more) {
                        moreCounter = -1;
                        // The loader's cursor moves to the oldest create time in the page, so the
                        // reread reaches back that far. When no time parses, the loader is left
                        // unchanged.
                        long oldest = findOldestTime(messages);
                        Loader loader = getLoaderManager().getLoader(1);
                        if (oldest >= 0 && loader instanceof MessageLoader) {
                            ((MessageLoader) loader).setCursor(null, oldest);
                            loader.onContentChanged();
                        }
                        // A short page, such as 12 rows against PAGE_SIZE 20, shows the
                        // end-of-list footer.
                        if (size < PAGE_SIZE) {
                            pullListView.showLoadToEnd();
                        }
                    } else {
                        // Load-more is enabled only for a full page: 20 rows enable it, 19 disable
                        // it.
                        pullListView.setLoadMoreEnabled(size >= PAGE_SIZE);
                        reloadMessages();
                    }
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            }
            case 1029: {
                // 回复已由 MessageManager 存入本地库
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns the smallest parsed create time in milliseconds. Times that do not parse are
     * skipped, and the result is -1 for a null list, an empty list, or no parsable time; times of
     * 10:05 and 09:58 give 09:58.
     */
    private static long findOldestTime(List<MessageInfo> messages) {
        long oldest = -1;
        if (messages != null) {
            for (MessageInfo m : messages) {
                Date d = TimeFormatUtil.parseGmtTime(m.getCreateTime());
                if (d != null && (oldest < 0 || d.getTime() < oldest)) {
                    oldest = d.getTime();
                }
            }
        }
        return oldest;
    }

    // ---- 列表事件 ----

    @Override
    public void onRefresh(MGSwipeRefreshListView view) {
        // If requestSync sent nothing because there is no group number, the spinner stops at once.
        // If a sync was already pending, the spinner keeps running until that reply arrives.
        if (view == pullListView) {
            requestSync();
            if (!syncing) {
                view.onRefreshComplete();
            }
        }
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView view) {
        if (view == pullListView) {
            requestMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE && isFooterShown()) {
            hideReplyPanel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header and footer rows do not hold a MessageDetail and are ignored.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof MessageDetail) {
            onMessageClick(((MessageDetail) item).getMsgId(), view);
        }
    }

    @Override
    public void onImagesClick(ImagesView view) {
        // Tapping the image block as a whole opens the viewer at the first image.
        onImageItemClick(view, 0);
    }

    /** 卡片上的图片：打开这条消息的图片 */
    @Override
    public void onImageItemClick(ImagesView view, int position) {
        // Works only when the ImagesView is tagged with its MessageDetail; any other tag is
        // ignored.
        if (view.getTag() instanceof MessageDetail) {
            startActivity(ViewImages.createMessageIntent(getActivity(),
                    ((MessageDetail) view.getTag()).getMsgId(), position));
        }
    }

    /** 打开消息详情 */
    public void onMessageClick(String id, View v) {
        // The content Uri is passed on so the detail screen reads the same store as this list.
        if (id != null && groupNumber != null) {
            Intent intent = ViewMessage.createIntent(getActivity(), groupId, groupNumber, groupType, groupName, id);
            ViewMessage.withContentUri(intent, getContentUri());
            startActivity(intent);
        }
    }

    /**
     * onSearchSubmitted and openPersonInfo both end here, so overriding this method changes all
     * three entry points.
     */
    protected void startPersonInfo(String contactId, String contactName) {
        if (groupNumber != null && contactId != null) {
            startActivity(PersonInfo.newIntent(getActivity(), contactId, groupNumber, contactName, true));
        }
    }

    public void openPersonInfo(String contactId, String contactName) {
        startPersonInfo(contactId, contactName);
    }

    public void onSearchSubmitted(String contactId, String contactName) {
        openPersonInfo(contactId, contactName);
    }

    @Override
    public void onClick(View v) {
        // Card controls carry their MessageDetail as the view tag. A tagged view whose id matches
        // no case opens the message, and an untagged unknown view is ignored.
        int id = v.getId();
        if (id == R.id.btn_ok) {
            if (replyInput != null) {
                // Text that is blank after trimming is not sent, and the input keeps it.
                String text = replyInput.getText().toString().trim();
                if (text.length() > 0) {
                    submitReply(text);
                }
            }
        } else if (id == R.id.new_msg) {
            hideNewMsgButton();
            ListView list = getInnerListView();
            if (list != null) {
                list.setSelection(0);
            }
        } else if (v.getTag() instanceof MessageDetail) {
            MessageDetail m = (MessageDetail) v.getTag();
            if (id == R.id.avatar || id == R.id.name) {
                startPersonInfo(m.getFromUserId(), m.getFromUserName());
            } else if (id == R.id.reply) {
                showReplyPanel(m, v);
            } else if (id == R.id.like) {
                // The like is sent only when both the message id and the group number are known.
                if (m.getMsgId() != null && groupNumber != null) {
                    initHandler();
                    messageManager.praise(m.getMsgId(), groupNumber, UserInfo.getInstance().getUserId(),
                            0, getContentUri(), new ResponseCallback(this));
                }
            } else if (id == R.id.more) {
                showMoreActions(m);
            } else {
                onMessageClick(m.getMsgId(), v);
            }
        }
    }

    /**
     * Forward is always item 0; delete is item 1 and appears only for the user's own message when
     * supportsDelete is true, so any choice other than 0 is delete.
     */
    private void showMoreActions(final MessageDetail m) {
        final boolean own = StringUtils.equalsNullSafe(m.getFromUserId(), UserInfo.getInstance().getUserId());
        String[] actions = own && supportsDelete()
                ? new String[] {getString(R.string.card_message_list_forward), getString(R.string.delete)}
                : new String[] {getString(R.string.card_message_list_forward)};
        new AlertDialog.Builder(getActivity()).setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = SelectGroupsToForward.newIntent(getActivity(), m.getMsgId(), groupNumber);
                    SelectGroupsToForward.putMsgType(intent, m.getType());
                    startActivity(intent);
                } else {
                    // Deleting needs a second confirmation; only its positive button acts,
                    // carrying the message id.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.card_message_list_delete_confirm_msg)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.ok, new DeleteConfirmListener(CardMessageListFragment.this, m.getMsgId()))
                            .show();
                }
            }
        }).show();
    }

    /** 删除自己的消息：本地标记删除后通知服务器 */
    final void deleteMessage(String msgId) {
        // Ignored without a message id or a group number.
        if (msgId != null && groupNumber != null) {
            messageManager.deleteMessage(getContentUri(), groupNumber, msgId, UserInfo.getInstance().getUserId(), 0);
        }
    }

    // ---- 回复 ----

    private void showReplyPanel(MessageDetail m, View anchor) {
        // Without a reply panel, or when replies are unsupported, the reply button opens the
        // message instead.
        if (replyPanel == null || !supportsReply()) {
            onMessageClick(m.getMsgId(), anchor);
            return;
        }
        // The id is kept until submitReply or hideReplyPanel, so only one message is being
        // answered at a time.
        replyMessageId = m.getMsgId();
        replyInput.setHint(R.string.reply_footer_panel_hint_text);
        replyPanel.setVisibility(View.VISIBLE);
        replyInput.requestFocus();
        Object position = anchor.getTag(R.id.tag_position);
        ListView list = getInnerListView();
        // The scroll values and the delayed ScrollRestoreRunnable are set up only when the card
        // carries an Integer tag_position and the inner list exists.
        if (position instanceof Integer && list != null) {
            scrollOffset = (Integer) position + list.getHeaderViewsCount();
            View row = (View) anchor.getTag(R.id.tag_convert_view);
            scrollTarget = row == null ? 0 : row.getHeight();
            handler.postDelayed(new ScrollRestoreRunnable(this), 300);
        }
        handler.post(new ActivityDisplayRunnable(this));
    }

    /**
     * replyMessageId is cleared even when the panel is already hidden, so a later send does
     * nothing until a reply is started again.
     */
    protected final void hideReplyPanel() {
        if (replyPanel != null && replyPanel.getVisibility() == View.VISIBLE) {
            replyPanel.hideKeyboard();
            handler.post(new HideViewRunnable(this));
        }
        replyMessageId = null;
    }

    /** 回复正在回复的消息：先存入本地库，再发给服务器（/rest/reply/add.json） */
    final void submitReply(String text) {
        if (replyMessageId == null) {
            return;
        }
        // Parsed first, so an id that is not a number stops the reply before anything is saved.
        long msgId;
        try {
            msgId = Long.parseLong(replyMessageId);
        } catch (NumberFormatException e) {
            // 还没有发送成功的消息不能回复
            return;
        }
        String userId = UserInfo.getInstance().getUserId();
        ReplyInfo reply = new ReplyInfo();
        reply.setParentId(msgId);
        reply.setGroupId(groupNumber);
        reply.setContent(text);
        Utility.fillSenderInfo(reply);
        // The input is cleared and the request sent only when the local save returns non-null;
        // otherwise the typed text stays in the input.
        if (MessageManager.saveLocalReply(getActivity(), reply, userId, null) != null) {
            replyInput.setText("");
            initHandler();
            messageManager.addReply(reply, userId, new ResponseCallback(this));
            KeyboardUtils.hideSoftInput(getActivity(), replyInput);
            hideReplyPanel();
        }
    }

    /**
     * 一个计数：未读的阶段、规模变化等。
     */
    public static final class CountIndicator {
        /**
         * Written by applyUnreadResult for the first indicator.
         */
        private int count;

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * 群里加入了成员：重新读取消息并同步
     */
    static final class AddPersonReceiver extends BroadcastReceiver {
        /**
         * The fragment whose group number is compared and whose handler receives the deferred
         * refresh.
         */
        final CardMessageListFragment this$0;

        AddPersonReceiver(CardMessageListFragment fragment) {
            this$0 = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other groups, or arriving while the fragment is detached, are
            // ignored. The work is posted to the fragment's handler, so onDestroyView can still
            // cancel it.
            if (this$0.isAdded() && StringUtils.equalsNullSafe(intent.getStringExtra("group_number"), this$0.groupNumber)) {
                this$0.handler.post(new DeferredRefreshRunnable(this));
            }
        }
    }
}
