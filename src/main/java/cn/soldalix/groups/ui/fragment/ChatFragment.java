/*
 * Runs one chat screen. It reads a peer's or group's messages from a content provider into a
 * cursor and shows them in a list through ChatAdapter. Outgoing text, image and voice messages are
 * saved locally first and then handed to MessageSender. onCreate reads the arguments and
 * onViewCreated binds the views; onActivityCreated then resolves names, avatars, the service type
 * and URIs, runs the first 30-row query and registers a ContentObserver. Provider changes requery
 * through loadMessages, or wait in pendingLoad until onStart while the fragment is stopped.
 * Scrolling to the top pages older rows in through uiHandler, reads are recorded later on a
 * background HandlerThread, and audio playback chains through playAudio, startAudio and the player
 * callbacks.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.NetworkUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.URLInfoManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.BaseLoader;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper.Attachment;
import cn.soldalix.groups.logic.provider.DataHelper.Conversation;
import cn.soldalix.groups.logic.provider.DataHelper.Group;
import cn.soldalix.groups.logic.provider.DataHelper.GroupStudent;
import cn.soldalix.groups.logic.provider.DataHelper.MessageRecord;
import cn.soldalix.groups.logic.provider.DataHelper.PersonName;
import cn.soldalix.groups.logic.provider.model.UserProfile;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.FileResponse;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessageMedia;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.PersonInfo;
import cn.soldalix.groups.ui.PersonMemoInfo;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.EmojiHelper;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.IMListView;
import cn.soldalix.groups.ui.view.IMProgressBar;
import cn.soldalix.groups.ui.view.IMProgressTextView;
import cn.soldalix.groups.ui.view.ImFooterPanel;
import cn.soldalix.groups.ui.view.LongPressRecordButton;
import cn.soldalix.groups.ui.view.MediaPanel;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.ui.view.PanelStateListener;
import cn.soldalix.groups.ui.view.ResizingImageView;
import cn.soldalix.groups.ui.view.TextFormatter;
import cn.soldalix.groups.util.AttachmentOpener;
import cn.soldalix.groups.util.BackHandleFragment;
import cn.soldalix.groups.util.ConfirmDialog;
import cn.soldalix.groups.util.ExifUtils;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.ImageIntents;
import cn.soldalix.groups.util.LinkChecker;
import cn.soldalix.groups.util.LinkMovementHelper;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.MessageSender;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.soldalix.groups.util.VoiceRecorder;
import cn.jalrovo.gz.yuyan.R;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements many listener interfaces, so the list rows, dialogs, footer panel, recorder, audio
 * player, loader and both handlers all call back into this one object. handleMessage serves two
 * loopers: what 0 comes from readHandler on the read thread, and MSG_LOAD_HIS comes from uiHandler
 * on the main thread. The two what values must therefore stay distinct.
 */
