/*
 * Shows the message cards tied to one contact in a group, with a keyword search header, a title
 * bar naming the contact, and a button to chat or to publish. onCreate reads the contact and group
 * from the arguments and the local store. onActivityCreated picks the message URI, registers a
 * content observer, starts loader 1 and requests a sync. The loader and the sync requests share
 * searchKeyword and contactUri, and every keyword change resets and reloads the loader.
 * Contact-store changes and title-bar switches go through handler messages 1 to 3, which
 * handleMessage processes.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageRecordQuery;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.MessageLoader;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.GroupDataRequest;
import cn.soldalix.groups.logic.transport.data.TsResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.PersonInfo;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.UserInfoInGroup;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.view.PersonCardHeaderView;
import cn.soldalix.groups.ui.view.ReplyFooterPanel;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.ui.view.picker.DatePickerBase;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.Date;

/**
 * 个人空间
 */
public final class PersonSpaceFragment extends CardMessageListFragment implements Handler.Callback, SearchBar.SearchListener {

    /**
     * onCreate reads the arguments without a null check, so extras must be set. They need a
     * non-blank "contact_id", or the hosting activity is finished.
     */
    public static PersonSpaceFragment newInstance(Bundle extras) {
        PersonSpaceFragment fragment = new PersonSpaceFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    protected boolean isLoaderEnabled() {
        // Returns false; this fragment starts its own loader in onActivityCreated.
        return false;
    }

    @Override
    protected int getSyncType() {
        return 2;
    }

    /**
     * Built once by onCreateLoader and reused afterwards. While it is null, keyword changes only
     * update searchKeyword.
     */
    private MessageLoader.KeywordLoader listLoader;
    private TextView titleText;
    private String contactId;
    private String contactAvatar;
    private String title;
    private DataHelper.GroupStudent contactInfo;
    private View titleBar;
    /**
     * Handler(Callback) binds to the looper of the thread that constructs the fragment, and
     * messages sent to it run handleMessage there.
     */
    private Handler handler = new Handler(this);
    private ContactChangeObserver contactObserver;
    /**
     * Chosen in onActivityCreated before initLoader, because onCreateLoader, getContactUri and
     * both request builders read it.
     */
    private Uri contactUri;
    private PersonCardHeaderView headerView;
    protected DatePickerBase datePicker;

    /**
     * Records the first visible item on each onScroll call.
     */
    private int scrollPosition;
    private boolean titleBarShown;
    private EditText searchInput;
    /**
     * Null or typed text; a blank value is sent to the server as a null keyword.
     */
    private String searchKeyword;

    @Override
    protected int getLayoutResId() {
        return R.layout.person_space;
    }

    @Override
    protected void addSearchHeader() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The search bar is inflated against the list so it can become a list header. Its edit
        // field is kept so scrolling can hide the keyboard.
        View view = inflater.inflate(R.layout.search_message_type, getInnerListView(), false);
        SearchBar searchBar = (SearchBar) view.findViewById(R.id.search_bar);
        searchBar.setSearchListener(this);
        searchInput = searchBar.getSearchEdit();
        getInnerListView().addHeaderView(view);

        // Clicks on the search image are handled in onClick under R.id.search_img.
        view.findViewById(R.id.search_img).setOnClickListener(this);
    }

    @Override
    public void syncGroup(String keyword) {
        // The keyword is stored first, so the sync request and the loader both see the new value.
        searchKeyword = keyword;
        requestSync();
        if (listLoader != null) {
            listLoader.setContentKeyword(searchKeyword);
            // The loader's cursor is reset before onContentChanged, so the reload starts over
            // rather than continuing from the previous position.
            listLoader.setCursor(null, -1L);
            listLoader.onContentChanged();
        }
    }

