/*
 * Shows one course submission: a list header with the attachment tile, author, rating and counters
 * sits above a list of replies, with a reply footer at the bottom. onCreate reads the category,
 * type, message id and title from the arguments. onViewCreated builds the header and list and
 * starts loader 2. onActivityCreated queries the course, registers a content observer and requests
 * the first page of replies. Server pages arrive in onMessageReceived, which moves the
 * CommentLoader's fromTime; loader results reach ReplyListAdapter in onLoadFinished, and data
 * changes come back through handler4 as message 1, which calls refreshCourseView. Protected hooks
 * for the header layout, rating visibility, URIs, source code and extension can be overridden by
 * subclasses.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.CommentLoader;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.provider.model.UserProfile;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.ReplyInfo;
import cn.soldalix.groups.logic.transport.data.ReplyListResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.SelectReport;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewFile;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.EmojiHelper;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.ItemClickDispatcher;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.ui.view.PopupHelper;
import cn.soldalix.groups.ui.view.ReplyFooterPanel;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.util.FileOpener;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own listener for the list, loader, handler, dialogs and menus, so most of its
 * behaviour is chosen by a view id, loader id, menu code or message code inside the callbacks
 * below.
 */
public class CourseInfoFragment extends BaseFragment implements DialogInterface.OnDismissListener, Handler.Callback,
        LoaderManager.LoaderCallbacks,
        View.OnClickListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        MGSwipeRefreshListView.LoadListener,
        OptionsDialog.OnItemSelectedListener, ItemClickDispatcher.ItemSelectListener {
    private DetectKeyboardRelativeLayout window;
    private MGSwipeRefreshListView listView;
    /**
     * Submission row loaded by refreshCourseView. It stays null until the first query, and the
     * menu handlers return early while it is null.
     */
    private DataHelper.Submission course;
    /**
     * First attachment of the course, set in refreshCourseView. Title menu entries 3 and 4 and
     * taps on the icon act on it, and openCourseFile returns at once while it is null.
     */
    private DataHelper.Attachment courseFile;

    private ReplyListAdapter replyAdapter;
    /**
     * Created on the first onCreateLoader call for id 2. onMessageReceived sets its fromTime to
     * the creation time of the last fetched reply and forces a reload.
     */
    private CommentLoader replyLoader;
    /**
     * Becomes false once a server page holds fewer than 20 replies. It is copied into the adapter
     * before each bind, where it picks the background of the last row.
     */
    private boolean hasMore = true;

    /**
     * Registered in onActivityCreated only when the course exists and unregistered in
     * onDestroyView. Being non-null also keeps the observer from being registered twice.
     */
    private CourseContentObserver contentObserver;
    private Dialog evaluateDialog;
    private RatingBar evaluateBar;

    private ScaleFixedImageView iconWrapper;
    private ImageView icon;
    private TextView fileType;
    private TextView fromUserName;
    private TextView schoolName;
    private RatingBar ratingBar;
    private TextView reviewCount;
    private TextView lookCount;
    private TextView collectCount;
    private TextView evaluateView;
    private TextView sectionTitle;

    private ReplyFooterPanel footerPanel;
    private FaceEditText replyInput;
    /**
     * Target of the next reply, set when another user's reply is tapped; null means a plain reply
     * to the course. Sending does not clear it, so later sends keep the same target until the user
     * taps their own reply.
     */
    private String replyToUserId;
    private String replyToUserName;

    /**
     * Built with this fragment as its Callback, so messages go to handleMessage on the Looper of
     * the thread that constructs the fragment.
     */
    private Handler handler4 = new Handler(this);
    private CourseManager requester;
    private OptionsDialog itemMenu;
    private OptionsDialog titleMenu;


    /**
     * Read from the arguments in onCreate. msgId is later passed to Long.parseLong as the parent
     * id of every reply, so sending a reply needs a numeric msg_id.
     */
    private String msgId;
    private String categoryId;
    private int type;
    private String title1;

    /**
     * Inflated as the list header in onViewCreated. A replacement layout must contain
     * icon_wrapper, icon, file_type and section_title, plus the rating ids whenever
     * showsRatingInfo returns true.
     */
    protected int getHeaderLayoutId() {
        return R.layout.course_info_header_view;
    }

    /**
     * When false, the rating views are never looked up or filled, the lookCourse request is
     * skipped, and the title menu offers no collect or report entries.
     */
    protected boolean showsRatingInfo() {
        return true;
    }

    /**
     * Reply content URI used by the loader, the local save, status updates, deletes and every
     * reply request.
     */
    protected Uri getReplyUri() {
        return CacheContract.Reply.CR_URI;
    }

    /**
     * Attachment URI. It is observed for changes and passed to VideoPlayer and ViewFile.
     */
    protected Uri getCourseUri() {
        return CacheContract.Atta.CATTA_URI;
    }

    /**
     * Passed to VideoPlayer and ViewFile when the attachment is opened.
     */
    protected String getSourceCode() {
        return "1014";
    }

    protected Uri buildCategoryUri(String categoryId) {
        return CourseManager.courseUri(categoryId);
    }

    /**
     * Uses the current type field and the signed-in user id. A null result makes refreshCourseView
     * finish the activity.
     */
    protected DataHelper.Submission queryCourse(String id, String categoryId) {
        return DataHelper.Submission.queryByType(getActivity(), buildCategoryUri(categoryId),
                id, type, UserInfo.getInstance().getUserId());
    }

    /**
     * A non-blank value is stored as the extension of every outgoing ReplyInfo; the default empty
     * string means no extension is set.
     */
    protected String getExtraSource() {
        return "";
    }

    /**
     * Handles the long-press menu built in onItemLongClick; the codes match the addItem calls
     * there.
     */
    private OptionsDialog.OnItemSelectedListener ItemMenuListener = new OptionsDialog.OnItemSelectedListener() {
        public void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
            switch (item.getCode()) {
                case 0x0://重发消息
                    if (selectedItem == null) {
                        return;
                    }
                    // The resend path rebuilds the reply from the stored row and sends it again;
                    // selectedItem is then cleared.
                    addReply(selectedItem);
                    selectedItem = null;
                    break;
                case 0x1://复制
                    if (selectedText == null) {
                        return;
                    }
                    Utility.copyToClipboard(getActivity(), selectedText);
                    break;
                case 0x2://删除
                    // Needs both the long-pressed reply id and the course id. The reply's local
                    // status decides between a server round trip and a local-only delete.
                    if (selectedMsgId != null && msgId != null) {
                        String rid = selectedMsgId;
                        String mid = msgId;
                        Uri uri = getReplyUri();
                        String userId = UserInfo.getInstance().getUserId();
                        int oldStatus = DataHelper.Delivery.getLocalStatus(getActivity(), uri,
                                rid, mid, userId);
                        // For these three statuses the row is first marked "d" locally and a
                        // request carrying only the reply id, sender info and optional extension
                        // goes to the server. Every other status just removes the row from the
                        // local store.
                        if (oldStatus == -10
                                || oldStatus == -11
                                || oldStatus == -15) {
                            ReplyInfo replyInfo = new ReplyInfo();
                            // The reply id must be numeric here, or Long.parseLong throws
                            // NumberFormatException.
                            replyInfo.setId(Long.parseLong(rid));
                            Utility.fillSenderInfo(replyInfo);
                            if (!StringUtils.isBlank(getExtraSource())) {
                                replyInfo.setExtension(getExtraSource());
                            }
                            DataHelper.Delivery.updateStatus(getActivity(), getReplyUri(), rid,
                                    UserInfo.getInstance().getUserId(), "d");
                            getMessageRequester().addReplyWithCallback(replyInfo, userId,
                                    getReplyUri(),
                                    new ResponseCallback(CourseInfoFragment.this));
                        } else {
                            DataHelper.Delivery.deleteByRidMid(getActivity(), uri, rid, mid, userId);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Handles the title menu built in onClick: 1 collect, 2 uncollect, 3 download, 4 open, 5
     * report.
     */
    private OptionsDialog.OnItemSelectedListener TitleMenuListener = new OptionsDialog.OnItemSelectedListener() {
        public void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
            if (course == null) {
                return;
            }

            switch (item.getCode()) {
                case 1:
                    // The fifth argument is 1 for collect and 0 for uncollect, matching the menu
                    // labels.
                    getMessageRequester().collectCourse(UserInfo.getInstance().getUserId(), categoryId, type,
                            msgId, 1, new ResponseCallback(CourseInfoFragment.this));
                    break;
                case 2:
                    getMessageRequester().collectCourse(UserInfo.getInstance().getUserId(), categoryId, type,
                            msgId, 0, new ResponseCallback(CourseInfoFragment.this));
                    break;
                case 3:
                case 4:
                    // Both download and open pass force = true. A file whose ls is not 100 then
                    // skips the local-open attempt and goes straight to ViewFile.
                    openCourseFile(true);
                    break;
                case 5:
                    startActivity(SelectReport.createIntent(getActivity(),
                            msgId, "2"));
                    break;

            }
        }
    };

    /**
     * The bundle must hold a non-blank "category_id", or onCreate finishes the activity. It may
     * also hold "type", "msg_id" and "title".
     */
    public static CourseInfoFragment newInstance(Bundle bundle) {
        CourseInfoFragment fragment = new CourseInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private ReplyListAdapter getReplyAdapter() {
        if (replyAdapter == null) {
            replyAdapter = new ReplyListAdapter(getActivity());
        }
        return replyAdapter;
    }

    /**
     * Created lazily from the application context, not from the activity, and reused for every
     * request the fragment sends.
     */
    private CourseManager getMessageRequester() {
        if (requester == null) {
            requester = new CourseManager(getActivity().getApplicationContext());
        }
        return requester;
    }

    /**
     * The layout must provide pull_list, window and footer_panel_stub, which onViewCreated looks
     * up.
     */
    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.course_info, container, false);
    }

    /**
     * Set in onItemLongClick and read by ItemMenuListener once the user picks an entry.
     */
    private String selectedMsgId;
    private String selectedText;
    private DataHelper.Delivery selectedItem;

    /**
     * Builds the resend request from a stored row: the same content, sender info, the profile name
     * and avatar when a profile exists, msgId as parent, the original reply id as refId, and the
     * target user when present. Unlike the send button, it does not save a new local row first; it
     * sends straight away.
     */
    private void addReply(DataHelper.Delivery selectedItem) {
        if (selectedItem == null) {
            return;
        }
        String userId = UserInfo.getInstance().getUserId();
        ReplyInfo replyInfo = new ReplyInfo();
        replyInfo.setContent(selectedItem.getContent());
        Utility.fillSenderInfo(replyInfo);
        UserProfile profile = UserProfile.queryProfile(getActivity(), UserInfo.getInstance().getUserId());
        if (profile != null) {
            replyInfo.setFromUserName(profile.getName());
            replyInfo.setFromUserAvatar(profile.getAvatar());
        }
        // Throws NumberFormatException if msg_id was missing or not numeric.
        replyInfo.setParentId(Long.parseLong(msgId));
        replyInfo.setRefId(selectedItem.getReplyId());
        if (!StringUtils.isBlank(selectedItem.getToUserId())) {
            // The stored target id must be numeric when it is not blank.
            replyInfo.setUserId(Long.parseLong(selectedItem.getToUserId()));
        }
        if (!StringUtils.isBlank(selectedItem.getToUserName())) {
            replyInfo.setUserName(selectedItem.getToUserName());
        }
        if (!StringUtils.isBlank(getExtraSource())) {
            replyInfo.setExtension(getExtraSource());
        }
        getMessageRequester().addReply(replyInfo, userId, getReplyUri());
    }

    /**
     * Both OptionsDialogs use this fragment as their listener, so the dialog's identity decides
     * which menu handler runs.
     */
    @Override
    public final void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
        if (dialog == itemMenu) {
            ItemMenuListener.onItemSelected(dialog, item);
        } else if (dialog == titleMenu) {
            TitleMenuListener.onItemSelected(dialog, item);
        }

    }

    /**
     * Uses the same codes as TitleMenuListener. Any showing floating popup is dismissed and
     * dropped first, even when the course is not loaded.
     */
    @Override
    public final void onItemSelected(ItemClickDispatcher.Choice choice, Object arg) {
        int code = choice.getValue();
        if (floatingPanel != null && floatingPanel.isPopupShowing()) {
            floatingPanel.dismissPopup();
            floatingPanel = null;
        }
        if (course == null) {
            return;
        }
        switch (code) {
            case 1:
                getMessageRequester().collectCourse(UserInfo.getInstance().getUserId(), categoryId, type,
                        msgId, 1, new ResponseCallback(CourseInfoFragment.this));
                break;
            case 2:
                getMessageRequester().collectCourse(UserInfo.getInstance().getUserId(), categoryId, type,
                        msgId, 0, new ResponseCallback(CourseInfoFragment.this));
                break;
            case 3:
            case 4:
                openCourseFile(true);
                break;
            case 5:
                startActivity(SelectReport.createIntent(getActivity(), msgId, "2"));
                break;
        }
    }

    /**
     * Only header type 2823 is handled. The list leaves its loading state, and a code of 1 counts
     * as success.
     */
    @Override
    protected final void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // Returns after the base handling when the fragment is detached, because listView and the
        // loader belong to the view.
        if (!isAdded()) {
            return;
        }
        // This local type is the response header type and hides the course type field.
        int type = response.getHeader().getType();
        switch (type) {
            case 2823: {
                listView.showLoadMore();
                ReplyListResponse r = (ReplyListResponse) response.getData();
                if (r != null && r.getCode() == 1) {
                    List<ReplyInfo> list = r.getReplys();
                    if (list != null && !list.isEmpty()) {
                        // The last reply in the page sets the loader's fromTime, so the loader
                        // re-reads from that point. A creation time that cannot be parsed leaves
                        // time at 0, and then the loader is not touched.
                        ReplyInfo last = list.get(list.size() - 1);
                        long time = 0;
                        Date date = TimeFormatUtil.parseGmtTime(last.getCreateTime());
                        if (date != null) {
                            time = date.getTime();
                        }
                        if (replyLoader != null && time > 0) {
                            replyLoader.setFromTime(time);
                            replyLoader.onContentChanged();
                        }
                    }
                    // A full page is 20 items. For example, 20 returned replies keep load-more on,
                    // and 7 replies turn it off.
                    hasMore = list != null && list.size() >= 20;
                    listView.setLoadMoreEnabled(hasMore);
                }
            }
            break;
        }
    }

    /**
     * Pull-to-refresh is disabled in onViewCreated, so no work is done here.
     */
    @Override
    public final void onRefresh(MGSwipeRefreshListView view) {
    }

    /**
     * Asks for the next page starting at the creation time of the last row in the adapter. An
     * empty list sends 0, the same value as the first request in onActivityCreated.
     */
    @Override
    public final void onLoadMore(MGSwipeRefreshListView view) {
        List<DataHelper.Delivery> list = getReplyAdapter().getItems();
        long fromTime = 0;
        if (list != null && !list.isEmpty()) {
            DataHelper.Delivery last = list.get(list.size() - 1);
            if (last != null) {
                fromTime = last.getCreateTime();
            }
        }
        initHandler();
        getMessageRequester().listReplies(msgId, fromTime, UserInfo.getInstance().getUserId(), getReplyUri(), new ResponseCallback(this));
    }

    /**
     * Message 1 comes from CourseContentObserver and re-queries the course and redraws the header.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                refreshCourseView();
                break;
        }
        return false;
    }

    /**
     * refreshCourseView runs first and may finish the activity if the course is gone. Observers
     * and requests are set up only when the course exists and no observer is registered yet;
     * onDestroyView clears the observer, so a recreated view registers again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshCourseView();
        if (course != null && contentObserver == null) {
            contentObserver = new CourseContentObserver(handler4);
            Uri uri = buildCategoryUri(categoryId);
            // The second argument, notifyForDescendants, is true, so changes to URIs under the
            // category and attachment URIs also reach the observer.
            getActivity().getContentResolver().registerContentObserver(uri, true, contentObserver);
            Uri atta = getCourseUri();
            getActivity().getContentResolver().registerContentObserver(atta, true, contentObserver);
            // The lookCourse request is sent only when rating info is shown and the course's isl
            // value is 0.
            if (showsRatingInfo() && course.getIsl() == 0) {
                getMessageRequester().lookCourse(UserInfo.getInstance().getUserId(), categoryId, msgId,
                        new ResponseCallback(this));
            }
            initHandler();
            getMessageRequester().listReplies(msgId, 0L, UserInfo.getInstance().getUserId(), getReplyUri(),
                    new ResponseCallback(this));
        }
    }

    /**
     * Dispatches by view id: the title bar buttons, the evaluate dialog and its buttons, the
     * footer controls and the attachment icon.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // The menu is rebuilt on every tap from the current course state: recycleItems clears
            // the old entries first. For example, the user's own course with a file whose ls is
            // 100 shows only "open course".
            if (course != null) {
                if (titleMenu == null) {
                    titleMenu = new OptionsDialog(getActivity());
                    titleMenu.setListener(this);
                } else {
                    titleMenu.recycleItems();
                }
                String userId = course.getFuId();
                if (showsRatingInfo()
                        && !StringUtils.equalsNullSafe(userId, UserInfo.getInstance().getUserId())) {
                    if (1 == course.getIsc()) {
                        titleMenu.addItem(2, getString(R.string.un_collect_course));
                    } else {
                        titleMenu.addItem(1, getString(R.string.collect_course));
                    }
                }
                if (courseFile != null) {
                    // An ls of 100 offers open (code 4); any other value offers download (code 3).
                    if (100 == courseFile.getLs()) {
                        titleMenu.addItem(4, getString(R.string.open_course));
                    } else {
                        titleMenu.addItem(3, getString(R.string.down_course));
                    }
                }
                if (showsRatingInfo() &&
                        !StringUtils.equalsNullSafe(userId, UserInfo.getInstance().getUserId())) {
                    titleMenu.addItem(5, getString(R.string.report));
                }
                titleMenu.show();
            }
        } else if (id == R.id.evaluate) {
            // The dialog is built once and reused. It has five stars starting at 0, and its OK and
            // Cancel buttons route back into this onClick.
            if (evaluateDialog == null) {
                evaluateDialog = new Dialog(getActivity(), R.style.dialog);
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View v1 = inflater.inflate(R.layout.evaluate_course, null);
                evaluateBar = (RatingBar) v1.findViewById(R.id.rating_bar);
                evaluateBar.setNumStars(5);
                evaluateBar.setRating(0);
                evaluateBar.setOnRatingBarChangeListener(new RatingRoundListener(this));
                v1.findViewById(R.id.cancel).setOnClickListener(this);
                v1.findViewById(R.id.ok).setOnClickListener(this);
                evaluateDialog.setContentView(v1);
                evaluateDialog.setOnDismissListener(this);
            }
            evaluateDialog.show();
        } else if (id == R.id.cancel) {
            if (evaluateDialog != null && evaluateDialog.isShowing()) {
                evaluateDialog.dismiss();
            }
        } else if (id == R.id.ok) {
            if (evaluateBar != null) {
                // The rating is cast to int, so it is truncated. A score of 0 shows a toast and
                // leaves the dialog open; any other score is submitted and the dialog closes.
                int score = (int) evaluateBar.getRating();
                if (score == 0) {
                    showShortToast(R.string.evaluate_score_empty_toast);
                } else {
                    getMessageRequester().submitScore(UserInfo.getInstance().getUserId(), categoryId,
                            msgId, score, new ResponseCallback(this));
                    if (evaluateDialog != null && evaluateDialog.isShowing()) {
                        evaluateDialog.dismiss();
                    }
                }
            }
        } else if (id == R.id.btn_primary) {
            footerPanel.onClick(v);
        } else if (id == R.id.text) {
            footerPanel.onClick(v);
        } else if (id == R.id.btn_ok) {
            if (replyInput != null) {
                // The text is trimmed, and blank input does nothing. The reply is saved as a local
                // row first. Only when that save returns a row is the input cleared, the keyboard
                // hidden and the request sent. The hint is reset either way.
                String text = replyInput.getText().toString().trim();
                if (text.length() > 0) {
                    String userId = UserInfo.getInstance().getUserId();
                    ReplyInfo replyInfo = new ReplyInfo();
                    replyInfo.setContent(text);
                    Utility.fillSenderInfo(replyInfo);
                    UserProfile profile = UserProfile.queryProfile(getActivity(), UserInfo.getInstance().getUserId());
                    if (profile != null) {
                        replyInfo.setFromUserName(profile.getName());
                        replyInfo.setFromUserAvatar(profile.getAvatar());
                    }
                    replyInfo.setParentId(Long.parseLong(msgId));
                    if (!StringUtils.isBlank(getExtraSource())) {
                        replyInfo.setExtension(getExtraSource());
                    }
                    if (replyToUserId != null) {
                        // The target id comes from a tapped row and must be numeric.
                        replyInfo.setUserId(Long.parseLong(replyToUserId));
                        if (replyToUserName != null) {
                            replyInfo.setUserName(replyToUserName);
                        }
                    }
                    DataHelper.Delivery selectedItem = MessageManager.saveLocalReply(getActivity(), replyInfo,
                            userId, getReplyUri());
                    if (selectedItem != null) {
                        replyInput.setText("");
                        footerPanel.hideKeyboard();
                        getMessageRequester().addReply(replyInfo, userId, getReplyUri());
                    }
                    if (replyInput != null) {
                        replyInput.setHint(R.string.reply_footer_panel_hint_text);
                    }
                }
            }
        } else if (id == R.id.icon) {
            // force = false, so a complete local copy is opened directly when one exists.
            openCourseFile(false);
        }
    }

    /**
     * A blank category finishes the activity and returns before type, msgId and title1 are read,
     * so they keep their defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        categoryId = bundle.getString("category_id");
        if (StringUtils.isBlank(categoryId)) {
            getActivity().finish();
            return;
        }
        type = bundle.getInt("type", 0);
        msgId = bundle.getString("msg_id");
        title1 = bundle.getString("title");
    }

    /**
     * Only id 2 is served. A later call reuses the existing loader and marks its content changed;
     * any other id returns null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch (id) {
            case 2: {
                if (replyLoader == null) {
                    replyLoader = new CommentLoader(getActivity(), msgId, UserInfo.getInstance().getUserId(), getReplyUri());
                } else {
                    replyLoader.onContentChanged();
                }
                loader = replyLoader;
            }
            break;
        }
        return loader;
    }

    /**
     * The observer is unregistered before pending handler messages are removed, so no queued
     * refresh runs against the destroyed view. Dialogs and menus are dismissed and nulled, so the
     * next view builds them again, and loader 2 is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (floatingPanel != null) {
            if (floatingPanel.isPopupShowing()) {
                floatingPanel.dismissPopup();
            }
            floatingPanel = null;
        }
        if (contentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
            handler4.removeCallbacksAndMessages(null);
        }
        if (evaluateDialog != null) {
            if (evaluateDialog.isShowing()) {
                evaluateDialog.dismiss();
            }
            evaluateDialog = null;
        }
        if (itemMenu != null) {
            itemMenu.dismiss();
            itemMenu.recycleItems();
            itemMenu = null;
        }
        getLoaderManager().destroyLoader(2);

        if (optionPopup != null) {
            optionPopup.clear();
        }
        if (titleMenu != null) {
            titleMenu.dismiss();
            titleMenu.recycleItems();
            titleMenu = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * Taps on header rows are ignored. Tapping your own reply clears the reply target and opens
     * the long-press menu instead. Tapping another user's reply makes them the target and swaps in
     * that target's draft.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView lv = (ListView) parent;
            if (position - lv.getHeaderViewsCount() < 0) {
                return;
            }
        }
        DataHelper.Delivery selectedItem = (DataHelper.Delivery) parent.getItemAtPosition(position);
        if (selectedItem == null) {
            return;
        }
        String id1 = selectedItem.getFromUserId();
        if (StringUtils.equalsNullSafe(id1, UserInfo.getInstance().getUserId())) {
            replyToUserId = null;
            replyToUserName = null;
            if (replyInput != null) {
                replyInput.setHint(R.string.reply_footer_panel_hint_text);
            }
            onItemLongClick(parent, view, position, id);
            return;
        }
        replyToUserId = id1;
        replyToUserName = selectedItem.getFromUserName();
        String replyId = selectedItem.getReplyId();

        // A draft key is replyId:userId. For example, reply 42 from user 7 gives "42:7", so each
        // row and author pair keeps its own draft.
        String newKey = String.format("%s:%s", replyId, id1);
        // The footer is shown and the keyboard opened only when the footer is hidden or the target
        // changes. Tapping the same row again just refreshes the hint.
        if (footerPanel != null && (footerPanel.getVisibility() != View.VISIBLE || !newKey.equals(currentReplyKey))) {
            footerPanel.setVisibility(View.VISIBLE);
            footerPanel.hidePanels();
            footerPanel.showKeyboard();
            if (!newKey.equals(currentReplyKey)) {
                // keep the unsent text of the previous reply target
                if (currentReplyKey != null) {
                    // Non-empty input is stored under the previous key. Empty input removes any
                    // earlier draft for that key, so it is not restored later.
                    if (replyInput.length() > 0) {
                        if (drafts == null) {
                            drafts = new HashMap<String, String>();
                        }
                        drafts.put(currentReplyKey, replyInput.getText().toString());
                    } else if (drafts != null) {
                        drafts.remove(currentReplyKey);
                    }
                }

                String draft = drafts != null ? drafts.get(newKey) : null;
                // A saved draft is parsed with EmojiHelper at the input face size so its face
                // codes render, and the cursor is placed at the draft's length.
                if (draft != null && draft.length() > 0) {
                    CharSequence faceText = EmojiHelper.getInstance(getActivity())
                            .parse(draft, 0, EmojiHelper.FaceProvider.getInputFaceSize(getActivity()));
                    replyInput.setText(faceText);
                    replyInput.setSelection(draft.length());
                } else {
                    replyInput.setText("");
                }
                currentReplyKey = newKey;
            }
        }
        // The hint is updated with the target's name even when the footer was already open for the
        // same target.
        if (replyInput != null) {
            replyInput.setHint(getString(R.string.reply_footer_panel_hint_reply_to, selectedItem.getFromUserName()));
        }
    }

    /**
     * Long-pressing a header row, a missing row or any row while the menu is showing is ignored.
     * The method always returns false, so the event is never marked as consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView lv = (ListView) parent;
            if (position - lv.getHeaderViewsCount() < 0) {
                return false;
            }
        }

        selectedItem = (DataHelper.Delivery) parent.getItemAtPosition(position);
        if (selectedItem == null
                || (itemMenu != null && itemMenu.isShowing())) {
            return false;
        }

        selectedMsgId = selectedItem.getReplyId();
        if (itemMenu == null) {
            itemMenu = new OptionsDialog(getActivity());
            itemMenu.setListener(this);
        } else {
            itemMenu.recycleItems();
        }
        selectedText = selectedItem.getContent();
        // Your own reply offers copy and delete, plus resend when its local state is -14, the same
        // state the adapter shows as "send failed". Other users' replies offer copy only.
        if (StringUtils.equalsNullSafe(selectedItem.getFromUserId(), UserInfo.getInstance().getUserId())) {
            if (selectedItem.getLocalState() == -14) {
                itemMenu.addItem(0x0, getString(R.string.resend));
            }
            itemMenu.addItem(0x1, getString(R.string.copy));
            itemMenu.addItem(0x2, getString(R.string.delete));
        } else {
            itemMenu.addItem(0x1, getString(R.string.copy));
        }
        itemMenu.show();

        return false;
    }

    /**
     * hasMore is pushed into the adapter before the data, so the rebind triggered by
     * notifyDataSetChanged uses the current value. A null result empties the list.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case 2:
                ReplyListAdapter a2 = getReplyAdapter();
                a2.setHasMore(hasMore);
                if (data == null) {
                    a2.setData(null);
                    a2.notifyDataSetChanged();
                } else {
                    ArrayList<DataHelper.Delivery> list = (ArrayList<DataHelper.Delivery>) data;
                    a2.setData(list);
                    a2.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Any scroll that is not idle hides the keyboard.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && footerPanel != null) {
            footerPanel.hideKeyboard();
        }
    }

    /**
     * Wires the list, builds the header, title bar and footer, and starts loader 2 last, once the
     * adapter is attached.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        listView.setOnItemClickListener(this);
        listView.getRefreshableView().setOnItemLongClickListener(this);
        listView.setLoadMoreEnabled(true);
        listView.setPullRefreshEnabled(false);
        listView.setLoadListener(this);
        listView.setPullRefreshEnabled(false);
        listView.setOnScrollListener(this);
        View headerView = LayoutInflater.from(getActivity()).inflate(getHeaderLayoutId(), (ViewGroup) listView.getRefreshableView(), false);
        iconWrapper = (ScaleFixedImageView) headerView.findViewById(R.id.icon_wrapper);
        icon = (ImageView) headerView.findViewById(R.id.icon);
        icon.setOnClickListener(this);
        fileType = (TextView) headerView.findViewById(R.id.file_type);
        // The rating views are looked up only when rating info is shown, so they stay null
        // otherwise and must not be touched.
        if (showsRatingInfo()) {
            fromUserName = (TextView) headerView.findViewById(R.id.from_user_name);
            schoolName = (TextView) headerView.findViewById(R.id.school_name);
            ratingBar = (RatingBar) headerView.findViewById(R.id.rating_bar);
            reviewCount = (TextView) headerView.findViewById(R.id.review_count);
            lookCount = (TextView) headerView.findViewById(R.id.look_count);
            collectCount = (TextView) headerView.findViewById(R.id.collect_count);
            evaluateView = (TextView) headerView.findViewById(R.id.evaluate);
            evaluateView.setOnClickListener(this);
        }
        sectionTitle = (TextView) headerView.findViewById(R.id.section_title);
        // The header is added as not selectable. Click positions therefore include it, which is
        // why the click handlers subtract getHeaderViewsCount.
        listView.getRefreshableView().addHeaderView(headerView, null, false);
        listView.setAdapter(getReplyAdapter());

        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, StringUtils.nullToEmpty(title1));
        moreButton = ViewUtil.showRightImageButton(view, R.drawable.ic_more, this);

        window = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);

        // The footer needs init before the keyboard layout and input are set. The face button, the
        // input and the send button all report to onClick.
        footerPanel = (ReplyFooterPanel) view.findViewById(R.id.footer_panel_stub);
        footerPanel.init();
        footerPanel.setKeyboardLayout(window);
        footerPanel.enableInput();
        footerPanel.getFaceButton().setOnClickListener(this);
        replyInput = footerPanel.getEditText();
        replyInput.applyLengthFilter();
        replyInput.addTextWatcher();
        replyInput.setOnClickListener(this);
        footerPanel.getSendButton().setOnClickListener(this);
        footerPanel.hidePanels();

        getLoaderManager().initLoader(2, null, this);
    }

    /**
     * drafts is created lazily on the first draft saved. currentReplyKey is the key of the target
     * that replyInput currently holds.
     */
    private ItemClickDispatcher optionPopup;
    private PopupHelper floatingPanel;
    private ImageButton moreButton;
    private HashMap<String, String> drafts;
    private String currentReplyKey;

    /**
     * Re-queries the course each time it runs: from onActivityCreated and on every observer
     * change. If the row is gone, the activity is finished; otherwise the header texts and the
     * attachment tile are refreshed.
     */
    private void refreshCourseView() {
        course = queryCourse(msgId, categoryId);
        if (course == null) {
            getActivity().finish();
        } else {
            int replyCount = course.getRepC();
            sectionTitle.setText(getString(R.string.course_reply_count_fmt, replyCount));
            sectionTitle.setVisibility(View.VISIBLE);
            iconWrapper.setScale(0.703125F);
            if (showsRatingInfo()) {
                fromUserName.setText(StringUtils.nullToEmpty(course.getFun()));
                schoolName.setText(StringUtils.nullToEmpty(course.getSN()));
                ratingBar.setRating(course.getScore());
                reviewCount.setText(getString(R.string.review_count_fmt, formatCount(course.getRevC())));
                lookCount.setText(getString(R.string.look_count_fmt, formatCount(course.getLC())));
                collectCount.setText(getString(R.string.collect_count_fmt, formatCount(course.getCoC())));
                // The evaluate action is shown unless the course's iss value is 1.
                if (1 != course.getIss()) {
                    evaluateView.setVisibility(View.VISIBLE);
                } else {
                    evaluateView.setVisibility(View.GONE);
                }
            }
            ArrayList<DataHelper.Attachment> attachments = course.getAttachments();
            if (attachments != null && !attachments.isEmpty()) {
                // Only the first attachment is shown and used for opening.
                courseFile = attachments.get(0);
                if (courseFile != null) {
                    String fileExt = Utility.getFileExtension(courseFile.getName());
                    if (StringUtils.isBlank(fileExt)) {
                        fileType.setText("");
                    } else {
                        // The tile label is the upper-cased extension, for example "pdf" becomes
                        // "PDF"; a blank extension clears it.
                        fileType.setText(fileExt.toUpperCase());
                    }
                    // A "video" type or a 3gp or mp4 extension gets the play overlay and a
                    // thumbnail. All other files get a coloured background by extension group and
                    // a download-state icon.
                    if ("video".equals(courseFile.getType())
                            || "3gp".equals(fileExt)
                            || "mp4".equals(fileExt)) {
                        icon.setBackgroundResource(R.drawable.bg_play);
                        ImageDisplay.showVideo(iconWrapper,
                                courseFile.getRm());
                    } else {
                        int drawableId;
                        // Extensions are compared with lower-case literals. For example, "docx"
                        // maps to bg_course_doc, "rar" to bg_course_zip, and "mp3" falls through
                        // to bg_course_other.
                        if ("doc".equals(fileExt)
                                || "docx".equals(fileExt)) {
                            drawableId = R.color.bg_course_doc;
                        } else if ("pdf".equals(fileExt)
                                || "avi".equals(fileExt)
                                || "ppt".equals(fileExt)) {
                            drawableId = R.color.bg_course_ppt;
                        } else if ("xlsx".equals(fileExt)
                                || "amr".equals(fileExt)
                                || "aac".equals(fileExt)) {
                            drawableId = R.color.bg_course_aac;
                        } else if ("jpeg".equals(fileExt)
                                || "jpg".equals(fileExt)
                                || "txt".equals(fileExt)
                                || "png".equals(fileExt)
                                || "gif".equals(fileExt)) {
                            drawableId = R.color.bg_course_jpg;
                        } else if ("zip".equals(fileExt)
                                || "apk".equals(fileExt)
                                || "rar".equals(fileExt)
                                || "zip".equals(fileExt)) {
                            drawableId = R.color.bg_course_zip;
                        } else {
                            drawableId = R.color.bg_course_other;
                        }
                        iconWrapper.setBackgroundResource(drawableId);
                        // An ls of 100 shows the downloaded icon, matching the open entry in the
                        // title menu.
                        if (courseFile.getLs() == 100) {
                            icon.setBackgroundResource(R.drawable.bg_down_ok);
                        } else {
                            icon.setBackgroundResource(R.drawable.bg_down);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses integer division, so results are truncated: 999 gives "999", 1999 gives count_k_fmt
     * with 1, 25000 gives count_w_fmt with 2. Zero and negative counts are returned as plain
     * numbers.
     */
    private String formatCount(int count) {
        if (count > 999 && count < 10000) {
            return getActivity().getString(R.string.count_k_fmt, (count / 1000));
        }
        if (count >= 10000) {
            return getActivity().getString(R.string.count_w_fmt, (count / 10000));
        }
        return String.valueOf(count);
    }

    /**
     * Because it is built with handler4, onChange is delivered on that handler's thread. It only
     * posts message 1, and handleMessage does the refresh.
     */
    private final class CourseContentObserver extends ContentObserver {

        private Handler handler;

        public CourseContentObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Changes that arrive after the fragment is detached are dropped.
            if (!isAdded()) {
                return;
            }
            handler.sendEmptyMessage(1);//refresh view
        }

    }

    /**
     * A static nested class, so it holds no reference to the fragment. It binds
     * DataHelper.Delivery rows into notify_list_item views.
     */
    public static final class ReplyListAdapter extends BaseListAdapter {
        private LayoutInflater inflater;
        private Resources resources;
        private int faceStyle;
        private boolean hasMore;

        public ReplyListAdapter(Context context) {
            super(context);
            inflater = LayoutInflater.from(context);
            resources = context.getResources();
            faceStyle = EmojiHelper.FaceProvider.getFaceSize(context);
        }

        public static final class ViewHolder implements cn.rallatra.android.framework.ui.adapter.holder.ViewHolder {
            public View itemView;
            public ImageView icon;
            public TextView title;
            public TextView content;
            public TextView time;
        }

        /**
         * The list layout params go on the inner item view. The content is multi-line, with bottom
         * padding from reply_content_bottom.
         */
        @Override
        public final View createItemView(cn.rallatra.android.framework.ui.adapter.holder.ViewHolder viewHolder, ViewGroup parent) {
            ViewHolder holder = (ViewHolder) viewHolder;
            View itemView = inflater.inflate(R.layout.notify_list_item, parent, false);
            Context context = this.context;
            holder.itemView = itemView.findViewById(R.id.item);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            holder.itemView.setLayoutParams(params);
            holder.icon = (ImageView) itemView.findViewById(R.id.icon);
            holder.title = (TextView) itemView.findViewById(R.id.title);
            holder.content = (TextView) itemView.findViewById(R.id.content);
            holder.content.setSingleLine(false);
            holder.content.setPadding(0, 0, 0, context.getResources().getDimensionPixelOffset(R.dimen.reply_content_bottom));
            holder.time = (TextView) itemView.findViewById(R.id.time);
            return itemView;
        }

        @Override
        public final cn.rallatra.android.framework.ui.adapter.holder.ViewHolder createHolder() {
            return new ViewHolder();
        }

        @Override
        public final void bindView(cn.rallatra.android.framework.ui.adapter.holder.ViewHolder viewHolder, Object item, int position) {
            ViewHolder holder = (ViewHolder) viewHolder;
            DataHelper.Delivery info = (DataHelper.Delivery) item;
            ViewUtil.setBackgroundWithPadding(holder.itemView, hasMore || getCount() != position + 1 ?
                    R.drawable.bg_notify_list_item : R.drawable.bg_pref_item_divider_none);
            String url = info.getFromUserAvatar();
            ImageDisplay.showAvatar(holder.icon, url);
            holder.title.setText(StringUtils.nullToEmpty(info.getFromUserName()));
            // A local state of -14 shows "send failed" in the failure colour instead of the time.
            if (-14 == info.getLocalState()) {
                holder.time.setText(context.getString(R.string.send_failed));
                holder.time.setTextColor(resources.getColor(R.color.send_fail_color));
            } else {
                long time = info.getCreateTime();
                holder.time.setText(TimeFormatUtil.formatSmartDate(context, time));
                holder.time.setTextColor(resources.getColor(R.color.second_text_color));
            }
            String reply = info.getContent();
            if (StringUtils.isBlank(reply)) {
                holder.content.setText("");
            } else {
                String replyToUserName = info.getToUserName();
                if (StringUtils.isBlank(replyToUserName)) {
                    CharSequence text = EmojiHelper.getInstance(context)
                            .parse(MentionUtils.toDisplayText(reply), 0, faceStyle);
                    holder.content.setText(text);
                } else {
                    // prefix the reply with the highlighted name of the user replied to
                    int replyToColor = context.getResources().getColor(R.color.link_text);
                    String body = MentionUtils.toDisplayText(reply);
                    String head = context.getString(R.string.reply_list_reply_who);
                    SpannableStringBuilder span = new SpannableStringBuilder(head + replyToUserName + "：" + body);
                    // Only the name is coloured: the span runs from the end of the prefix to the
                    // end of the name. With a two-character prefix and the name "Ann", characters
                    // 2 to 5 are coloured; a full-width colon and the body follow. Emoji parsing
                    // runs after the span is set.
                    int start = head.length();
                    int end = replyToUserName.length() + start;
                    span.setSpan(new ForegroundColorSpan(replyToColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    CharSequence text = EmojiHelper.getInstance(context).parse(span, 0, faceStyle);
                    holder.content.setText(text);
                }
            }
        }

        /**
         * Takes effect on the next bind, so onLoadFinished calls it before notifyDataSetChanged.
         */
        public void setHasMore(boolean hasMore) {
            this.hasMore = hasMore;
        }

    }

    /**
     * Tries to open a complete local copy first, then streams a remote video, and otherwise hands
     * the file to ViewFile. When force is set and ls is not 100, type becomes 1, which skips both
     * the local open and the direct video playback.
     */
    private void openCourseFile(boolean force) {
        if (courseFile == null) {
            return;
        }
        int type = 0;
        String userId = course.getFuId();
        String luri = courseFile.getLUri();
        String cid = courseFile.getAId();
        String ruri = courseFile.getRUri();
        int ls = courseFile.getLs();
        // If the remote path names a file that exists on this device, it is used as the local
        // path.
        if (!StringUtils.isBlank(ruri) && new File(ruri).exists()) {
            luri = ruri;
        }
        String fileName = courseFile.getName();
        String ssize = courseFile.getSize();
        long fileSize = 0;
        if (!StringUtils.isBlank(ssize)) {
            try {
                // A size that is not a number leaves fileSize at 0, and a size of 0 never passes
                // the local-copy check.
                fileSize = Long.parseLong(ssize);
            } catch (NumberFormatException e) {
            }
        }

        Uri contentUri = getCourseUri();
        String url = ServerUrls.getFullUrl(ruri);
        boolean notOwner = !StringUtils.equalsNullSafe(userId, UserInfo.getInstance().getUserId());
        String sourceCode = getSourceCode();
        if (force) {
            if (100 != ls) {
                type = 1;
            }
        }
        File localFile = null;
        if (!StringUtils.isBlank(luri)) {
            localFile = new File(luri);
        }
        final FragmentActivity activity = getActivity();
        // A local copy counts only when its length equals the recorded size. For example, a size
        // of "2048" with a 2048-byte file opens locally; a 2000-byte file falls through to the
        // remote paths.
        if (type == 0
                && localFile != null
                && localFile.exists()
                && localFile.isFile()
                && fileSize > 0
                && fileSize == localFile.length()) {
            if (StringUtils.isBlank(fileName)) {
                fileName = localFile.getName();
            }
            if (!StringUtils.isBlank(fileName) && Utility.isVideoFile(fileName)) {
                startActivity(VideoPlayer.createIntent(activity, contentUri, sourceCode,
                        luri, fileName, cid, true));
                return;
            }
            String sendType = FileOpener.getMimeType(fileName);
            // When FileOpener cannot open the file, the code falls through to the remote branches
            // below.
            if (FileOpener.openFile(activity, localFile, sendType)) {
                return;
            }
        }
        // A remote video is streamed with its full server URL only when type is 0; otherwise
        // ViewFile receives both the remote URL and the local path.
        if (type == 0 && !StringUtils.isBlank(url) && Utility.isVideoFile(fileName)) {
            startActivity(VideoPlayer.createIntent(activity, contentUri, sourceCode,
                    url, fileName, cid, true));
        } else {
            Intent intent = ViewFile.createIntent(activity, contentUri,
                    cid, url, luri, fileName, fileSize);
            // Tells ViewFile whether the current user is someone other than the course's author,
            // and passes the source code and the play-time sync flag.
            ViewFile.withFixLocalStatus(intent, notOwner);
            ViewFile.withAppType(intent, sourceCode);
            ViewFile.withSyncPlayTime(intent);
            startActivityForResult(intent, 0);
        }
    }

}