public final class ChatFragment extends BaseFragment implements DialogInterface.OnClickListener,
        Handler.Callback, LoaderManager.LoaderCallbacks, View.OnClickListener, View.OnLongClickListener,
        AbsListView.OnScrollListener, AbsListView.RecyclerListener, BackHandleFragment,
        VoiceRecorder.VoiceRecordFinishListener, AudioBubbleView.AudioPlayer.PlaybackCallback,
        FaceEditText.FaceTriggerListener, ImFooterPanel.MediaPanelListener, MediaPanel.OnItemSelectListener,
        MentionUtils.AtMentionSpan.OnAtClickListener, PanelStateListener, OptionsDialog.OnItemSelectedListener {

    /**
     * What value posted to uiHandler to page in older messages. It must differ from 0, which
     * handleMessage treats as the mark-as-read request from readHandler.
     */
    private static final int MSG_LOAD_HIS = 1;

    /**
     * Loader id for LoadTitle, also exposed as LoadTitle.MASTER, so onCreateLoader and
     * onLoadFinished match on the same value.
     */
    private static final int LOAD_TITLE = 1;

    /**
     * Request code for the image picker opened from the media panel; onActivityResult reads either
     * capture_path or selected_paths from its result.
     */
    private static final int REQUEST_CAPTURE = 0;

    /**
     * Request code for the member picker started by onAtTyped; its result inserts mention markup
     * into the input.
     */
    private static final int REQUEST_AT = 4;

    /**
     * Row view types come in pairs. The even value is a message from someone else, and the next
     * odd value is the current user's message, because getItemViewType adds one for own rows.
     * Parity alone decides left or right layout, sender-name visibility and bubble direction.
     */
    private static final int ITEM_TEXT_LEFT = 0;

    private static final int ITEM_TEXT_RIGHT = 1;

    private static final int ITEM_IMAGE_LEFT = 2;

    private static final int ITEM_IMAGE_RIGHT = 3;

    private static final int ITEM_AUDIO_LEFT = 4;

    private static final int ITEM_AUDIO_RIGHT = 5;

    private static final int ITEM_FILE_LEFT = 6;

    private static final int ITEM_FILE_RIGHT = 7;

    /**
     * URL preview rows use 12 and 13, so getViewTypeCount must stay above 13 or the list would
     * receive an out-of-range type.
     */
    private static final int ITEM_URL_LEFT = 12;
    private static final int ITEM_URL_RIGHT = 13;

    private TextView newMsgText;
    /**
     * Result of the new-message query in updateNewMsgHint. Its count drives the hint, the jump
     * when the hint is tapped, and the hiding of the hint in onScroll.
     */
    private IMManager.MsgIdQuery.MsgIdResult newMsgInfo;
    /**
     * With fewer new messages than this the hint stays hidden; for example 9 shows nothing, while
     * 10 shows the hint with its count.
     */
    private static final int MIN_NEW_MSG_COUNT = 10;

    /**
     * Both animations are loaded on first use and reused for every show and hide of newMsgView.
     */
    private Animation showAnim;
    private Animation hideAnim;

    /**
     * Chat kind from the arguments. "2" takes the group path (member lookups, mentions, revoke
     * rights, sender names); "4" gets its own service type and URIs and passes groupNumber as the
     * query scheme; any other value is treated as a single chat.
     */
    String chatType;

    /**
     * Peer or group number from the arguments. It keys queries, drafts and the observed
     * messageUri, and outside chat type "2" sendMessage parses it as a long.
     */
    String chatUserId;

    /**
     * 如果LoaderCallback被调用了，那么chatUserName使用LoaderCallback的结果.
     */
    private String chatUserName;

    /**
     * Avatar used for every other-party row in a single chat; it comes from the arguments and,
     * when blank, from the stored conversation.
     */
    private String chatUserAvatar;

    /**
     * In chat type "2" this is set to chatUserId. Otherwise it comes from the arguments and, when
     * present, is attached to outgoing messages and used to look up the user's own name and
     * avatar.
     */
    private String groupNumber;

    /**
     * Set in onActivityCreated for every chat type except "2"; it enables the nickname request,
     * the title loader, the read handler setup and the single-peer avatar rule.
     */
    private boolean singleChat;

    private IMListView listView;

    /**
     * Header row shown only while loadMore pages in older messages.
     */
    private View headView;

    /**
     * Intro header added at most once, when the conversation has no rows.
     */
    private View notifyView;

    private FaceEditText inputEdit;

    private ImFooterPanel footerPanel;

    /**
     * Group id found by number in onActivityCreated; onAtTyped opens the member picker only when
     * it is set.
     */
    private String groupId;

    private String groupName;

    private View newMsgView;

    /**
     * 聊天活动中当前用户的名称(姓名,昵称或者号码).
     */
    private String nickName;

    /**
     * 聊天活动中当前用户的头像地址.
     */
    private String headPic;

    /**
     * Holds the current user's avatar from UserProfile.queryAvatar; MessageCursorHelper.getAvatar
     * returns it for the user's own rows.
     */
    private String selfName;

    /**
     * Set in onActivityCreated before the first loadSenderInfo call, which compares each sender
     * against it, and used by the read update in handleMessage.
     */
    private String currentUserId;

    /**
     * 初始化<code>false</code>, Activity or Fragment onStart调用的时刻被设置为
     * <code>true</code>, Activity or Fragment onStop调用的时刻被设置为
     * <code>false</code>.
     */
    private boolean started;

    /**
     * 在Activity or Fragment onStop的时候，IM有新的消息过来，设置
     * <code>pendingLoad</code>为<code>true</code>, 在Activity or Fragment onStart
     * 调用的时候，如果<code>pendingLoad</code>为<code>true</code> 那么调用
     * <code>loadMessages</code>方法，加载消息列表，并设置<code>pendingLoad</code>
     * 为<code>false</code>.
     */
    private boolean pendingLoad;

    /**
     * Fetched in onActivityCreated; sendMessage and resendMessage both call it.
     */
    private IMManager messageService;

    /**
     * Message id captured when a failed icon is tapped; the resend dialog's OK button resends this
     * id.
     */
    private String pendingResendId;

    /**
     * Starts from the arguments and is replaced by updateSessionInfo after each query; every later
     * query, the image viewer and the read update use it.
     */
    private String sessionId;

    /**
     * Media panel items, built once on first selection and cleared in onDestroyView.
     */
    private ArrayList<MediaPanel.MediaItem> mediaItems;

    /**
     * Derived from chatType in onActivityCreated; it selects the URI, filters queries and becomes
     * the type of sent messages.
     */
    String serviceType;

    /**
     * Time of the first row of the last query, or 0 when that row has status -12, -13 or -14;
     * loadMessages passes it as the start time of its query.
     */
    private long lastMsgTime;

    /**
     * The cursor the adapter currently shows; every query replaces it.
     */
    private Cursor messageCursor;

    private ChatAdapter adapter;

    /**
     * Created lazily by scheduleRead and quit in onDestroyView. readHandler runs on its looper, so
     * the read update in handleMessage runs off the main thread.
     */
    private HandlerThread readThread;

    private Handler readHandler;

    /**
     * Message id of the row last long-pressed; the options dialog actions and
     * revokeSelectedMessage act on it.
     */
    String selectedMsgId;

    /**
     * URI returned by the first query; later queries reuse it and playNextAudio queries it for the
     * next clip.
     */
    private Uri contentUri;

    /**
     * URI resolved from serviceType and chatUserId. It is observed for changes and used for record
     * lookups, status updates and deletes.
     */
    Uri messageUri;

    /**
     * Set when chatUserId or chatType is blank; onViewCreated and onActivityCreated then return at
     * once.
     */
    private boolean invalidArgs;

    private MessageObserver msgObserver;

    /**
     * Created in onActivityCreated before loadSenderInfo and the adapter, both of which read
     * columns through it.
     */
    private MessageCursorHelper cursorHelper;

    private ConfirmDialog resendDialog;

    /**
     * Confirmation shown before revoking a sent message; its OK button calls
     * revokeSelectedMessage.
     */
    private ConfirmDialog deleteDialog;

    /**
     * True after a clip was started from the user's own (right-side) bubble; playNextAudio then
     * stops instead of moving on to another unread clip.
     */
    private boolean autoPlay;

    /**
     * Created on the first audio tap; released in onStop and stopAudio and stopped fully in
     * onDestroyView.
     */
    private AudioBubbleView.AudioPlayer audioPlayer;

    /**
     * Time of the newest message whose sender info was read by {@link #loadSenderInfo(Cursor)}.
     */
    private long lastLoadedTime;

    /**
     * Group chats only: maps a sender id to the name found on that sender's newest loaded row.
     * MessageCursorHelper.getSenderName reads it.
     */
    private HashMap<String, String> senderNames;

    /**
     * Group chats only: maps a sender id to the avatar from that sender's newest loaded row, read
     * by MessageCursorHelper.getAvatar.
     */
    private HashMap<String, String> senderAvatars;

    /**
     * Long-press menu, created once and refilled with items on each long press.
     */
    private OptionsDialog optionsDialog;

    /**
     * Text of the last long-pressed text or URL row, copied by option code 2.
     */
    private String copyText;

    /**
     * Blocks a second page request while one is pending between onScrollStateChanged and loadMore.
     */
    private boolean loadingMore;

    /**
     * Index of the typed '@' that opened the member picker, or -1. onActivityResult deletes that
     * character after inserting the chosen mentions.
     */
    private int insertPosition;

    /**
     * Set from the picker result. When true, sendImages sends the chosen files as they are instead
     * of passing them through ImageIntents.getImagePath.
     */
    private boolean selectOriginal = false;

    /**
     * Whether the current user may revoke other members' messages in a group chat.
     */
    private boolean canRevoke;

    /**
     * Time value passed into startAudio; for a bubble tap it is the message time from column 7.
     * playNextAudio hands it to queryUnreadAudio and only looks for a next clip while it is above
     * 0.
     */
    private long audioDuration;

    /**
     * onCreate reads the arguments under keys such as chat_user_id, chat_type, chat_user_name,
     * group_number, session_id and chat_user_avatar; chat_user_id and chat_type must both be
     * non-blank.
     */
    public static ChatFragment newInstance(Bundle data) {
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.chat, container, false);
    }

    /**
     * Reads message columns by fixed index, so the cursor from IMManager.MessageQuery must keep
     * this order: 2 sender id, 3 sender name, 4 avatar, 6 text, 7 time, 8 status, 10 local path,
     * 11 file URL, 12 size or duration, 15 file id, 16 file name, 17 file progress.
     */
    protected final class MessageCursorHelper {

        /**
         * Current user id. Rows sent by this id always use the row's own name and selfName as the
         * avatar.
         */
        private String userId;

        public MessageCursorHelper(String userId) {
            this.userId = userId;
        }

        public String getTextContent(Cursor c) {
            return c.getString(6);
        }

        public long getTime(Cursor c) {
            return c.getLong(7);
        }

        public int getStatus(Cursor c) {
            return c.getInt(8);
        }

        public String getFilePath(Cursor c) {
            return c.getString(10);
        }

        public String getFileUrl(Cursor c) {
            return c.getString(11);
        }

        /**
         * Column 12 is parsed as milliseconds for audio rows and as a byte count for file and
         * image rows.
         */
        public String getDuration(Cursor c) {
            return c.getString(12);
        }

        public String getFileId(Cursor c) {
            return c.getString(15);
        }

        public String getFileName(Cursor c) {
            return c.getString(16);
        }

        public int getFileProgress(Cursor c) {
            return c.getInt(17);
        }

        /**
         * Other senders get the name cached in senderNames when loadSenderInfo stored one, so a
         * name seen on a newer row also shows on that sender's older rows. The current user,
         * single chats (where the map stays empty) and senders not yet cached fall back to column
         * 3.
         */
        public final String getSenderName(Cursor c) {
            String id = c.getString(2);
            String name;
            if (userId.equals(id) || senderNames == null || !senderNames.containsKey(id)) {
                name = c.getString(3);
            } else {
                name = senderNames.get(id);
            }
            return name;
        }

        /**
         * Chooses in order: selfName for the user's own rows, chatUserAvatar for every other row
         * in a single chat, then the cached group avatar, and finally column 4 of the row.
         */
        public final String getAvatar(Cursor c) {
            String id = c.getString(2);
            String avatar;
            if (userId.equals(id)) {
                avatar = selfName;
            } else if (singleChat) {
                avatar = chatUserAvatar;
            } else if (senderAvatars == null || !senderAvatars.containsKey(id)) {
                avatar = c.getString(4);
            } else {
                avatar = senderAvatars.get(id);
            }
            return avatar;
        }
    }

    /**
     * Its Handler is created on the main thread in onActivityCreated, so onChange and the requery
     * it triggers run on the main thread.
     */
    private final class MessageObserver extends ContentObserver {

        public MessageObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            ChatFragment.this.onMessageChanged();
        }
    }

    /**
     * Synchronized with onStart and onStop. A change arriving while the fragment is stopped is
     * kept in pendingLoad instead of being lost, and onStart runs one requery for it.
     */
    private synchronized void onMessageChanged() {
        if (started) {
            loadMessages();
        } else {
            pendingLoad = true;
        }
    }

    /**
     * Order matters here: currentUserId, cursorHelper, serviceType and messageUri must be set
     * before the first query, loadSenderInfo and the adapter, and the views bound in onViewCreated
     * must already exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (invalidArgs) {
            return;
        }

        // canRevoke is true only when queryLatestType returns "1" for the current user in this
        // group.
        if ("2".equals(chatType) && !StringUtils.isBlank(chatUserId)) {
            String userId = UserInfo.getInstance().getUserId();
            canRevoke = "1".equals(GroupStudent.queryLatestType(getActivity(), chatUserId, userId, userId));
        }

        // A stored draft refills the input and opens the keyboard; without one the send button is
        // reset.
        String draft = Conversation.queryDraft(getActivity(), chatUserId,
                UserInfo.getInstance().getUserId());
        if (draft != null && draft.length() > 0) {
            inputEdit.setText(draft);
            ViewUtil.showKeyboardDelayed(this, inputEdit);
        } else {
            footerPanel.resetSendButton();
        }

        String userId = UserInfo.getInstance().getUserId();
        currentUserId = userId;

        // Group chat: the user's own nickname and avatar in this group go on outgoing messages,
        // and the group's id and name are kept for the member picker.
        if ("2".equals(chatType)) {
            GroupStudent stu = GroupStudent.queryLatest(getActivity(),
                    chatUserId,
                    userId,
                    userId);
            if (stu != null) {
                nickName = stu.getName();
                headPic = stu.getAvatar();
            }
            groupNumber = chatUserId;
            Group g = Group.queryByNumber(getActivity(),
                    CacheContract.G.URI,
                    groupNumber, UserInfo.getInstance().getUserId());
            if (g != null) {
                groupId = g.getGId();
                groupName = g.getName();
            }
            ViewUtil.showRightImageButton(getView(), R.drawable.ic_title_bar_contacts, this);
        } else {
            // Other chat types: the user's own name and avatar are looked up in groupNumber only
            // when the arguments supplied one.
            singleChat = true;

            if (groupNumber != null) {
                GroupStudent stu = GroupStudent.queryLatest(getActivity(), groupNumber, userId, userId);
                if (stu != null) {
                    nickName = stu.getName();
                    headPic = stu.getAvatar();
                }
            }

            // Peer id "0" gets a help text button, type "4" gets no right button, and other single
            // chats get a contact button.
            if ("0".equals(chatUserId)) {
                ViewUtil.showRightTextButton(getView(), R.string.help, this);
            } else if (!"4".equals(chatType)) {
                ViewUtil.showRightImageButton(getView(), R.drawable.ic_title_bar_contact, this);
            }
        }

        selfName = headPic;
        // The avatar shown on the user's own rows comes from UserProfile.queryAvatar.
        selfName = UserProfile.queryAvatar(getActivity(), currentUserId);

        // serviceType must be set here because resolveUri, the conversation lookup and the first
        // query below all use it.
        if ("2".equals(chatType)) {
            serviceType = "1008";
        } else if ("4".equals(chatType)) {
            serviceType = "1038";
        } else {
            serviceType = "1009";
        }

        // In a single chat a blank name or avatar is filled from the stored conversation; when
        // there is no conversation and the peer is "0", a fixed avatar value is used.
        if (singleChat && (StringUtils.isBlank(chatUserName)
                || StringUtils.isBlank(chatUserAvatar))) {
            Conversation c = Conversation.queryConversation(getActivity(),
                    chatUserId, serviceType, userId);
            if (c != null) {
                if (StringUtils.isBlank(chatUserName)) {
                    chatUserName = c.getWuName();
                }
                if (StringUtils.isBlank(chatUserAvatar)) {
                    chatUserAvatar = c.getWuAvatar();
                }
            } else {
                if (StringUtils.isBlank(chatUserAvatar) && "0".equals(chatUserId)) {
                    chatUserAvatar = "f0dbvdof0rnrbhjffb23qif6";
                }
            }
        }

        // messageUri is what the ContentObserver watches and what record lookups, updates and
        // deletes use.
        messageUri = IMManager.resolveUri(serviceType, chatUserId);
        cursorHelper = new MessageCursorHelper(userId);
        // 加载聊天历史记录
        String scheme = "4".equals(chatType) ? groupNumber : null;
        // First page: 30 rows from start time 0 with no content URI yet; the URI the query returns
        // becomes contentUri for every later query.
        IMManager.MessageQuery.QueryResult qResult = IMManager.MessageQuery.queryMessages(getActivity(), null,
                sessionId, chatUserId, serviceType, 30, 0L, userId, scheme);
        Cursor cursor = messageCursor = qResult.getCursor();
        if (cursor != null) {
            loadedCount = cursor.getCount();
        }
        contentUri = qResult.getUri();

        // An empty conversation gets the intro header.
        if (cursor == null || cursor.getCount() <= 0) {
            addNotifyHeader();
        }

        // Session and sender caches are filled before the adapter binds, so the first rows already
        // show cached names and avatars.
        updateSessionInfo(cursor);
        loadSenderInfo(cursor);
        // Sender names show above other people's rows only for service types "1008" and "1038".
        adapter = new ChatAdapter(getActivity(), cursor,
                this, "1008".equals(serviceType) || "1038".equals(serviceType),
                userId, cursorHelper, this, this);
        listView.setAdapter(adapter);

        updateNewMsgHint();

        // Selects the last row so the newest message is visible on open.
        int count = listView.getCount();
        if (count > 0) {
            listView.setSelection(count - 1);
        }
        // Only a non-empty conversation schedules the mark-as-read update.
        if (cursor != null && cursor.getCount() > 0) {
            scheduleRead();
        }

        // notifyForDescendants is true, so changes on URIs below messageUri also trigger a
        // requery.
        msgObserver = new MessageObserver(new Handler());
        getActivity().getContentResolver().registerContentObserver(messageUri, true, msgObserver);

        messageService = IMManager.getInstance(getActivity());
        // Single chats also request the peer's nickname from the server and start LoadTitle, whose
        // result replaces the title and chatUserName.
        if (singleChat) {
            initHandler();
            GroupManager gm = new GroupManager(getActivity().getApplicationContext());
            gm.queryNickname(chatUserId, userId, new ResponseCallback(this));
            getLoaderManager().initLoader(LOAD_TITLE, null, this);
        }
    }

    /**
     * Takes lastMsgTime from the first row and prefers the last row's session id, falling back to
     * the first row's; a null cursor leaves both untouched. For example, a first row with session
     * "a" and a last row with a blank session gives sessionId "a".
     */
    private void updateSessionInfo(Cursor cursor) {
        String localSession = null;
        String serverSession = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(8);
                // Rows with status -12, -13 or -14 set lastMsgTime to 0, so the next loadMessages
                // passes 0 instead of their time.
                if (-13 == status || -12 == status || -14 == status) {
                    lastMsgTime = 0;
                } else {
                    lastMsgTime = cursor.getLong(7);
                }
                serverSession = cursor.getString(14);
            }
            if (cursor.moveToLast()) {
                localSession = cursor.getString(14);
            }
            if (!StringUtils.isBlank(localSession)) {
                sessionId = localSession;
            } else if (!StringUtils.isBlank(serverSession)) {
                sessionId = serverSession;
            }
        }
    }

    /**
     * Debounces the read update: each call drops any pending what 0 and posts a new one 500 ms
     * later, so a burst of changes runs the update once, on readThread.
     */
    private synchronized void scheduleRead() {
        if (readThread == null) {
            // No thread is started once the fragment is detached.
            if (!isAdded()) {
                return;
            }
            readThread = new HandlerThread("IM-Update-Read");
            readThread.start();
            readHandler = new Handler(readThread.getLooper(), this);
        }
        readHandler.removeMessages(0);
        readHandler.sendEmptyMessageDelayed(0, 500L);
    }

    /**
     * Only the resend dialog's OK button uses this listener; the delete dialog registers its own.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (pendingResendId != null) {
            resendMessage(pendingResendId);
        }
    }

    /**
     * The tapped failed icon carries its row view as tag (set in initBaseHolder), and the row
     * carries its message id under tag_obj (set in bindView).
     */
    private synchronized void showResendDialog(View view) {
        View messageView = (View) view.getTag();
        if (messageView != null) {
            pendingResendId = (String) messageView.getTag(R.id.tag_obj);
            if (resendDialog == null) {
                resendDialog = ViewUtil.newCustomDialog(getActivity());
                resendDialog.setMessage(getString(R.string.chat_resend_alert_msg));
                resendDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), this);
                resendDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
            }
            // The dialog is built once and not shown again while it is already up.
            if (!resendDialog.isShowing()) {
                resendDialog.show();
            }
        }
    }

    /**
     * Dispatches by view id: back, send, failed icon, message bubble, the title's right button,
     * avatar and the new-message hint.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.title_left_img_btn) {
            popOrFinish();
        } else if (id == R.id.btn_ok) {
            Editable s = inputEdit.getText();
            // The input is cleared only when sendMessage saved the message locally.
            if (s.length() > 0) {
                if (sendMessage(s, null)) {
                    inputEdit.setText("");
                }
            }
        } else if (id == R.id.failed) {
            showResendDialog(view);
        } else if (id == R.id.content) {
            onBubbleClick(view);
        } else if (id == R.id.title_right_btn || id == R.id.title_right_img_btn) {
            // Right title button: group chats open the member list, peer "0" opens the help page,
            // and other single chats open PersonMemoInfo for the peer.
            if ("2".equals(chatType) && !StringUtils.isBlank(groupNumber)) {
                Group g = Group.queryByNumber(getActivity(),
                        CacheContract.G.URI,
                        groupNumber, UserInfo.getInstance().getUserId());
                if (g != null) {
                    startActivity(GroupMembers.createIntent(getActivity(),
                            g.getGId(), g.getNumber(),
                            g.getName(), g.getType()));
                }
            } else if (singleChat) {
                if ("0".equals(chatUserId)) {
                    startActivity(ViewWebPage.createIntent(getActivity(), getString(R.string.help),
                            ServerUrls.getServerUrl("/rest/common/help")));
                } else {
                    startActivity(PersonMemoInfo.newIntent(getActivity(), chatUserId));
                }
            }
        } else if (id == R.id.avatar) {
            // Avatars open the sender's profile only in group chats, and never for the user's own
            // rows.
            if ("2".equals(chatType)) {
                View v = (View) view.getTag();
                if (v != null) {
                    // Resolves the tapped row to its cursor through the list, so header rows are
                    // accounted for in the position.
                    int position = listView.getPositionForView(v);
                    Cursor c = (Cursor) listView.getItemAtPosition(position);
                    if (c == null || c.isClosed()) {
                        return;
                    }
                    String sender = c.getString(2);
                    if (!StringUtils.isBlank(sender) &&
                            !sender.equals(UserInfo.getInstance().getUserId())) {
                        startActivity(PersonInfo.newIntent(getActivity(), sender, groupNumber, "", false));
                    }
                }
            }
        } else if (id == R.id.chat_new_msg_view) {
            // Tapping the hint enables the new-message label on the first new row and jumps to it.
            hideNewMsgView();

            if (adapter != null) {
                adapter.setShowNewMsg(true);
            }

            if (newMsgInfo == null) {
                return;
            }
            int headPages = listView.getHeaderViewsCount();
            // When enough rows are loaded, the first new one is selected: with 1 header, 30 loaded
            // and 12 new, position 1 + 30 - 12 = 19 is adapter row 18, the first of the last 12
            // rows.
            if (loadedCount >= newMsgInfo.getCount()) {
                adapter.changeCursor(messageCursor);
                listView.setSelection(headPages + loadedCount - newMsgInfo.getCount());
            } else {
                // Otherwise it reloads with a page size equal to the new-message count, so the
                // oldest new row leads the list, and selects the top.
                pageSize = newMsgInfo.getCount();
                String userId = UserInfo.getInstance().getUserId();
                String scheme = "4".equals(chatType) ? groupNumber : null;
                IMManager.MessageQuery.QueryResult qResult = IMManager.MessageQuery.queryMessages(getActivity(),
                        contentUri, sessionId, chatUserId, serviceType, pageSize, 0L, userId, scheme);
                Cursor cursor = qResult.getCursor();
                if (cursor != null) {
                    loadedCount = cursor.getCount();
                    updateSessionInfo(cursor);
                    loadSenderInfo(cursor);
                    messageCursor = cursor;
                    adapter.changeCursor(cursor);
                    int p = 0;
                    listView.setSelection(p);
                    loadingMore = false;
                }
            }
        }
    }

    /**
     * Resends only a record whose status is -14, and only when updateMessageStatus reports
     * success; the send carries no payload, and an exception hides the record.
     */
    private void resendMessage(String id) {
        String userId = UserInfo.getInstance().getUserId();
        MessageRecord record = MessageRecord.queryByMsgId(getActivity(), messageUri, id, userId);
        if (record != null && record.getLs() == -14) {
            if (messageService.updateMessageStatus(messageUri, id, userId)) {
                try {
                    MessageSender.send(record.getId(), record.getMsgId(),
                            record.getSType(), record.getCId(), userId, null);
                } catch (Exception e) {
                    MessageRecord.markHidden(getActivity(), messageUri, id, userId);
                }
            }
        }
    }

    /**
     * Sends a chat action with internal action "d" for the selected record's server id, adding the
     * group id in chat type "2". The progress dialog stays up until onMessageReceived handles a
     * 2305 response.
     */
    void revokeSelectedMessage() {
        if (selectedMsgId != null) {
            String userId = UserInfo.getInstance().getUserId();
            MessageRecord record = MessageRecord.queryByMsgId(getActivity(), messageUri, selectedMsgId, userId);
            if (record != null) {
                MessageInfo info = new MessageInfo();
                info.setId(Long.valueOf(Long.parseLong(record.getMsgId())));
                if ("2".equals(chatType)) {
                    info.setGroupId(chatUserId);
                }
                info.setInternalAction("d");
                info.setType(serviceType);
                initHandler();
                showProgressDialog(getString(R.string.submitting_data), false);
                IMManager.getInstance(getActivity()).sendChatAction(info, record.getId(),
                        UserInfo.getInstance().getUserId(), new ResponseCallback(this));
            }
        }
    }

    /**
     * A blank result keeps the title taken from the arguments or the conversation.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case LoadTitle.MASTER:
                String t = (String) data;
                if (!StringUtils.isBlank(t)) {
                    chatUserName = t;
                    ViewUtil.setTitle(this, t);
                }
                break;
        }
    }

    /**
     * Only LOAD_TITLE is handled; any other id returns null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;
        switch (id) {
            case LoadTitle.MASTER:
                loader = new LoadTitle(getActivity(),
                        chatUserId,
                        UserInfo.getInstance().getUserId());
                break;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Blank chat_user_id or chat_type finishes the activity and sets invalidArgs so the later
     * setup steps return early; type "1" without a group number is only logged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            chatUserId = data.getString("chat_user_id");
            chatType = data.getString("chat_type");
            chatUserName = data.getString("chat_user_name");
            groupNumber = data.getString("group_number");
            sessionId = data.getString("session_id");
            chatUserAvatar = data.getString("chat_user_avatar");
        }
        if (StringUtils.isBlank(chatUserId) || StringUtils.isBlank(chatType)) {
            getActivity().finish();
            invalidArgs = true;
        } else {
            if ("1".equals(chatType) && StringUtils.isBlank(groupNumber)) {
                Logger.warn("ChatFragment", String.format("Chat with %s but empty groupNumber.",
                        chatUserId));
            }
        }
    }

    /**
     * Non-OK results and unknown request codes go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // The picker returns one camera path under capture_path, or several chosen paths under
            // selected_paths together with the select_original flag.
            case REQUEST_CAPTURE:
                if (data != null) {
                    if (data.hasExtra("capture_path")) {
                        String path = data.getStringExtra("capture_path");
                        if (!StringUtils.isBlank(path)) {
                            sendImages(new String[]{path});
                        }
                        break;
                    }
                    if (data.hasExtra("selected_paths")) {
                        String[] paths = data.getStringArrayExtra("selected_paths");
                        selectOriginal = data.getBooleanExtra("select_original", false);
                        if (paths != null && paths.length > 0) {
                            sendImages(paths);
                        }
                    }
                }
                break;
            // Codes 1 and 2 are accepted and do nothing.
            case 1:
            case 2:
                break;
            // Code 3 stores the attachment's local file under its id in the adapter, so file rows
            // show as downloaded and a later tap opens that file.
            case 3:
                if (data != null) {
                    String localUri = data.getStringExtra("local_uri");
                    String attachmentId = data.getStringExtra("attachment_id");
                    if (adapter != null) {
                        adapter.putSenderName(attachmentId, localUri);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Parses the chosen members from JSON and builds one mention markup for each member
            // that has both an id and a name.
            case REQUEST_AT: {
                if (data == null) {
                    insertPosition = -1;
                    break;
                }
                String text = data.getStringExtra("text");
                if (StringUtils.isBlank(text)) {
                    insertPosition = -1;
                    break;
                }
                Type type = new TypeToken<ArrayList<GroupMember>>() {
                }.getType();
                ArrayList<GroupMember> members;
                try {
                    members = GsonProvider.getGson().fromJson(text, type);
                } catch (Exception e) {
                    Logger.error("ChatFragment", "at fromJson error", e);
                    members = null;
                }
                if (members != null && !members.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    for (GroupMember member : members) {
                        if (member != null) {
                            String memberId = member.getUserId();
                            String memberName = member.getName();
                            if (!StringUtils.isBlank(memberId) && !StringUtils.isBlank(memberName)) {
                                builder.append(MentionUtils.buildMarkup(memberName, memberId, true));
                            }
                        }
                    }
                    // Mentions replace the selection or go in at the cursor. For example, with "hi
                    // @" and the cursor at 4, the markup is inserted at 4 and then the '@' at 3 is
                    // deleted, which holds because the insertion lies after it.
                    if (builder.length() > 0) {
                        boolean removeAt = insertPosition >= 0;
                        int start = inputEdit.getSelectionStart();
                        int end = inputEdit.getSelectionEnd();
                        if (start == end) {
                            inputEdit.getText().insert(start, builder.toString());
                        } else {
                            inputEdit.getText().replace(start, end, builder.toString());
                        }
                        // Drop the typed '@' that opened the member picker.
                        if (removeAt) {
                            inputEdit.getText().delete(insertPosition, insertPosition + 1);
                        }
                        // Focus returns to the input, and the keyboard is reopened 50 ms later.
                        View root = getView();
                        if (root != null) {
                            View focus = root.findFocus();
                            if (!(focus instanceof EditText) && inputEdit != null) {
                                inputEdit.requestFocus();
                                focus = inputEdit;
                            }
                            if (focus instanceof EditText) {
                                focus.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtil.showKeyboardDelayed(ChatFragment.this, inputEdit);
                                    }
                                }, 50L);
                            }
                        }
                        insertPosition = -1;
                    }
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Tears down what setup created: observer, read thread, caches, the adapter's cursor
     * (changeCursor(null) closes the old one), audio and dialogs, so nothing keeps calling into
     * the destroyed views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (msgObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(msgObserver);
            msgObserver = null;
        }

        // Pending read updates are dropped before the thread quits.
        if (readHandler != null) {
            readHandler.removeMessages(0);
        }

        if (readThread != null) {
            readThread.quit();
            readThread = null;
        }

        if (mediaItems != null) {
            mediaItems.clear();
        }

        if (adapter != null) {
            adapter.changeCursor(null);
            adapter.clearCache();
        }

        if (audioPlayer != null) {
            audioPlayer.stopAll();
        }

        if (senderNames != null) {
            senderNames.clear();
        }
        if (senderAvatars != null) {
            senderAvatars.clear();
        }

        if (optionsDialog != null) {
            optionsDialog.clear();
            optionsDialog = null;
        }
        if (resendDialog != null) {
            if (resendDialog.isShowing()) {
                resendDialog.dismiss();
            }
            resendDialog = null;
        }
        if (deleteDialog != null) {
            if (deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            deleteDialog = null;
        }
    }

    /**
     * Synchronized with onMessageChanged; it runs the load that was deferred while stopped and
     * refreshes the new-message hint.
     */
    @Override
    public synchronized void onStart() {
        super.onStart();
        started = true;
        if (pendingLoad) {
            pendingLoad = false;
            loadMessages();
            updateNewMsgHint();
        }
    }

    private void hideNewMsgView() {
        if (newMsgView != null) {
            if (hideAnim == null) {
                hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.chat_new_msg_hidden);
            }
            newMsgView.setAnimation(hideAnim);
            hideAnim.start();
            newMsgView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the URI by chat type, asks IMManager.MsgIdQuery for the first new message and the
     * count, shows the hint when the count is 10 or more, and resets the adapter so the label
     * stays hidden until the hint is tapped.
     */
    private void updateNewMsgHint() {
        Uri uri;
        uri = CacheContract.Im.URI;
        if ("2".equals(chatType)) {
            uri = IMManager.getChatUri(chatUserId);
        } else if ("4".equals(chatType)) {
            uri = CacheContract.Im.MB_URI;
        }

        if ("4".equals(chatType)) {
            newMsgInfo = IMManager.MsgIdQuery.findFirstMsgIdInGroup(getActivity(), uri, chatUserId,
                    groupNumber, UserInfo.getInstance().getUserId());
        } else {
            newMsgInfo = IMManager.MsgIdQuery.findFirstMsgId(getActivity(), uri, chatUserId,
                    UserInfo.getInstance().getUserId());
        }
        if (newMsgInfo == null || newMsgInfo.getCount() < MIN_NEW_MSG_COUNT) {
            newMsgView.setVisibility(View.GONE);
            newMsgText.setText("");
        } else {
            newMsgView.setVisibility(View.VISIBLE);

            if (newMsgView != null) {
                if (showAnim == null) {
                    showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.chat_new_msg_show);
                }
                newMsgView.setAnimation(showAnim);
                newMsgView.setVisibility(View.VISIBLE);
                showAnim.start();
            }

            newMsgText.setText(getString(R.string.chat_new_msg_count, newMsgInfo.getCount()));
        }
        if (adapter != null) {
            adapter.setNewMsgInfo(newMsgInfo);
            adapter.setShowNewMsg(false);
        }
    }

    /**
     * Synchronized with onMessageChanged; once started is false, changes set pendingLoad instead
     * of requerying.
     */
    @Override
    public synchronized void onStop() {
        super.onStop();
        started = false;
        String userId = UserInfo.getInstance().getUserId();
        if (inputEdit != null && chatUserId != null && userId != null) {
            // The unsent text is kept as the conversation's draft, which onActivityCreated restores.
            ContentValues values = new ContentValues();
            // The draft is trimmed, so whitespace-only input is stored empty and onActivityCreated
            // does not restore it.
            values.put("draft", inputEdit.getText().toString().trim());
            getActivity().getContentResolver().update(CacheContract.Is.URI, values, "wuId=? AND userId=?",
                    new String[]{chatUserId, userId});
        }

        // Releases the player so playback stops while the screen is hidden.
        if (audioPlayer != null) {
            audioPlayer.releasePlayer();
        }
    }

    /**
     * Audio rows reset their bubble before reuse so a playing animation does not appear on a
     * different message.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        int type = (Integer) view.getTag(R.id.tag_item_view_type);
        if (type == ITEM_AUDIO_LEFT || type == ITEM_AUDIO_RIGHT) {
            ChatAdapter.AudioViewHolder holder = (ChatAdapter.AudioViewHolder) view.getTag();
            if (holder != null && holder.bubble != null) {
                holder.bubble.reset();
            }
        }
    }

    /**
     * Cancels any recording in progress when the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (footerPanel != null) {
            LongPressRecordButton b = footerPanel.getRecordButton();
            b.cancelRecording();
        }
    }

    /**
     * Sends each image as its own message. Unless originals were chosen, the path comes from
     * ImageIntents.getImagePath and blank results are skipped; missing files are skipped as well,
     * and the size field holds the file length in bytes.
     */
    private void sendImages(String[] filePaths) {
        String path;
        for (String filePath : filePaths) {
            path = filePath;
            if (!selectOriginal) {
                path = ImageIntents.getImagePath(getActivity(), filePath);
                if (StringUtils.isBlank(path)) {
                    continue;
                }
            }
            File file = new File(path);
            if (file.exists()) {
                MessageMedia m = new MessageMedia();
                m.setType("photo");
                m.setFileName(file.getName());
                m.setSize(String.valueOf(file.length()));
                m.setFileId(path);
                sendMessage(null, m);
            }
        }
    }

    /**
     * Sends a non-empty recording as an audio message whose size field holds the duration; the
     * tooShort flag is not checked here.
     */
    @Override
    public void onRecordFinished(VoiceRecorder voiceRecorder, String audioFile, long duration,
                                 boolean tooShort) {
        File file = new File(audioFile);
        if (file.exists() && file.length() >= 1) {
            MessageMedia m = new MessageMedia();
            m.setType("audio");
            m.setFileName(file.getName());
            m.setSize(String.valueOf(duration));
            m.setFileId(audioFile);
            sendMessage(null, m);
        } else {
            showShortToast(R.string.chat_record_file_incorrect);
        }
    }

    /**
     * Panel items are created once; later openings reuse them but still set the listener again.
     */
    @Override
    public void onMediaPanelSelected(MediaPanel panel) {
        if (mediaItems == null) {
            mediaItems = new ArrayList<MediaPanel.MediaItem>();
            mediaItems.add(panel.createImageItem());
            panel.setItems(mediaItems);
        }
        panel.setOnItemSelectListener(this);
    }

    /**
     * Only type "1" does anything: it opens the image picker with capture, originals and a count
     * limit, and the result arrives under REQUEST_CAPTURE.
     */
    @Override
    public void onItemSelected(MediaPanel.MediaItem item) {
        if (item != null) {
            String type = item.getType();
            if ("1".equals(type)) {
                Intent intent = SelectImages.newIntent(getActivity(), null);
                SelectImages.putCaptureEnabled(intent);
                SelectImages.putOriginalEnable(intent);
                SelectImages.putMaxCount(intent);
                startActivityForResult(intent, REQUEST_CAPTURE);
            } else if ("3".equals(type)) {
            } else if ("2".equals(type)) {
            }
        }
    }

    /**
     * Back is consumed only when the footer had an open panel to hide.
     */
    @Override
    public boolean handleBackPressed() {
        return footerPanel != null && footerPanel.hidePanels();
    }

    @Override
    public boolean onKeyEvent(int state) {
        return footerPanel.onKeyEvent(state);
    }

    @Override
    public boolean canSwipe() {
        return footerPanel.canSwipe();
    }

    /**
     * Binds the list, footer, input and header views; mention detection and the '@' listener are
     * added only in chat type "2".
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (invalidArgs) {
            return;
        }
        ViewUtil.showLeftBackButton(view, this);
        listView = (IMListView) view.findViewById(R.id.list);
        listView.setRecyclerListener(this);
        listView.setOnScrollListener(this);
        footerPanel = (ImFooterPanel) view.findViewById(R.id.im_footer_panel);
        footerPanel.initViews();
        inputEdit = (FaceEditText) footerPanel.findViewById(R.id.text);
        inputEdit.addTextWatcher();
        if ("2".equals(chatType)) {
            inputEdit.setFaceListener(this);
            inputEdit.addTextChangedListener(new MentionUtils.MentionTextWatcher(getActivity()));
        }
        footerPanel.addTextWatcher();
        LongPressRecordButton btn = footerPanel.getRecordButton();
        btn.init();
        btn.setFinishListener(this);
        footerPanel.getSendButton().setOnClickListener(this);

        String title = chatUserName;
        if (title != null) {
            ViewUtil.setTitle(this, title);
        }
        footerPanel.clearInputFocus();
        footerPanel.setMediaPanelListener(this);
        DetectKeyboardRelativeLayout rl = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        rl.setKeyboardListener(this);
        // The keyboard layout measures itself unless running on KitKat or later with status-bar
        // padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && useStatusBarPadding()) {
        } else {
            rl.enableMeasure();
        }
        footerPanel.setKeyboardLayout(rl);
        // The loading header is added first and kept hidden, so the list always has at least one
        // header row, which loadMore and the new-message jump count.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.chat_head, listView, false);
        headView = v.findViewById(R.id.chat_head);

        headView.setVisibility(View.GONE);

        listView.addHeaderView(v);
        newMsgView = view.findViewById(R.id.chat_new_msg_view);
        newMsgText = (TextView) view.findViewById(R.id.chat_new_msg_text);
        newMsgView.setVisibility(View.GONE);
        newMsgView.setOnClickListener(this);
    }

    /**
     * Group chats only. Walks back from the newest row while rows are newer than lastLoadedTime,
     * storing each other sender's name and avatar from their newest row, and skips blank names.
     * Example: lastLoadedTime 1000 and rows at 900, 1100 and 1200 read 1200 and 1100, stop at 900,
     * and set lastLoadedTime to 1200.
     */
    private void loadSenderInfo(Cursor cursor) {
        if ("2".equals(chatType) && cursor != null && cursor.moveToLast()) {
            if (senderNames == null) {
                senderNames = new HashMap<String, String>();
            }
            if (senderAvatars == null) {
                senderAvatars = new HashMap<String, String>();
            }
            long newest = cursorHelper.getTime(cursor);
            long time = newest;
            ArrayList<String> loaded = null;
            while (time > lastLoadedTime) {
                String sender = cursor.getString(2);
                // The loaded list keeps an older row in the same pass from overwriting the name
                // taken from a newer row.
                if (!currentUserId.equals(sender) && (loaded == null || !loaded.contains(sender))) {
                    String name = cursor.getString(3);
                    if (!StringUtils.isBlank(name)) {
                        String avatar = cursor.getString(4);
                        senderNames.put(sender, name);
                        senderAvatars.put(sender, avatar);
                        if (loaded == null) {
                            loaded = new ArrayList<String>();
                        }
                        loaded.add(sender);
                    }
                }
                if (cursor.moveToPrevious()) {
                    time = cursorHelper.getTime(cursor);
                } else {
                    break;
                }
            }
            if (loaded != null) {
                loaded.clear();
            }
            lastLoadedTime = newest;
        }
    }

    /**
     * Requeries with the current pageSize and lastMsgTime, refreshes the caches and swaps the
     * cursor, closing the old one. It scrolls to the end only if the user was already at the
     * bottom, then schedules the read update.
     */
    private void loadMessages() {
        String userId = UserInfo.getInstance().getUserId();
        String scheme = "4".equals(chatType) ? groupNumber : null;
        IMManager.MessageQuery.QueryResult qResult = IMManager.MessageQuery.queryMessages(getActivity(), contentUri,
                sessionId, chatUserId, serviceType, pageSize, lastMsgTime, userId,
                scheme);
        Cursor cursor = qResult.getCursor();
        updateSessionInfo(cursor);
        loadSenderInfo(cursor);
        messageCursor = cursor;
        if (cursor != null) {
            loadedCount = cursor.getCount();
        }
        adapter.changeCursor(cursor);
        if (atBottom) {
            int count = listView.getCount();
            if (count > 0) {
                listView.setSelection(count - 1);
            }
        }
        scheduleRead();
        // The null check on notifyView keeps the intro header from being added twice.
        if (notifyView == null && (messageCursor == null || messageCursor.getCount() <= 0)) {
            addNotifyHeader();
        }
    }

    /**
     * Adds nothing while chatUserName is blank; the text depends on whether the chat type is "2",
     * "1" or "4".
     */
    private void addNotifyHeader() {
        if (!StringUtils.isBlank(chatUserName) && !StringUtils.isBlank(chatType)) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v = inflater.inflate(R.layout.chat_item_notify, listView, false);
            TextView tv = (TextView) v.findViewById(R.id.txt_notify);
            if ("2".equals(chatType)) {
                tv.setText(getString(R.string.chat_group_title_fmt, chatUserName));
            } else if ("1".equals(chatType)) {
                tv.setText(getString(R.string.chat_single_title_fmt, chatUserName));
            } else if ("4".equals(chatType)) {
                tv.setText(getString(R.string.president_mail_box_tip));
            }
            notifyView = v;
            notifyView.setVisibility(View.VISIBLE);
            listView.addHeaderView(notifyView);
        }
    }

    /**
     * Saves the message locally first, then sends it. Text goes with its JSON as payload; media,
     * or a text send that throws, is sent again with no payload, and if that also throws the
     * record is hidden. Returns true whenever the local save worked, even if sending failed.
     */
    private boolean sendMessage(Editable editable, MessageMedia media) {
        MessageInfo mi = new MessageInfo();
        Utility.fillSenderInfo(mi);
        // Built with type "3003" for local storage; text sends switch it to serviceType before
        // serializing.
        mi.setType("3003");
        mi.setFromUserName(nickName);
        mi.setFromUserAvatar(headPic);
        if (editable != null) {
            String content = editable.toString().trim();
            // Group text: mention spans become markup, the mentioned user ids fill the notify
            // list, and the stored content is the display form from toDisplayText.
            if ("2".equals(chatType)) {
                ArrayList<String> receivers = new ArrayList<String>();
                String markupText = MentionUtils.toMarkup(editable, receivers);
                if (markupText != null) {
                    content = markupText.trim();
                }
                if (!receivers.isEmpty()) {
                    mi.setNotify(receivers);
                }
                getActivity();
                content = MentionUtils.toDisplayText(content);
            }
            mi.setContent(content);
        }
        String userId = UserInfo.getInstance().getUserId();
        if ("2".equals(chatType)) {
            mi.setGroupId(chatUserId);
        } else {
            // Chats other than "2" parse chatUserId as a long, so a non-numeric id throws
            // NumberFormatException here.
            mi.setUserId(Long.parseLong(chatUserId));
            mi.setUserName(chatUserName);
            mi.setUserAvatar(chatUserAvatar);
            if (!StringUtils.isBlank(groupNumber)) {
                mi.setGroupId(groupNumber);
            }
        }
        boolean sent = false;
        if (media != null) {
            ArrayList<MessageMedia> ml = new ArrayList<MessageMedia>();
            ml.add(media);
            mi.setMedias(ml);
        }
        // A null record means nothing was stored, so the caller keeps the input text.
        MessageRecord r = messageService.saveLocalMessage(mi, chatUserId, chatType, userId);
        if (r != null) {
            if (media == null) { // Only text message try send by request.
                mi.setType(serviceType);
                try {
                    MessageSender.send(r.getId(), r.getMsgId(), serviceType, r.getCId(), userId, mi.toJson());
                    sent = true;
                } catch (Exception e) {
                }
            }
            if (!sent) {
                try {
                    MessageSender.send(r.getId(), r.getMsgId(), serviceType, r.getCId(), userId, null);
                } catch (Exception e) {
                    Logger.error("ChatFragment", "sendIMMessage error", e);
                    MessageRecord.markHidden(getActivity(), messageUri,
                            r.getMsgId(), userId);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the options menu for the pressed row; rows with status -12 or -13 get no menu and the
     * press is not consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        View messageView = (View) view.getTag();
        if (messageView == null) {
            return false;
        }
        int position = listView.getPositionForView(messageView);
        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        if (cursor == null || cursor.isClosed()) {
            return false;
        }
        int status = cursorHelper.getStatus(cursor);
        if (status == -12 || status == -13) { // Message sending or uploading.
            return false;
        }

        if (view instanceof TextView) {
            KeyboardUtils.clearFocus((ViewGroup) messageView);
        }

        if (optionsDialog != null) {
            optionsDialog.recycleItems();
        }

        // Item codes are matched in onItemSelected: 2 copy, 3 resend, 6 delete, 1 revoke.
        ArrayList<OptionsDialog.Item> items = new ArrayList<OptionsDialog.Item>();
        selectedMsgId = (String) messageView.getTag(R.id.tag_obj);

        Integer itemType = (Integer) messageView.getTag(R.id.tag_item_view_type);
        // Copy is offered only for text and URL rows.
        if (itemType == ITEM_TEXT_LEFT || itemType == ITEM_TEXT_RIGHT
                || itemType == ITEM_URL_LEFT || itemType == ITEM_URL_RIGHT) {
            items.add(OptionsDialog.createItem(optionsDialog, 2, getString(R.string.copy)));
            copyText = cursorHelper.getTextContent(cursor);
        }

        boolean canResend = status == -14;
        if (canResend) {
            items.add(OptionsDialog.createItem(optionsDialog, 3, getString(R.string.resend)));
        }

        if (status != -14) { // 未发送成功的，只允许重发或删除消息
            items.add(OptionsDialog.createItem(optionsDialog, 6, getString(R.string.dismiss_forever)));
        }
        String sender = cursor.getString(2);
        // Revoke is offered for the user's own messages, or for anyone's when canRevoke is set.
        if (StringUtils.equalsNullSafe(sender, UserInfo.getInstance().getUserId()) || canRevoke) {
            items.add(OptionsDialog.createItem(optionsDialog, 1, getString(R.string.revoke)));
        }

        if (optionsDialog == null) {
            optionsDialog = new OptionsDialog(getActivity());
            optionsDialog.setListener(this);
        }

        optionsDialog.setItems(items);
        optionsDialog.show();

        return true;
    }

    /**
     * Code 1 on a record with status -14 only deletes it locally; any other status asks for
     * confirmation and then revokes through the server.
     */
    @Override
    public void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
        switch (item.getCode()) {
            case 1: {
                if (selectedMsgId != null) {
                    String msgId = selectedMsgId;
                    String userId = UserInfo.getInstance().getUserId();
                    MessageRecord r = MessageRecord.queryByMsgId(getActivity(), messageUri, msgId, userId);
                    if (r == null) {
                        break;
                    }
                    int ls = r.getLs();
                    if (ls == -14) {
                        IMManager.deleteMessageByMsgId(getActivity(), messageUri, msgId,
                                UserInfo.getInstance().getUserId());
                    } else {
                        if (deleteDialog == null) {
                            deleteDialog = ViewUtil.newCustomDialog(getActivity());
                            deleteDialog.setMessage(getString(R.string.chat_delete_sync_msg));
                            deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int which) {
                                            revokeSelectedMessage();
                                        }
                                    });
                            deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
                        }
                        if (!deleteDialog.isShowing()) {
                            deleteDialog.show();
                        }
                    }
                }
                break;
            }
            case 2: {
                // Copied text is converted from mention markup to display text first.
                if (copyText != null) {
                    FragmentActivity activity = getActivity();
                    getActivity();
                    Utility.copyToClipboard(activity, MentionUtils.toDisplayText(copyText));
                }
                break;
            }
            case 3: {
                if (selectedMsgId != null) {
                    resendMessage(selectedMsgId);
                }
                break;
            }
            case 6: {
                if (selectedMsgId != null) {
                    IMManager.deleteMessageByMsgId(getActivity(), messageUri, selectedMsgId,
                            UserInfo.getInstance().getUserId());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Acts on the tapped bubble's row by view type; branches that need row data re-read the row
     * through the list and return if the cursor is gone or closed.
     */
    private synchronized void onBubbleClick(View view) {
        View messageView = (View) view.getTag();
        if (messageView == null) {
            return;
        }
        String msgId = (String) messageView.getTag(R.id.tag_obj);
        Integer position;
        Cursor cursor;
        String imageId;
        String next;
        String filePath;
        switch ((Integer) messageView.getTag(R.id.tag_item_view_type)) {
            case ITEM_IMAGE_LEFT:
            case ITEM_IMAGE_RIGHT:
                // Images open in a viewer scoped to this session, starting at the tapped message,
                // with saving enabled.
                Intent intent = ViewImages.createSessionIntent(getActivity(),
                        serviceType, chatUserId, sessionId, msgId);
                ViewImages.withSaveEnabled(intent, true);
                startActivity(intent);
                break;
            case ITEM_AUDIO_LEFT:
            case ITEM_AUDIO_RIGHT:
                // Tapping the clip that is already playing, or having no SD card, stops playback.
                if (msgId.equals(adapter.getPlayingId()) || !Utility.checkSdCard(getActivity())) {
                    stopAudio();
                    return;
                }
                position = listView.getPositionForView(messageView);
                cursor = (Cursor) listView.getItemAtPosition(position);
                if (cursor == null || cursor.isClosed()) {
                    stopAudio();
                    return;
                }
                // If the row under the view no longer holds this message id, the tap only stops
                // playback.
                if (!msgId.equals(cursor.getString(0))) {
                    stopAudio();
                    break;
                }
                if (audioPlayer == null) {
                    audioPlayer = new AudioBubbleView.AudioPlayer(getActivity(), this);
                }

                filePath = cursorHelper.getFilePath(cursor);
                next = cursorHelper.getFileUrl(cursor);
                int status = cursorHelper.getStatus(cursor);

                long time = cursorHelper.getTime(cursor);
                int itemType = (Integer) messageView.getTag(R.id.tag_item_view_type);
                // Starting from the user's own bubble sets autoPlay, which ends the chain to
                // further unread clips after this one.
                boolean autoPlay = ITEM_AUDIO_RIGHT == itemType;
                // Clips with status -10 are marked read in the background and lose their unread
                // dot at once.
                if (status == -10) {
                    AsyncTaskCompat.executeParallel(new DeleteMessageTask(),
                            getActivity().getApplicationContext(), messageUri, msgId,
                            UserInfo.getInstance().getUserId());
                    ChatAdapter.AudioViewHolder holder = (ChatAdapter.AudioViewHolder) messageView.getTag();
                    if (holder.unread != null) {
                        holder.unread.setVisibility(View.GONE);
                    }
                }
                String attaId = cursorHelper.getFileId(cursor);
                cursorHelper.getFileProgress(cursor);
                playAudio(msgId, filePath, next, time, attaId, autoPlay);
                break;
            case ITEM_FILE_LEFT:
            case ITEM_FILE_RIGHT:
                if (!Utility.checkSdCard(getActivity())) {
                    return;
                }
                position = listView.getPositionForView(messageView);
                cursor = (Cursor) listView.getItemAtPosition(position);
                if (cursor == null || cursor.isClosed()) {
                    return;
                }
                // In this branch next holds the sender id; a path saved under onActivityResult
                // code 3 replaces the stored path when that file exists.
                next = cursor.getString(2);
                imageId = cursorHelper.getFileId(cursor);
                filePath = cursorHelper.getFilePath(cursor);
                if (adapter != null) {
                    String uri = adapter.getSenderName(imageId);
                    if (!StringUtils.isBlank(uri)) {
                        File test = new File(uri);
                        if (test.exists()) {
                            filePath = uri;
                        }
                    }
                }
                String name = cursorHelper.getFileName(cursor);
                String size = cursorHelper.getDuration(cursor);
                long fileSize = 0;
                // A size that does not parse leaves fileSize at 0.
                if (!StringUtils.isBlank(size)) {
                    try {
                        fileSize = Long.parseLong(size);
                    } catch (NumberFormatException e) {
                    }
                }
                // The last two arguments differ by whether the sender is someone other than the
                // current user.
                AttachmentOpener.open(this, CacheContract.Atta.IATTA_URI, imageId, null, filePath,
                        name, fileSize,
                        !StringUtils.equalsNullSafe(next, UserInfo.getInstance().getUserId()),
                        !StringUtils.equalsNullSafe(next, UserInfo.getInstance().getUserId()) ? 3 : 0);
                break;
            case ITEM_URL_LEFT:
            case ITEM_URL_RIGHT:
                position = listView.getPositionForView(messageView);
                cursor = (Cursor) listView.getItemAtPosition(position);
                if (cursor == null || cursor.isClosed()) {
                    return;
                }
                String content = cursorHelper.getTextContent(cursor);
                if (content != null && content.length() > 0) {
                    // Only text that LinkChecker accepts as a link opens, after it is trimmed and
                    // normalized.
                    if (LinkChecker.isLink(content)) {
                        startActivity(ViewWebPage.createIntent(getActivity(), "",
                                URLInfoManager.normalizeUrl(content.trim())));
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Runs MessageRecord.markRead off the main thread; its arguments are positional: context, URI,
     * message id, user id.
     */
    private final class DeleteMessageTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            MessageRecord.markRead((Context) objects[0], (Uri) objects[1],
                    (String) objects[2], (String) objects[3]);
            return null;
        }
    }

    /**
     * The player reports the id it was loading; only a failure for the clip still marked as
     * playing moves on to the next one.
     */
    @Override
    public void onDownloadFailed(String url) {
        if (url.equals(adapter.getPlayingId())) {
            playNextAudio();
        }
    }

    /**
     * When the playing clip's download finishes, playback restarts from the local file without the
     * loading state, keeping the stored time and the autoPlay flag.
     */
    @Override
    public void onDownloadSucceeded(String url, String localUri) {
        if (url.equals(adapter.getPlayingId())) {
            startAudio(url, localUri, null, false, null, audioDuration, autoPlay);
        }
    }

    /**
     * Plays from the local file when it exists, then from the player's cache, else downloads it.
     */
    private void playAudio(String msgId, String filePath, String url, long time, String attaId,
                           boolean autoPlay) {
        // Example: a clip with no local file, a URL and no cached copy starts in the loading state
        // and downloads; onDownloadSucceeded then plays it.
        if (!StringUtils.isBlank(filePath)) {
            File f = new File(filePath);
            if (f.exists() && f.length() > 0) {
                startAudio(msgId, filePath, null, false, null, time, autoPlay);
                return;
            }
        }
        if (!StringUtils.isBlank(url)) {
            String cached = audioPlayer.getCachedPath(msgId);
            if (!StringUtils.isBlank(cached)) {
                File f = new File(cached);
                if (f.exists() && f.length() > 0) {
                    startAudio(msgId, cached, null, false, null, time, autoPlay);
                    return;
                }
            }
            startAudio(msgId, null, url, true, attaId, time, autoPlay);
        } else {
            // With neither a usable file nor a URL, playback stops.
            stopAudio();
        }
    }

    /**
     * enable is true only for a remote download; it then also sets the adapter's autoPlayId, so
     * the row shows progress and a stopped bubble until playback starts. The adapter is redrawn
     * before play starts.
     */
    private void startAudio(String id, String url, String remoteUrl, boolean enable, String attaId, long duration, boolean needDelete) {
        audioDuration = duration;
        autoPlay = needDelete;
        adapter.setPlayingId(id, enable);
        adapter.notifyDataSetChanged();
        audioPlayer.play(url, remoteUrl, id, attaId);
    }

    /**
     * Clears the playing id only if one is set, so the list is not redrawn needlessly.
     */
    private void stopAudio() {
        if (adapter.getPlayingId() != null) {
            adapter.setPlayingId(null, false);
            adapter.notifyDataSetChanged();
        }
        if (audioPlayer != null) {
            audioPlayer.releasePlayer();
        }
    }

    @Override
    public void onPlaybackError() {
        playNextAudio();
    }

    @Override
    public void onPlaybackCompleted() {
        playNextAudio();
    }

    /**
     * After a clip ends or fails, and only if it was not started from the user's own bubble, asks
     * IMManager.queryUnreadAudio with the stored time for another clip, marks it read and plays
     * it; otherwise playback stops.
     */
    private void playNextAudio() {
        if (!autoPlay && audioDuration > 0) {
            Attachment a = IMManager.queryUnreadAudio(getActivity(), contentUri, chatUserId,
                    audioDuration, UserInfo.getInstance().getUserId());
            if (a != null) {
                String messageId = a.getMsgId();
                AsyncTaskCompat.executeParallel(new DeleteMessageTask(),
                        getActivity().getApplicationContext(), messageUri, messageId,
                        UserInfo.getInstance().getUserId());
                String filePath = a.getLUri();
                String url = a.getRUri();
                long time = a.getRTime();
                String attaId = a.getAId();
                a.getLs();
                playAudio(messageId, filePath, url, time, attaId, false);
                return;
            }
        }
        stopAudio();
    }

    /**
     * CursorAdapter with autoRequery off; the fragment swaps cursors itself through changeCursor.
     * It keeps caches for image sizes, URL previews, local attachment paths and clips already
     * played, and clearCache empties them.
     */
    static final class ChatAdapter extends CursorAdapter {

        /**
         * The row whose id matches gets the new-message label, but only after setShowNewMsg(true).
         */
        private IMManager.MsgIdQuery.MsgIdResult newMsgInfo;
        private boolean showNewMsg = false;

        public void setNewMsgInfo(IMManager.MsgIdQuery.MsgIdResult msgInfo) {
            newMsgInfo = msgInfo;
        }

        public void setShowNewMsg(boolean show) {
            showNewMsg = show;
        }

        /**
         * Views a row layout may contain; any of them can be null when the layout lacks it, and
         * bindView checks before use.
         */
        public static class BaseViewHolder {
            public ImageView avatar;
            public TextView time;
            public TextView senderName;
            public ImageView failedIcon;
            public ProgressBar progress;
            public TextView newMsgLabel;
        }

        public static class TextViewHolder extends BaseViewHolder {
            public TextView text;
        }

        public static final class ImageViewHolder extends BaseViewHolder {
            public ResizingImageView image;
            public ImageView mask;
            public IMProgressTextView progressText;
        }

        public static final class AudioViewHolder extends BaseViewHolder {
            public TextView duration;
            public ImageView unread;
            public AudioBubbleView bubble;
        }

        public static final class FileViewHolder extends BaseViewHolder {

            public ImageView icon;
            public TextView fileName;
            public TextView fileSize;
            public TextView fileStatus;
            public IMProgressBar sendProgress;
        }

        public static final class UrlViewHolder extends BaseViewHolder {
            public ImageView icon;
            public TextView title;
            public TextView description;
        }

        public static final class UnsupportedViewHolder extends TextViewHolder {
        }

        private LayoutInflater inflater;

        private View.OnLongClickListener longClickListener;

        private EmojiHelper emojiHelper;

        private View.OnClickListener clickListener;

        private MessageCursorHelper cursorHelper;

        private boolean showSenderName;

        private String currentUserId;

        private int bubbleTextSize;

        private MentionUtils.AtMentionSpan.OnAtClickListener atClickListener;

        /**
         * avatarClickListener handles taps on avatars, failed icons and bubbles alike; the
         * fragment tells them apart by view id.
         */
        public ChatAdapter(Context context, Cursor cursor, View.OnClickListener avatarClickListener,
                           boolean showSenderName, String userId, MessageCursorHelper cursorHelper,
                           View.OnLongClickListener longClickListener,
                           MentionUtils.AtMentionSpan.OnAtClickListener atClickListener) {
            super(context, cursor, false);
            inflater = LayoutInflater.from(context);
            clickListener = avatarClickListener;
            this.showSenderName = showSenderName;
            currentUserId = userId;
            emojiHelper = EmojiHelper.getInstance(context);
            this.cursorHelper = cursorHelper;
            this.longClickListener = longClickListener;
            bubbleTextSize = context.getResources().getDimensionPixelSize(R.dimen.face_size_for_im_bubble_text);
            this.atClickListener = atClickListener;
        }

        /**
         * Column 5 picks image (photo or video), audio or file; other rows are text unless the
         * text is a link with preview info, which makes a URL row. The current user's rows add
         * one, so own audio is 4 + 1 = 5.
         */
        @Override
        public int getItemViewType(int position) {
            Cursor cursor = (Cursor) getItem(position);
            String type = cursor.getString(5);
            int itemType = -1;
            if ("photo".equals(type) || "video".equals(type)) {
                itemType = ITEM_IMAGE_LEFT;
            } else if ("audio".equals(type)) {
                itemType = ITEM_AUDIO_LEFT;
            } else if ("file".equals(type)) {
                itemType = ITEM_FILE_LEFT;
            } else {
                String text = cursorHelper.getTextContent(cursor);
                String url = null;
                URLInfoManager.URLInfo info = null;
                // URL info is looked up once per normalized URL and cached; a link without info
                // stays a plain text row.
                if (text != null && text.length() > 0) {
                    if (LinkChecker.isLink(text)) {
                        url = URLInfoManager.normalizeUrl(text.trim());
                        if (urlCache != null) {
                            info = urlCache.get(url);
                        }
                        if (info == null) {
                            if (urlParser == null) {
                                urlParser = URLInfoManager.getInstance(mContext.getApplicationContext());
                            }
                            info = urlParser.getUrlInfo(url, currentUserId);
                            if (info != null) {
                                if (urlCache == null) {
                                    urlCache = new HashMap<String, URLInfoManager.URLInfo>();
                                }
                                urlCache.put(url, info);
                            }
                        }
                        if (info != null) {
                            itemType = ITEM_URL_LEFT; // Left/Right will be handle later.
                        }
                    }
                }
                if (itemType == -1) {
                    itemType = ITEM_TEXT_LEFT;
                }
            }
            // The sender comparison runs for every type, which is why each left type is followed
            // directly by its right type.
            String userId = cursor.getString(2);
            if (StringUtils.equalsNullSafe(userId, currentUserId)) {
                itemType++;
            }
            return itemType;
        }

        @Override
        public int getViewTypeCount() {
            // Must exceed the largest type, 13.
            return 14;
        }

        /**
         * Inflates the left or right layout by type, fills a holder, and tags the view with the
         * holder and the type, which onMovedToScrapHeap, onLongClick and onBubbleClick read back.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            int position = cursor.getPosition();
            int type = getItemViewType(position);
            BaseViewHolder holder;
            View view;
            switch (type) {
                case ITEM_IMAGE_LEFT:
                case ITEM_IMAGE_RIGHT:
                    holder = new ImageViewHolder();
                    view = inflater.inflate(type == ITEM_IMAGE_RIGHT ?
                            R.layout.chat_item_image_right : R.layout.chat_item_image_left, parent,
                            false);
                    initBaseHolder(view, holder, type);
                    ImageViewHolder imageHolder = (ImageViewHolder) holder;
                    imageHolder.image = (ResizingImageView) view.findViewById(R.id.image);
                    imageHolder.mask = (ImageView) view.findViewById(R.id.mask);
                    imageHolder.progressText = (IMProgressTextView) view.findViewById(R.id.progress_text);
                    view.setTag(imageHolder);
                    // The size cache is created with the first image row, before bindView reads
                    // it.
                    if (imageSizeCache == null) {
                        imageSizeCache = new HashMap<String, int[]>();
                    }
                    break;
                case ITEM_AUDIO_LEFT:
                case ITEM_AUDIO_RIGHT:
                    holder = new AudioViewHolder();
                    view = inflater.inflate(type == ITEM_AUDIO_RIGHT ?
                            R.layout.chat_item_audio_right : R.layout.chat_item_audio_left,
                            parent, false);
                    initBaseHolder(view, holder, type);
                    AudioViewHolder ai = (AudioViewHolder) holder;
                    ai.duration = (TextView) view.findViewById(R.id.duration);
                    ai.unread = (ImageView) view.findViewById(R.id.unread);
                    ai.bubble = (AudioBubbleView) view.findViewById(R.id.content);
                    ai.bubble.init();
                    // Odd types are the user's own rows and set direction 1.
                    if (type % 2 == 1) {
                        ai.bubble.setDirection(1);
                    } else {
                        ai.bubble.setDirection(0);
                    }
                    view.setTag(ai);
                    break;
                case ITEM_FILE_LEFT:
                case ITEM_FILE_RIGHT:
                    holder = new FileViewHolder();
                    view = inflater.inflate(type == ITEM_FILE_RIGHT ?
                            R.layout.chat_item_file_right : R.layout.chat_item_file_left, parent,
                            false);
                    initBaseHolder(view, holder, type);
                    FileViewHolder fi = (FileViewHolder) holder;
                    fi.icon = (ImageView) view.findViewById(R.id.icon);
                    fi.fileName = (TextView) view.findViewById(R.id.file_name);
                    fi.fileSize = (TextView) view.findViewById(R.id.file_size);
                    fi.fileStatus = (TextView) view.findViewById(R.id.file_status);
                    fi.sendProgress = (IMProgressBar) view.findViewById(R.id.send_progress);
                    view.setTag(fi);
                    break;
                case ITEM_URL_LEFT:
                case ITEM_URL_RIGHT:
                    holder = new UrlViewHolder();
                    view = inflater.inflate(type == ITEM_URL_RIGHT ?
                            R.layout.chat_item_url_right : R.layout.chat_item_url_left, parent,
                            false);
                    initBaseHolder(view, holder, type);
                    UrlViewHolder urlHolder = (UrlViewHolder) holder;
                    urlHolder.icon = (ImageView) view.findViewById(R.id.icon);
                    urlHolder.title = (TextView) view.findViewById(R.id.title);
                    urlHolder.description = (TextView) view.findViewById(R.id.desc);
                    view.setTag(urlHolder);
                    break;
                case ITEM_TEXT_LEFT:
                case ITEM_TEXT_RIGHT:
                    holder = new TextViewHolder();
                    view = inflater.inflate(type == ITEM_TEXT_RIGHT ?
                            R.layout.chat_item_text_right : R.layout.chat_item_text_left, parent,
                            false);
                    initBaseHolder(view, holder, type);
                    TextViewHolder textHolder = (TextViewHolder) holder;
                    textHolder.text = (TextView) view.findViewById(R.id.text);
                    // The text view carries the long-press listener, the mention click listener
                    // and the row view as tag, and its movement method is LinkMovementHelper.
                    textHolder.text.setOnLongClickListener(longClickListener);
                    textHolder.text.setTag(R.id.tag_on_at_click_listener, atClickListener);
                    textHolder.text.setTag(view);
                    textHolder.text.setMovementMethod(LinkMovementHelper.getInstance());
                    view.setTag(textHolder);
                    break;
                default:
                    // For unsupported message type.
                    holder = new UnsupportedViewHolder();
                    // Any other type inflates a text layout by parity and shows the
                    // unsupported-message string.
                    view = inflater.inflate(type % 2 == 1 ?
                            R.layout.chat_item_text_right : R.layout.chat_item_text_left, parent,
                            false);
                    initBaseHolder(view, holder, type);
                    UnsupportedViewHolder unknownHolder = (UnsupportedViewHolder) holder;
                    unknownHolder.text = (TextView) view.findViewById(R.id.text);
                    unknownHolder.text.setOnLongClickListener(longClickListener);
                    unknownHolder.text.setTag(view);
                    unknownHolder.text.setText(R.string.unsupported_immsg);
                    view.setTag(unknownHolder);
                    break;
            }
            view.setTag(R.id.tag_item_view_type, type);
            return view;
        }

        /**
         * Tags the row with its message id and position first; the click and long-press handlers
         * read these back.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int position = cursor.getPosition();
            int type = getItemViewType(position);
            String userId = cursor.getString(2);
            boolean isCurrentUser = StringUtils.equalsNullSafe(userId, currentUserId);
            BaseViewHolder baseHolder = (BaseViewHolder) view.getTag();
            int status = cursorHelper.getStatus(cursor);
            String msgId = cursor.getString(0);
            view.setTag(R.id.tag_obj, msgId);
            view.setTag(R.id.tag_position, position);
            if (baseHolder.progress != null) {
                // Progress shows only on the user's own rows with status -12 or -13.
                if (isCurrentUser && (status == -12 || status == -13)) {
                    baseHolder.progress.setVisibility(View.VISIBLE);
                } else {
                    baseHolder.progress.setVisibility(View.GONE);
                }
            }

            String next;
            // Names show only on even types, meaning other people's rows, and only when the
            // adapter was built with showSenderName.
            if (showSenderName && type % 2 == 0) {
                if (baseHolder.senderName != null) {
                    next = cursorHelper.getSenderName(cursor);
                    baseHolder.senderName.setText(StringUtils.nullToEmpty(next));
                }
            }

            if (baseHolder.avatar != null) {
                ImageDisplay.showAvatar(baseHolder.avatar, cursorHelper.getAvatar(cursor));
            }

            if (baseHolder.newMsgLabel != null) {
                if (showNewMsg) {
                    if (newMsgInfo == null || StringUtils.isBlank(newMsgInfo.getMsgId())) {
                        baseHolder.newMsgLabel.setVisibility(View.GONE);
                    } else if (StringUtils.equalsNullSafe(newMsgInfo.getMsgId(), msgId)) {
                        baseHolder.newMsgLabel.setVisibility(View.VISIBLE);
                    } else {
                        baseHolder.newMsgLabel.setVisibility(View.GONE);
                    }
                } else {
                    baseHolder.newMsgLabel.setVisibility(View.GONE);
                }
            }

            // A time label shows on the first row and wherever more than 5 minutes (300000 ms)
            // pass since the previous row; for example 10:00:00 then 10:04:59 hides it, while
            // 10:05:01 shows it.
            if (baseHolder.time != null) {
                if (position != 0) {
                    long time = cursorHelper.getTime(cursor);
                    Cursor pre = (Cursor) getItem(position - 1);
                    long preTime = cursorHelper.getTime(pre);
                    // getItem moved the shared cursor to the previous row, so it is moved back
                    // before the rest of this row is read.
                    cursor = (Cursor) getItem(position);
                    if (time - preTime > 5 * 60 * 1000) {
                        baseHolder.time.setText(TimeFormatUtil.formatSmartDateTime(mContext, time));
                        baseHolder.time.setVisibility(View.VISIBLE);
                    } else {
                        baseHolder.time.setVisibility(View.GONE);
                    }
                } else {
                    baseHolder.time.setText(TimeFormatUtil.formatSmartDateTime(mContext, cursorHelper.getTime(cursor)));
                    baseHolder.time.setVisibility(View.VISIBLE);
                }
            }

            /* Show message send failed flag. */
            if (baseHolder.failedIcon != null) {
                // The failed icon only changes on the user's own rows, showing for status -14.
                if (isCurrentUser) {
                    if (status == -14) {
                        baseHolder.failedIcon.setVisibility(View.VISIBLE);
                    } else {
                        baseHolder.failedIcon.setVisibility(View.GONE);
                    }
                }
            }

            String filePath;
            String fileId;
            int[] imgSize = null;
            switch (type) {
                case ITEM_IMAGE_LEFT:
                case ITEM_IMAGE_RIGHT:
                    ImageViewHolder imageHolder = (ImageViewHolder) baseHolder;
                    // On the user's own image rows with status -12 or -13, a mask and progress
                    // text show, with column 9 as progress against the size parsed from column 12.
                    if (type == ITEM_IMAGE_RIGHT) {
                        long size = 0;
                        if (status == -12 || status == -13) {
                            try {
                                next = cursorHelper.getDuration(cursor);
                                if (next != null && next.length() > 0) {
                                    size = Long.parseLong(next);
                                }
                            } catch (NumberFormatException e) {
                            }
                            imageHolder.mask.setVisibility(View.VISIBLE);
                            imageHolder.progressText.setVisibility(View.VISIBLE);
                        } else {
                            imageHolder.mask.setVisibility(View.GONE);
                            imageHolder.progressText.setVisibility(View.GONE);
                        }
                        if (size > 0) {
                            imageHolder.progressText.setProgress(cursor.getLong(9), size);
                            imageHolder.progressText.attach();
                        } else {
                            imageHolder.progressText.setProgress(0L, 1L);
                        }
                    }
                    // Load image.
                    filePath = cursorHelper.getFilePath(cursor);
                    next = cursorHelper.getFileUrl(cursor);
                    // Local images are measured by decoding bounds only, swapping width and height
                    // for EXIF orientations 6 and 8 (rotated 90 or 270 degrees); sizes are cached
                    // by path.
                    if (!StringUtils.isBlank(filePath) && new File(filePath).exists()) {
                        imgSize = imageSizeCache.get(filePath);
                        if (imgSize == null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(filePath, options);
                            int o = ExifUtils.getOrientation(filePath);
                            int w, h;
                            if (o == 6 || o == 8) {
                                w = options.outHeight;
                                h = options.outWidth;
                            } else {
                                w = options.outWidth;
                                h = options.outHeight;
                            }
                            imgSize = new int[]{w, h};
                            imageSizeCache.put(filePath, imgSize);
                        }
                    } else if (!StringUtils.isBlank(next)) {
                        filePath = ServerUrls.getDownloadUrl(next);
                        imgSize = imageSizeCache.get(next);
                        if (imgSize == null) {
                            // Remote file: take the thumbnail size stored with the message.
                            int w, h;
                            w = h = 0;
                            String info = cursor.getString(13);
                            if (!StringUtils.isBlank(info)) {
                                FileResponse.FileInfo.Thumbnails t = FileResponse.FileInfo.Thumbnails.parse(info);
                                if (t != null) {
                                    FileResponse.FileInfo.Thumbnails.Dimensions d = t.getThumb();
                                    if (d != null) {
                                        w = d.getWidth();
                                        h = d.getHeight();
                                    }
                                }
                            }
                            imgSize = new int[]{w, h};
                        }
                        imageSizeCache.put(next, imgSize);
                    } else {
                        filePath = "";
                    }

                    if (imgSize != null) {
                        imageHolder.image.setSourceSize(imgSize[0], imgSize[1]);
                    } else {
                        imageHolder.image.setSourceSize(0, 0);
                    }
                    ImageDisplay.displayImageSimple(imageHolder.image, filePath, null);
                    break;
                case ITEM_AUDIO_LEFT:
                case ITEM_AUDIO_RIGHT:
                    AudioViewHolder audioHolder = (AudioViewHolder) baseHolder;
                    // Column 12 is rounded to whole seconds and clamped to 1..60: 4300 gives 4,
                    // 200 gives 1, 75000 gives 60, and unparseable input gives 0.
                    next = cursorHelper.getDuration(cursor);
                    int duration = 0;
                    if (!StringUtils.isBlank(next)) {
                        try {
                            duration = Math.round(Long.parseLong(next) / 1000f);
                            if (duration <= 0) {
                                duration = 1;
                            } else if (duration > 60) {
                                duration = 60;
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (audioHolder.duration != null) {
                        audioHolder.duration.setText(String.format("%d''", duration));
                    }

                    audioHolder.bubble.setWidthForDuration(duration);

                    if (audioHolder.unread != null) {
                        // The unread dot shows only for status -10 rows whose id is not yet in
                        // readyIds, that is, not yet played through this adapter.
                        boolean dismiss = !(status == -10 && (readyIds == null || !readyIds.contains(msgId)));
                        audioHolder.unread.setVisibility(dismiss ? View.GONE : View.VISIBLE);
                    }

                    // The clip being fetched shows progress with a stopped bubble; the playing
                    // clip animates.
                    if (msgId.equals(autoPlayId)) {
                        audioHolder.bubble.stop();
                        audioHolder.progress.setVisibility(View.VISIBLE);
                    } else if (msgId.equals(playingId)) {
                        audioHolder.bubble.start();
                    }
                    break;
                case ITEM_FILE_LEFT:
                case ITEM_FILE_RIGHT:
                    // Special icons for different types of file.
                    FileViewHolder ff = (FileViewHolder) baseHolder;
                    next = cursorHelper.getFileName(cursor);
                    if (next == null) {
                        next = "";
                    }
                    String ext = Utility.getFileExtension(next);
                    ff.icon.setImageResource(Utility.getFileIconResByExt(ext));
                    ff.fileName.setText(next);
                    // Get file size.
                    next = cursorHelper.getDuration(cursor);
                    String fileSize = null;
                    if (!StringUtils.isBlank(next)) {
                        try {
                            fileSize = Utility.formatFileSize(Long.parseLong(next));
                        } catch (NumberFormatException e) {
                        }
                    }
                    ff.fileSize.setText(fileSize != null ? fileSize : "0B");
                    // Set file status.
                    if (!isCurrentUser) {
                        boolean downloaded = false;
                        if (100 == cursorHelper.getFileProgress(cursor)) {
                            downloaded = true;
                        }
                        if (!downloaded && senderNames != null) {
                            fileId = cursorHelper.getFileId(cursor);
                            if (senderNames.containsKey(fileId)) {
                                downloaded = true;
                            }
                        }
                        if (downloaded) {
                            ff.fileStatus.setText(R.string.chat_file_status_download_ok);
                        } else {
                            ff.fileStatus.setText(R.string.chat_file_status_download_not_yet);
                        }
                    } else {
                        ff.fileStatus.setText(R.string.chat_file_status_upload_ok);
                    }
                    break;
                case ITEM_URL_LEFT:
                case ITEM_URL_RIGHT:
                    UrlViewHolder ui = (UrlViewHolder) baseHolder;
                    String title = null;
                    // Reads the preview cached by getItemViewType for the same normalized URL;
                    // filePath here holds the description, and an empty one hides the view.
                    next = URLInfoManager.normalizeUrl(cursorHelper.getTextContent(cursor).trim());
                    URLInfoManager.URLInfo uu = urlCache.get(next);
                    if (uu != null) {
                        ImageDisplay.showLink(ui.icon, uu.getIco());
                        title = uu.getTitle();
                        filePath = uu.getDescription();
                    } else {
                        ImageDisplay.cancelDisplay(ui.icon);
                        filePath = null;
                    }
                    title = title != null ? title : "";
                    filePath = filePath != null ? filePath : "";
                    ui.title.setText(title);
                    if (filePath.length() > 0) {
                        ui.description.setVisibility(View.VISIBLE);
                        ui.description.setText(filePath);
                    } else {
                        ui.description.setVisibility(View.GONE);
                    }
                    break;
                case ITEM_TEXT_LEFT:
                case ITEM_TEXT_RIGHT:
                    TextViewHolder tv = (TextViewHolder) baseHolder;
                    // Text passes through emoji parsing, formatting and mention linking, in that
                    // order.
                    CharSequence content = cursorHelper.getTextContent(cursor);
                    if (content != null && content.length() > 0) {
                        content = emojiHelper.parse(content, 0, bubbleTextSize);
                        content = TextFormatter.format(mContext, content);
                        content = MentionUtils.linkifyMentions(mContext, content);
                    }
                    content = content != null ? content : "";
                    tv.text.setText(content);
                    break;
                default:
                    // Do nothing for unsupported message type.
                    break;
            }
        }

        public String getPlayingId() {
            return playingId;
        }

        /**
         * Returns the local path stored by putSenderName for an attachment id, or null.
         */
        public String getSenderName(String attaId) {
            return senderNames != null ? senderNames.get(attaId) : null;
        }

        public void putSenderName(String attaId, String path) {
            if (senderNames == null) {
                senderNames = new HashMap<String, String>();
            }
            senderNames.put(attaId, path);
        }

        /**
         * needRelease marks the clip as loading through autoPlayId; every non-null id is added to
         * readyIds, so its unread dot stays hidden from then on.
         */
        public void setPlayingId(String playingId, boolean needRelease) {
            this.playingId = playingId;
            autoPlayId = needRelease ? playingId : null;
            if (playingId != null) {
                if (readyIds == null) {
                    readyIds = new ArrayList<String>();
                }
                readyIds.add(playingId);
            }
        }

        /**
         * Wires the shared views; avatar, failed icon and bubble are tagged with the row view so
         * the fragment's handlers can find the row.
         */
        private void initBaseHolder(View view, BaseViewHolder base, int itemType) {
            base.avatar = (ImageView) view.findViewById(R.id.avatar);
            if (base.avatar != null) {
                base.avatar.setOnClickListener(clickListener);
                base.avatar.setTag(view);
            }

            base.time = (TextView) view.findViewById(R.id.time);
            base.newMsgLabel = (TextView) view.findViewById(R.id.new_msg);
            base.senderName = (TextView) view.findViewById(R.id.sender_name);

            if (base.senderName != null) {
                if (showSenderName && itemType % 2 == 0) {
                    base.senderName.setVisibility(View.VISIBLE);
                } else {
                    base.senderName.setVisibility(View.GONE);
                }
            }
            base.failedIcon = (ImageView) view.findViewById(R.id.failed);
            if (base.failedIcon != null) {
                base.failedIcon.setOnClickListener(clickListener);
                base.failedIcon.setTag(view);
            }
            base.progress = (ProgressBar) view.findViewById(R.id.progress);

            View content = view.findViewById(R.id.content);
            if (content != null) {
                if (longClickListener != null) {
                    content.setOnLongClickListener(longClickListener);
                }
                content.setOnClickListener(clickListener);
                content.setTag(view);
            }
        }

        /**
         * Empties every per-adapter cache; urlCache is also dropped and rebuilt on the next
         * lookup.
         */
        public void clearCache() {
            if (imageSizeCache != null) {
                imageSizeCache.clear();
            }
            if (readyIds != null) {
                readyIds.clear();
            }

            if (senderNames != null) {
                senderNames.clear();
            }

            if (urlCache != null) {
                urlCache.clear();
                urlCache = null;
            }
        }

        private String playingId;

        private String autoPlayId;

        private HashMap<String, int[]> imageSizeCache;

        private URLInfoManager urlParser;

        private HashMap<String, URLInfoManager.URLInfo> urlCache;

        private HashMap<String, String> senderNames;

        private ArrayList<String> readyIds;
    }

    /**
     * Loads the chat partner's display name. It caches the last result and redelivers it on start.
     * It reloads when nothing is cached or when CacheContract.Pmi.URI changed while the loader
     * was stopped.
     */
    private static final class LoadTitle extends BaseLoader {

        private String chatId;

        private String userId;

        private ForceLoadContentObserver forceObserver;

        private String cachedName;

        public LoadTitle(Context context, String chatId, String userId) {
            super(context);
            this.chatId = chatId;
            this.userId = userId;
        }

        /**
         * Delivers to the base loader and keeps the value for redelivery in onStartLoading.
         */
        private void setCachedName(String name) {
            super.deliverResult(name);
            cachedName = name;
        }

        @Override
        public void deliverResult(Object data) {
            setCachedName((String) data);
        }

        @Override
        public Object loadInBackground() {
            return PersonName.queryPersonName(getContext(), chatId, userId);
        }

        @Override
        protected void onReset() {
            super.onReset();
            // The observer is unregistered on reset so a reset loader no longer reacts to
            // CacheContract.Pmi.URI.
            if (forceObserver != null) {
                getContext().getContentResolver().unregisterContentObserver(forceObserver);
                forceObserver = null;
            }
            stopLoading();
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            if (cachedName != null) {
                setCachedName(cachedName);
            }
            if (forceObserver == null) {
                forceObserver = new ForceLoadContentObserver();
                getContext().getContentResolver().registerContentObserver(
                        CacheContract.Pmi.URI, false, forceObserver);
            }
            if (cachedName == null || takeContentChanged()) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            super.onStopLoading();
            cancelLoad();
        }

        /**
         * Same value as LOAD_TITLE, so the fragment's switch cases match this loader's id.
         */
        private static final int MASTER = LOAD_TITLE;
    }

    /**
     * Shared by readHandler, whose what 0 runs on readThread to mark the list read and call
     * MessageSender.cancel, and by uiHandler, whose MSG_LOAD_HIS runs loadMore on the main thread.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                IMManager.updateMessageListToReaded(MGApp.getInstance(), serviceType, chatUserId,
                        sessionId, currentUserId); // 更新已读
                MessageSender.cancel(currentUserId);
                return true;
            case MSG_LOAD_HIS:
                loadMore();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * True when the last item is within the visible range; loadMessages scrolls to the end only
     * then. Starting true lets the first reload follow the newest message.
     */
    private boolean atBottom = true;
    private int firstVisible = 0;
    private int totalCount = 0;
    // 页加载数
    private int pageSize = 30;
    // 当前加载的条数
    private int loadedCount = 0;
    /**
     * Created with the fragment on the main thread; it posts page loads back to handleMessage.
     */
    private Handler uiHandler = new Handler(this);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 聊天消息底部
        firstVisible = firstVisibleItem;
        // Example: 40 items, first visible 32, 8 visible gives 40 - 32 - 8 = 0, so atBottom is
        // true.
        atBottom = totalItemCount - firstVisibleItem - visibleItemCount == 0;
        totalCount = totalItemCount;
        // Hides the hint once the first new row is the top visible item.
        if (newMsgView != null
                && newMsgView.getVisibility() != View.GONE
                && newMsgInfo != null
                && firstVisible == totalCount - newMsgInfo.getCount()) {
            hideNewMsgView();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            // Any scroll closes the footer panels.
            footerPanel.hidePanels();
        }
        // At the top with no load running, only a full last page (loadedCount >= pageSize)
        // triggers another; for example 12 rows from a 30-row page means the history is exhausted.
        if (firstVisible == 0 && !loadingMore) {
            if (loadedCount >= pageSize) {
                // 页面加载了pageSize条记录，下次加载需要从数据库+20条
                loadingMore = true;
                headView.setVisibility(View.VISIBLE);
                uiHandler.sendEmptyMessageDelayed(MSG_LOAD_HIS, 500);
            }
        }
        if (newMsgView != null
                && newMsgView.getVisibility() != View.GONE
                && newMsgInfo != null
                && firstVisible == totalCount - newMsgInfo.getCount()) {
            hideNewMsgView();
        }
    }

    /**
     * Requests 20 more rows than are loaded (30 becomes 50), then restores the scroll so the row
     * that was on top stays where it was.
     */
    private void loadMore() {
        // 页加载数
        pageSize = loadedCount + 20;
        String userId = UserInfo.getInstance().getUserId();
        String scheme = "4".equals(chatType) ? groupNumber : null;
        IMManager.MessageQuery.QueryResult qResult = IMManager.MessageQuery.queryMessages(getActivity(),
                contentUri, sessionId, chatUserId, serviceType, pageSize, 0L,
                userId, scheme);
        Cursor cursor = qResult.getCursor();
        if (cursor != null) {
            loadedCount = cursor.getCount();
            updateSessionInfo(cursor);
            loadSenderInfo(cursor);
            messageCursor = cursor;
            int headerViewCount = listView.getHeaderViewsCount();
            int firstPosition = listView.getFirstVisiblePosition();
            int all = cursor.getCount();
            // Example with the header at position 0 and 30 rows growing to 50: first = 1 + 20 - 1
            // = 20, the old top row, selected at list position 21.
            int first = firstPosition == 0 ? firstPosition + 1 : firstPosition;
            int more = all - adapter.getCount();
            first += more;
            first -= listView.getHeaderViewsCount();
            adapter.changeCursor(cursor);
            View view;
            // Child 1 is used when the header is at the top, so the offset is measured on the
            // first message row.
            if (firstPosition == 0) {
                view = listView.getChildAt(1);
            } else {
                view = listView.getChildAt(0);
            }
            int offset = view.getTop();
            View v = view.findViewById(R.id.time);
            if (v != null) {
                if (v.getVisibility() == View.VISIBLE) {
                    Cursor curr = (Cursor) adapter.getItem(first);
                    if (curr != null) {
                        long currentTime = curr.getLong(7);
                        long nextTime;
                        if (curr.moveToPrevious()) {
                            nextTime = curr.getLong(7);
                        } else {
                            nextTime = currentTime;
                        }
                        // The top row showed its time label while it was first in the list. With
                        // an older row now above it, a gap of 5 minutes or less (the gap for which
                        // bindView hides the label) adds the label's height and margins to the
                        // offset.
                        long minInterval = 5 * 60 * 1000;
                        if ((currentTime - nextTime) <= minInterval) {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
                            int topMargin = layoutParams.topMargin;
                            int height = v.getHeight();
                            int bottomMargin = layoutParams.bottomMargin;
                            offset = topMargin + height + bottomMargin + offset;
                        }
                    }
                }
            }
            headView.setVisibility(View.GONE);
            // Hides the loading header and clears loadingMore so the next scroll can request
            // another page.
            listView.setSelectionFromTop(headerViewCount + first, offset);
            loadingMore = false;
        }
    }

    /**
     * Keeps the newest message in view when the keyboard opens, then lets the footer adjust its
     * panels.
     */
    @Override
    public void onKeyboardHeight(final int height) {
        listView.scrollToBottom();
        footerPanel.onKeyboardHeight(height);
    }

    @Override
    public void onLayoutChanged(boolean b, int top, int e, int r, int oldBottom) {
        footerPanel.onLayoutChanged(b, top, e, r, oldBottom);
    }

    /**
     * Opens the multi-select member picker and remembers where the '@' was typed; it does nothing
     * when no group id was found.
     */
    @Override
    public void onAtTyped(int position) {
        if (groupId != null) {
            Intent intent = GroupMembers.createMultiSelectIntent(getActivity(),
                    groupId, groupNumber, groupName, true, (ArrayList) null,
                    (ArrayList) null);

            startActivityForResult(intent, REQUEST_AT);
            insertPosition = position;
        }
    }

    @Override
    public void onTopicTyped(int insertPosition) {
        // 暂不实现
    }

    @Override
    public void onReplyClick(String userId, String userName) {
        // Replies open the same profile page as a mention tap.
        onAtClick(userId, userName);
    }

    /**
     * Opens the tapped member's profile in this group; it needs groupNumber.
     */
    @Override
    public void onAtClick(String userId, String userName) {
        if (groupNumber != null) {
            startActivity(PersonInfo.newIntent(
                    getActivity(), userId, groupNumber, userName, false));
        }
    }

    /**
     * Ignored after detach; a 2305 response dismisses the revoke progress and shows an error
     * unless the response code is 1.
     */
    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        MessageResp resp;
        switch (response.getHeader().getType()) {
            case 2305:
                dismissProgressDialog();
                resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                break;
        }

    }
}