    @Override
    public void openPersonInfo(String contactId, String contactName) {
        // Nothing opens while groupNumber is null. A RESULT_OK reply under request code 1 makes
        // onActivityResult call popOrFinish.
        if (groupNumber != null) {
            startActivityForResult(PersonInfo.newIntent(getActivity(), contactId,
                    groupNumber, contactName, true), 1);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onContentViewReady(View view) {
        super.onContentViewReady(view);
        // The date picker is found in onViewCreated and is always hidden in this screen; the null
        // check covers layouts without it.
        if (datePicker != null) {
            datePicker.setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleResponse(TransportResponse response) {
        super.handleResponse(response);
        if (isAdded()) {
            switch (response.getHeader().getType()) {
                case 1045: {
                    // The response code must be 1 and a ts present; the contact id and ts fill
                    // %1$s and %2$s. For example, contact "42" with ts 1000 gives
                    // "/rest/message/report?userId=42&mid=1000", which opens in a web page.
                    TsResp resp = (TsResp) response.getData();
                    if (resp != null && resp.getCode() == 1) {
                        if (resp.getTs() != null) {
                            String encodeUrl = ServerUrls.formatUrl
                                    ("/rest/message/report?userId=%1$s&mid=%2$s", contactId,
                                            String.valueOf(resp.getTs()));
                            Intent intent = ViewWebPage.createIntent(getActivity(), null, encodeUrl);
                            startActivity(intent);
                        }
                    } else {
                        ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onSearchSubmitted(String contactId, String contactName) {

        // The flag is set before the profile opens and a refresh is scheduled.
        searchTriggered = true;
        openPersonInfo(contactId, contactName);
        scheduleRefresh();
    }

    @Override
    public void onSearchCleared() {
        // Does what syncGroup does, but with no keyword, so the full unfiltered list reloads.
        searchKeyword = null;
        requestSync();
        if (listLoader != null) {
            listLoader.setContentKeyword(searchKeyword);
            listLoader.setCursor(null, -1L);
            listLoader.onContentChanged();
        }
    }

    @Override
    protected void populateRequest(GroupDataRequest request) {
        request.setGroupId(groupNumber);
        request.setFieldName("groupId");
        // contactId is non-blank after onCreate, but Long.parseLong still throws
        // NumberFormatException if it is not numeric.
        request.setUserId(Long.parseLong(contactId));
        if (!StringUtils.isBlank(searchKeyword)) {
            request.setKeyword(searchKeyword);
        } else {
            request.setKeyword((String) null);
        }
        // The ids of locally stored records are sent from time 0, covering everything cached for
        // this contact under the current type filters.
        request.setDatas(MessageRecordQuery.queryLocalRecordIds(getActivity(), contactUri,
                groupNumber, 0L, UserInfo.getInstance().getUserId(), contactId, getTypeFilters(), getFilteredTypes()));
    }

    /**
     * 启动个人信息界面
     *
     * @param contactId 联系人id
     */
    @Override
    protected void startPersonInfo(String contactId, String contactName) {
        startActivityForResult(PersonInfo.newIntent(getActivity(), contactId,
                groupNumber, contactName, true), 1);
    }

    @Override
    protected void populateDatedRequest(GroupDataRequest request) {
        request.setGroupId(groupNumber);
        request.setFieldName("groupId");
        request.setUserId(Long.parseLong(contactId));
        if (!StringUtils.isBlank(searchKeyword)) {
            request.setKeyword(searchKeyword);
        } else {
            request.setKeyword((String) null);
        }
        getActivity();
        // The start time is parsed as GMT; an unparsable value falls back to 0L, which makes the
        // request match the undated one in populateRequest.
        Date date = TimeFormatUtil.parseGmtTime(request.getStartTime());
        request.setDatas(MessageRecordQuery.queryLocalRecordIds(getActivity(), contactUri, groupNumber,
                date == null ? 0L : date.getTime(), UserInfo.getInstance().getUserId(), contactId, getTypeFilters(), getFilteredTypes()));
    }

    @Override
    protected Uri getContactUri() {
        return contactUri;
    }

    @Override
    public boolean isFooterShown() {
        ReplyFooterPanel p = getReplyPanel();
        // True only when a reply panel exists and is visible.
        return p != null && p.getVisibility() == View.VISIBLE;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This repeats the blank check from onCreate, because onCreate only calls finish and does
        // not stop the lifecycle.
        if (!StringUtils.isBlank(contactId)) {
            final Context context = getActivity();
            final ContentResolver cr = context.getContentResolver();
            if (contactObserver == null) {
                contactObserver = new ContactChangeObserver(handler);
            }
            // notifyForDescendants is true, so changes under any child URI also reach the
            // observer. onDestroyView unregisters it.
            cr.registerContentObserver(CacheContract.Gr.URI,true, contactObserver);
            initHandler();
            showTitleBar();
            // Another person's space reads from the person-space URI, while the user's own space
            // reads the group's message URI.
            if (!contactId.equals(UserInfo.getInstance().getUserId())) {
                contactUri = CacheContract.M.PS_URI;
            } else {
                contactUri = MessageManager.buildMessageUri(groupNumber);
            }
            // The cache is loaded only after contactUri is set, since the local queries depend on
            // it.
            loadCachedItems();
            initHandler();
            Bundle b = new Bundle(2);
            b.putString("group_id", groupId);
            b.putString("group_number", groupNumber);
            // onCreateLoader builds the loader from the fragment's fields and the contactUri
            // chosen above.
            getLoaderManager().initLoader(1, b, this);
            // Pull-to-refresh is turned off; data arrives through requestSync and the loader
            // instead.
            getSwipeLayout().setPullRefreshEnabled(false);
            requestSync();
        } else {
            Activity activity = getActivity();
            activity.finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Anything other than RESULT_OK with data goes to the superclass. A confirmed profile
        // result, request code 1, pops this screen or finishes the activity.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1:
                popOrFinish();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean handleMessage(Message msg) {
        // Returning false lets the Handler's own handleMessage run after this method.
        switch (msg.what) {
            // 联系人数据变化, 重新读取名称和头像
            case 1:
                 // Triggered by ContactChangeObserver. The title follows the stored name even when
                 // it is null, but the avatar changes only when the stored one is non-blank.
                 contactInfo = DataHelper.GroupStudent.queryLatest(getActivity(), groupNumber, contactId, UserInfo.getInstance().getUserId());
                if (contactInfo != null) {
                    if (!StringUtils.isBlank(contactInfo.getAvatar())) {
                        contactAvatar = contactInfo.getAvatar();
                    }
                    title = contactInfo.getName();
                    titleText.setText(StringUtils.nullToEmpty(title));
                }
                break;
            // 显示标题栏背景
            case 2:
                // Case 2 applies the opaque background only when the bar is currently transparent,
                // and flips the flag so repeats do nothing.
                if (!titleBarShown) {
                    titleBar.setBackgroundResource(R.drawable.bg_title_bar);
                    titleBarShown = !titleBarShown;
                    titleText.setVisibility(View.VISIBLE);
                }
                break;
            // 标题栏切换为透明
            case 3:
                // Case 3 makes the bar transparent, hides the title text and flips titleBarShown.
                titleBar.setBackgroundResource(R.drawable.bg_title_transculent);
                titleText.setVisibility(View.GONE);
                titleBarShown = !titleBarShown;
                break;
        }
        return false;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // The first call builds the loader in a disabled state with the current filters and
        // keyword. Later calls reuse the same instance, updating the keyword and forcing a reload.
        if (listLoader == null) {
            Context context = getActivity();

            listLoader = new MessageLoader.KeywordLoader(context, groupId, groupNumber, UserInfo.getInstance().getUserId(), supportsReply(),
                    supportsShare(), supportsDelete(), supportsCopy(), contactId, contactUri);
            listLoader.setEnabled(false);
            // These casts require the fragment, through its superclass, to implement each supplier
            // interface; otherwise they throw ClassCastException.
            listLoader.setReceiptSupplier((MessageRecordQuery.ReceiptSupplier) this);
            listLoader.setChatItemSupplier((MessageRecordQuery.ChatItemSupplier) this);
            listLoader.setMediaSupplier((MessageRecordQuery.MediaSupplier) this);
            listLoader.setTypeFilters(defaultTypes);
            listLoader.setTypeFilters(getTypeFilters());
            listLoader.setExcludeTypes(getFilteredTypes());
            listLoader.setContentKeyword(searchKeyword);
        } else {
            listLoader.setContentKeyword(searchKeyword);
            listLoader.onContentChanged();
        }

        return listLoader;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_btn:
            case R.id.title_right_img_btn:
                // The user's own space opens the publish screen for this group; anyone else's
                // space opens a chat with that contact, using the current title and avatar.
                if (StringUtils.equalsNullSafe(contactId, UserInfo.getInstance().getUserId())) {
                    startActivity(PublishMessage.newIntent(getActivity(), groupId, groupNumber, groupName, groupType));
                } else {
                    startActivity(Chat.newIntentWithDetails(getActivity(), contactId, "1", title,
                            contactAvatar, groupNumber, null, false));
                }
                break;
            case R.id.space_header:
                // Tapping the space header shows the contact's details within this group.
                startActivity(UserInfoInGroup.createIntent(getActivity(), groupNumber, groupType, contactId));
                break;
            case R.id.search_img:
                // The message-id request is sent only for a known contact; its reply is delivered
                // to this fragment's callback.
                if (!StringUtils.isBlank(contactId)) {
                    initHandler();
                    MessageManager.getInstance(getActivity().getApplicationContext())
                            .requestMessageMid(groupNumber, null, contactId, new ResponseCallback(this));
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A blank contact id finishes the activity and leaves every group field unset.
        contactId = args.getString("contact_id");
        if (StringUtils.isBlank(contactId)) {
            getActivity().finish();
        } else {
            groupId = args.getString("group_id");
            groupNumber = args.getString("group_number");
            groupName = args.getString("group_name");
            groupType = args.getString("group_type");
            contactAvatar = args.getString("contact_avatar");
            title = args.getString("title");
            // The local store takes priority over the arguments: its name replaces the title, and
            // its avatar replaces the argument avatar only when non-blank. typeFlag is true only
            // when the stored type is "1".
            contactInfo = DataHelper.GroupStudent.queryLatest(getActivity(), groupNumber, contactId,UserInfo.getInstance().getUserId());
            if (contactInfo != null) {
                title = contactInfo.getName();
                if (!StringUtils.isBlank(contactInfo.getAvatar())) {
                    contactAvatar = contactInfo.getAvatar();
                }
                if ("1".equals(contactInfo.getType())) {
                    typeFlag = true;
                } else {
                    typeFlag = false;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // The superclass handles the scroll first; only the first visible position is recorded
        // here.
        scrollPosition = firstVisibleItem;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the registration in onActivityCreated, so no change notifications arrive
        // after the view is gone.
        if (contactObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contactObserver);
        }
        if (headerView != null) {
            headerView.release();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        // Any scroll state change hides the soft keyboard opened from the search field.
        KeyboardUtils.hideSoftInput(getActivity(), searchInput);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Looked up before super.onViewCreated, so the field is already set during the
        // superclass's view setup, where onContentViewReady hides it.
        datePicker = (DatePickerBase) view.findViewById(R.id.date_picker);
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        titleBar = view.findViewById(R.id.title_bar);
        titleText = (TextView) view.findViewById(R.id.title_text_1);
        // The title may still be null from the arguments, so it is shown as empty text until case
        // 1 of handleMessage updates it.
        titleText.setText(StringUtils.nullToEmpty(title));
        if (groupName != null) {
            ((TextView) view.findViewById(R.id.sub_title_text)).setText(groupName);
        }

        // The add button shows only in your own space and only for group types other than "12",
        // "13" and "14"; another person's space offers a chat.
        if (StringUtils.equalsNullSafe(contactId, UserInfo.getInstance().getUserId()) && !"12".equals(groupType) && !"13".equals(groupType) && !"14".equals(groupType)) {
            ViewUtil.showRightImageButton(view, R.drawable.ic_add, this);
        } else if (!StringUtils.equalsNullSafe(contactId, UserInfo.getInstance().getUserId())) {
            ViewUtil.showRightTextButton(view, R.string.person_space_chat, this);
        }

    }

    /**
     * 内容改变监控
     */
    private final class ContactChangeObserver extends ContentObserver {
        private Handler handler;

        public ContactChangeObserver(Handler h) {
            // Passing the handler to ContentObserver makes onChange run on that handler's thread.
            super(h);
            this.handler = h;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Only while added does it post message 1, so the contact re-query in handleMessage
            // runs on the handler's thread.
            if (isAdded()) {
                handler.sendEmptyMessage(1);
            }
        }
    }
}
