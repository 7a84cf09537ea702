/*
 * Shows one group message in full and lets the user act on it: like, reply, share, forward,
 * report, delete, rate, vote and open attachments. onCreate reads the group and message ids from
 * the arguments. onViewCreated wires the card views and the reply footer. onActivityCreated loads
 * the message row with queryMessage, fills in its related records through MessageRecordQuery, and
 * draws it with bindMessage. Two content observers post to handler8 so that handleMessage reloads
 * and redraws the card, or recomputes the delete permission. View clicks, the option dialogs and
 * server responses all arrive through the listener methods and change the shared fields.
 * onDestroyView dismisses the dialogs and unregisters the observers.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageRecordQuery;
import cn.soldalix.groups.logic.ShareManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.model.BehaviorEntry;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.ServerUrls;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.logic.transport.data.MessageInfo;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResult;
import cn.soldalix.groups.logic.transport.data.ReplyInfo;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.BaseLocation;
import cn.soldalix.groups.ui.Example;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.PersonInfo;
import cn.soldalix.groups.ui.ReadMember;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.SelectGroupsToForward;
import cn.soldalix.groups.ui.SelectReport;
import cn.soldalix.groups.ui.TeacherEncourage;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ItemClickDispatcher;
import cn.soldalix.groups.ui.view.ApprovalView;
import cn.soldalix.groups.ui.view.AttachmentsView;
import cn.soldalix.groups.ui.view.CardItemHolder;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.EmojiHelper;
import cn.soldalix.groups.ui.view.ExpandTextLayout;
import cn.soldalix.groups.ui.view.ExpandTextView;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.FacePanel;
import cn.soldalix.groups.ui.view.ImageDisplayHelper;
import cn.soldalix.groups.ui.view.ImagesView;
import cn.soldalix.groups.ui.view.LikeAnimationHelper;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.ui.view.PanelStateListener;
import cn.soldalix.groups.ui.view.PlanLogView;
import cn.soldalix.groups.ui.view.PopupHelper;
import cn.soldalix.groups.ui.view.PraiseShowView;
import cn.soldalix.groups.ui.view.QuestionView;
import cn.soldalix.groups.ui.view.ReplyFooterPanel;
import cn.soldalix.groups.ui.view.ReplyListView;
import cn.soldalix.groups.ui.view.TopicUtils;
import cn.soldalix.groups.ui.view.VideoView;
import cn.soldalix.groups.util.AttachmentOpener;
import cn.soldalix.groups.util.BackHandleFragment;
import cn.soldalix.groups.util.ConfirmDialog;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.Logger;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;
import cn.sharesdk.framework.ShareSDK;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 查看最新消息
 */
public final class ViewMessageFragment extends BaseFragment implements DialogInterface.OnDismissListener,
		Handler.Callback, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener,
		BackHandleFragment, ApprovalView.ApprovalActionListener, AttachmentsView.AttachmentInfoProvider,
		AttachmentsView.AttachmentClickListener, ExpandTextLayout.ExpandTextLayoutListener,
		FaceEditText.FaceTriggerListener, ImagesView.ImagesViewListener, PlanLogView.OnPlanActionListener,
		PraiseShowView.PraiseItemProvider, PraiseShowView.PraiseSpan.OnPraiseClickListener,
		QuestionView.OnOptionSelectedListener, ReplyListView.TextProvider, ReplyListView.ItemClickListener,
		ReplyListView.ItemLongClickListener, VideoView.OnVideoClickListener,
		TopicUtils.TopicSpan.TopicClickListener, MentionUtils.AtMentionSpan.OnAtClickListener,
		PanelStateListener, CardItemHolder.TextSplitter, OptionsDialog.OnItemSelectedListener,
		ItemClickDispatcher.ItemSelectListener, ImageLoadingListener {

	/**
	 * Log tag passed to Logger.error when parsing the mention picker result or a reply's parent id
	 * fails.
	 */
	private static final String TAG = "ViewMessageFragment";

	/**
	 * Request code for startActivityForResult when picking one member; onNextStep launches it and
	 * onActivityResult handles the result.
	 */
	private static final int REQUEST_MEMBERS = 0x1001;
	/**
	 * Request code for the mention picker that onAtTyped launches; onActivityResult inserts the
	 * chosen members into the reply input.
	 */
	private static final int REQUEST_AT = 0x1003;

	/**
	 * Message codes for handler8, handled in handleMessage. They are a separate set from the
	 * activity request codes above, even though the values sit between them.
	 */
	private static final int REFRESH_MESSAGE_ALL = 0x1002;
	private static final int RESET_REPLY_CLICK = 0x1004;
	private static final int REFRESH_DELETE = 0x1005;

	/**
	 * Projection for queryMessage. The cursor is read by index 0 to 23, so adding, removing or
	 * reordering a column shifts every later setter in that method.
	 */
	private final String[] messageColumns = new String[] {
			"msgId",
			"fuId",
			"fun",
			"fua",
			"content",
			"cTime",
			"ls",
			"type",
			"title",
			"et",
			"ex",
			"tName",
			"readed",
			"rc",
			"lc",
			"gName",
			"gNo",
			"cId",
			"cName",
			"revC",
			"score",
			"bh",
			"fcId",
			"smName"
	};

	/**
	 * Built with this fragment as its Callback, so each message it carries runs handleMessage on
	 * the looper of the thread that created the fragment. Both content observers also take this
	 * handler.
	 */
	private Handler handler8 = new Handler(this);

	/**
	 * Group arguments read from the fragment arguments in onCreate. groupNumber is the key for
	 * most provider and server calls here.
	 */
	private String groupId;
	String groupNumber;
	private String groupType;
	private String groupName; // TODO 有可能会为空

	/**
	 * Message table URI. When the arguments leave it out, onActivityCreated builds it from
	 * groupNumber.
	 */
	private Uri contentUri;

	/**
	 * Id of the message shown. queryMessage, the observer URI and the "remove" menu action use it.
	 */
	String msgId;

	/**
	 * Reply id passed in the arguments, copied into a local in onActivityCreated.
	 */
	private String positionReplyId;

	/**
	 * 是否刷新
	 * */
	private boolean needsReload;

	/**
	 * 更多菜单
	 * */
	private OptionsDialog moreMenu;

	/**
	 * Set by updateDeletePermission. showMoreMenu offers delete when this is true, even for
	 * messages the current user did not send.
	 */
	private boolean canDelete = false;

	/**
	 * 会议消息
	 * */
	private MessageDetail meetingMessage;

	/** 评分 */
	private RatingBar ratingBar;
	/**
	 * Rating dialog, rebuilt on each tap of the rating count; onDestroyView dismisses it and drops
	 * the reference.
	 */
	private Dialog ratingDialog;

	// ===-----------------------------------------
	// Card view holder
	private LikeAnimationHelper likePopup;
	private PopupHelper actionPopup;
	private ItemClickDispatcher actionSheet;
	private ArrayList<View> itemViews;
	/**
	 * Image URLs that failed to load with a missing file. onLoadingFailed fills the list and
	 * bindImages receives it.
	 */
	private ArrayList<String> failedImageUrls;
	/**
	 * Face size from EmojiHelper, computed in onActivityCreated and passed to the text binders as
	 * their style argument.
	 */
	private int cardStyle;
	private CardItemHolder messageCard;
	/**
	 * Top margin in pixels for the reply list, read from a dimension resource before the first
	 * bind.
	 */
	private int replyMarginTop;
	private Uri replyUri;
	private Uri praiseUri;
	private Uri memberUri;
	/**
	 * App name and icons for the message type, looked up once. bindMessage stores "" when an icon
	 * is missing, so the lookup does not repeat for the icons.
	 */
	private String appName;
	private String appIconPressed;
	private String appIconNormal;
	private ArrayList<View> replyViews;
	private ConfirmDialog confirmDialog;
	/**
	 * Set when both groupNumber and msgId are blank. The activity is told to finish, but the view
	 * lifecycle may still run, so the later callbacks return early on this flag.
	 */
	private boolean invalidArgs;

	// ===-----------------------------------------
	// Pending state
	private MessageObserver messageObserver;
	private StatusObserver statusObserver;
	/**
	 * Index of the '@' the user typed to open the mention picker. -1 means the picker was not
	 * opened by typing, so no character is removed after insertion.
	 */
	private int pendingInsertIndex = -1;
	/**
	 * Latest bound message. The menus and click handlers read it; REFRESH_MESSAGE_ALL replaces it.
	 */
	private MessageDetail currentMessage;
	/**
	 * Member id and name kept from onNextStep until the REQUEST_MEMBERS result arrives.
	 */
	private String pendingMemberId;
	private String pendingMemberName;
	// ===-----------------------------------------

	// Reply input
	ReplyFooterPanel footerPanel;
	private DetectKeyboardRelativeLayout keyboardLayout;
	FaceEditText inputEdit;
	private GestureDetectorCompat gestureDetector;
	/**
	 * Set when a name or praise span inside the reply list is tapped, so that the reply item click
	 * from the same tap is swallowed in onReplyItemClick; RESET_REPLY_CLICK clears it.
	 */
	private boolean suppressReplyClick = false;
	/**
	 * Target of the reply being typed. All three are null when replying to the message itself, and
	 * set from a reply in onReplyItemClick.
	 */
	private String replyToId;
	private String replyToUid;
	private String replyToName;
	/**
	 * Key of the target the input text belongs to: a plain message id, or "replyId:userId" for a
	 * reply to a reply. The send path only accepts the plain form when replyToId is blank.
	 */
	private String draftKey;
	/**
	 * Unsent drafts per draftKey, so switching between reply targets keeps what was typed for each
	 * one.
	 */
	private HashMap<String, String> replyDrafts;

	// Cached
	private ShareManager shareHelper;
	private MessageManager messageProvider;
	/**
	 * Creates the manager on first use from the application context, so the first call needs the
	 * fragment attached to an activity.
	 */
	private MessageManager getMessageProvider() {
		if (messageProvider == null) {
			messageProvider = MessageManager.getInstance(getActivity().getApplicationContext());
		}
		return messageProvider;
	}

	// ===-----------------------------------------
	// Components
	private OptionsDialog replyMenu;
	private String selectedReplyId;
	private String selectedReplyMsgId;
	private String selectedReplyContent;
	private OptionsDialog copyMenu;
	private String copyText;
	private OptionsDialog meetingMenu;

	// Async tasks
	private boolean replyDeleting;

	// Static
	private static long parseLongValue(DataHelper.Attachment a) {
		String size = a.getSize();

		if (!StringUtils.isBlank(size)) {
			try {
				return Long.parseLong(size);
			} catch (Exception ignored) {
			}
		}

		return 0;
	}

	/**
	 * Card type sent with the praise, mark-read and delete calls. Other calls in this class pass
	 * the literal 4 directly.
	 */
	protected static int getCardType() {
		return 4;
	}

	/**
	 * Puts the caller's extras in as the fragment arguments; onCreate reads the keys it uses from
	 * them.
	 */
	public static ViewMessageFragment newInstance(Bundle extras) {
		ViewMessageFragment f = new ViewMessageFragment();
		f.setArguments(extras);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getArguments();
		if (extras != null) {
			groupId = extras.getString("group_id");
			groupNumber = extras.getString("group_number");
			groupType = extras.getString("group_type");
			groupName = extras.getString("group_name");
			msgId = extras.getString("msg_id");
			contentUri = (Uri) extras.getParcelable("content_uri");
			positionReplyId = extras.getString("position_to_reply_id");
		}

		if (StringUtils.isBlank(groupNumber) && StringUtils.isBlank(msgId)) {
			invalidArgs = true;
			getActivity().finish();
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.view_message, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (invalidArgs) {
			return;
		}

		ViewUtil.setTitle(this, R.string.view_message_title);
		ViewUtil.showLeftBackButton(view, this);

		if (groupName != null) {
			ViewUtil.setSubTitle(this, groupName);
		}

		keyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
		keyboardLayout.setKeyboardListener(this);

		View cardView = view.findViewById(R.id.card_item);
		ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
		// Touches on the scroll view go to gestureDetector through onTouch, and onScroll then
		// hides the reply footer and keyboard.
		scrollView.setOnTouchListener(this);
		gestureDetector = new GestureDetectorCompat(getActivity(), this);

		messageCard = new CardItemHolder(cardView);
		messageCard.avatarView.setOnClickListener(this);
		messageCard.nameView.setOnClickListener(this);
		messageCard.resendView.setOnClickListener(this);
		messageCard.moreButton.setOnClickListener(this);
		messageCard.likeButton.setOnClickListener(this);
		messageCard.replyButton.setOnClickListener(this);

		// The footer needs the keyboard layout before input is enabled, so it can follow keyboard
		// height changes passed on by onKeyboardHeight and onLayoutChanged.
		footerPanel = (ReplyFooterPanel) view.findViewById(R.id.footer_panel_stub);
		footerPanel.init();
		footerPanel.setVisibility(View.GONE);
		footerPanel.setKeyboardLayout(keyboardLayout);
		footerPanel.enableInput();
		footerPanel.getSendButton().setOnClickListener(this);
		inputEdit = footerPanel.getEditText();
		inputEdit.applyLengthFilter();
		// 这些群组类型不支持输入@
		if (!"5".equals(groupType)
				&& !"8".equals(groupType)
				&& !"9".equals(groupType)) {
			inputEdit.setFaceListener(this);
			inputEdit.addTextChangedListener(new MentionUtils.MentionTextWatcher(getActivity()));
		}
		inputEdit.addTextWatcher();
		inputEdit.setOnClickListener(this);
		footerPanel.getFaceButton().setOnClickListener(this);
		footerPanel.hidePanels();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (invalidArgs) {
			return;
		}

		initHandler();
		if (contentUri == null) {
			contentUri = MessageManager.buildMessageUri(groupNumber);
		}

		MessageDetail message = queryMessage();
		if (message == null) {
			getActivity().finish();
			return;
		}

		if (praiseUri == null) {
			praiseUri = MessageManager.getPraiseUri();
		}
		if (memberUri == null) {
			memberUri = MessageManager.getMemberUri();
		}

		if (replyUri == null) {
			replyUri = MessageManager.getReplyUri();
		}

		// The fill calls get a one-element list holding message and the current user id. The list
		// is cleared afterwards while message itself is kept and bound below.
		FragmentActivity context = getActivity();
		String userId = UserInfo.getInstance().getUserId();
		ArrayList<MessageDetail> list = new ArrayList<MessageDetail>();
		list.add(message);
		String[] msgIds = new String[] { message.getMsgId() };
		MessageRecordQuery.fillSystemMessages(context, replyUri, msgIds, userId, list, null);
		MessageRecordQuery.fillMessageContents(context, CacheContract.Atta.URI, msgIds, userId, list, null);
		MessageRecordQuery.fillMessageExtras(context, praiseUri, msgIds, userId, list, null);
		MessageRecordQuery.fillRecentRecords(context, replyUri, userId, list, true, null, null);
		MessageRecordQuery.fillSenderNames(context, memberUri, msgIds, userId, list);
		MessageRecordQuery.fillAttachments(context, CacheContract.Ad.URI, msgIds, userId, list);
		MessageRecordQuery.fillReadStatus(context, CacheContract.Mp.URI, msgIds, userId, list);

		list.clear();
		currentMessage = message;

		String type = currentMessage.getType();
		// For the listed types with non-blank content, the content becomes the screen title and
		// the message and its replies are requested again from the server, starting at reply
		// offset 0.
		if (!StringUtils.isBlank(currentMessage.getContent())) {
			// 系统消息特殊处理下
			if ("1035".equals(type)
					|| "1023".equals(type)
					|| "1024".equals(type)
					|| "1025".equals(type)
					|| "1026".equals(type)
					|| "1027".equals(type)
					|| "1028".equals(type)
					|| "1041".equals(type)
					|| "8000".equals(type)
					) {
				ViewUtil.setTitle(this, currentMessage.getContent());

				getMessageProvider().getGroupMessageById(msgId, groupNumber,
						UserInfo.getInstance().getUserId(), new ResponseCallback(this));
				getMessageProvider().getReplyList(msgId, UserInfo.getInstance().getUserId(), 0L,
						new ResponseCallback(this));
			}
		}

		// These collections must exist before bindMessage, which hands them to the card binders.
		replyViews = new ArrayList<View>();
		replyMarginTop = getResources().getDimensionPixelOffset(R.dimen.card_message_list_item_replies_view_margin_top);
		cardStyle = EmojiHelper.FaceProvider.getFaceSize(getActivity());
		failedImageUrls = new ArrayList<String>();
		itemViews = new ArrayList<View>();

		bindMessage(message);
		String positionReplyId = this.positionReplyId;
		if (!StringUtils.isBlank(positionReplyId)) {
			ArrayList<MessageDetail.Reply> replies = message.getReplies();
			if (replies != null && !replies.isEmpty()) {
				for (MessageDetail.Reply r : replies) {
					if (positionReplyId.equals(r.getReplyId())) {
						break;
					}
				}
			}
		}

		// Computed once here; after that StatusObserver recomputes it whenever the Gr table
		// changes.
		updateDeletePermission();
		final ContentResolver resolver = getActivity().getContentResolver();

		// Watches the single-message URI including descendants, so changes to it trigger
		// REFRESH_MESSAGE_ALL.
		if (messageObserver == null) {
			messageObserver = new MessageObserver(handler8);
			resolver.registerContentObserver(MessageManager.buildSingleUri(groupNumber, msgId), true, messageObserver);
		}

		if (statusObserver == null) {
			statusObserver = new StatusObserver(handler8);
			resolver.registerContentObserver(CacheContract.Gr.URI, true, statusObserver);
		}

		loadMessageDetails();

		// 未读时上报已读
		if ("1006".equals(type)
				|| "1002".equals(type)) {
			if (message.getReaded() == 0) {
				final Context context1 = getActivity().getApplicationContext();
				AsyncTaskCompat.executeParallel(new SyncMessageTask(), context1, msgId, groupNumber,
						UserInfo.getInstance().getUserId());
			}
		}
	}

	/**
	 * Runs RefreshNotifyTask on the parallel executor with the application context, so it does not
	 * hold the activity. handleBackPressed calls it again when needsReload is set.
	 */
	private void loadMessageDetails() {
		AsyncTaskCompat.executeParallel(new RefreshNotifyTask(this), getActivity().getApplicationContext(), groupNumber,
				UserInfo.getInstance().getUserId());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (replyViews != null) {
			replyViews.clear();
		}

		if (itemViews != null) {
			itemViews.clear();
		}

		if (failedImageUrls != null) {
			failedImageUrls.clear();
		}

		if (likePopup != null) {
			likePopup.dismiss();
		}

		if (actionPopup != null) {
			actionPopup.dismissPopup();
		}

		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}

		if (shareHelper != null) {
			ShareSDK.stopSDK(getActivity());
			shareHelper = null;
		}

		if (messageObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(messageObserver);
			messageObserver = null;
		}

		if (statusObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(statusObserver);
			statusObserver = null;
		}

		if (copyMenu != null) {
			copyMenu.dismiss();
			copyMenu.recycleItems();
			copyMenu = null;
		}

		if (replyDrafts != null) {
			replyDrafts.clear();
		}

		if (replyMenu != null) {
			replyMenu.dismiss();
			replyMenu.recycleItems();
			replyMenu = null;
		}

		if (actionSheet != null) {
			actionSheet.clear();
		}

		if (ratingDialog != null) {
			if (ratingDialog.isShowing()) {
				ratingDialog.dismiss();
			}
			ratingDialog = null;
		}

		if (moreMenu != null) {
			moreMenu.dismiss();
			moreMenu.recycleItems();
			moreMenu = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			if (requestCode == REQUEST_AT) {
				footerPanel.setVisibility(View.VISIBLE);
				// 焦点弹出
				scheduleInputFocus();
			}
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			switch (requestCode) {
			// The chosen member JSON, together with pendingMemberId and pendingMemberName saved by
			// onNextStep, is sent as a choice message with card type 4.
			case REQUEST_MEMBERS: {
				String resultJson = data.getStringExtra("text");
				if (!StringUtils.isBlank(resultJson)) {
					GroupMember member = GroupMember.fromJson(resultJson);
					if (member != null) {
						initHandler();
						showProgressDialog(getString(R.string.submitting_data), true);
						getMessageProvider().sendChoiceMessage(groupNumber, pendingMemberId,
								UserInfo.getInstance().getUserId(), member.getUserId(), pendingMemberName, 4,
								new ResponseCallback(this), null);
					}
				}
				break;
			}
			case REQUEST_AT: {
				// Without data or text there is nothing to insert, so the typed '@' stays and the
				// pending index is reset to -1.
				if (data == null) {
					pendingInsertIndex = -1;
					scheduleInputFocus();
					break;
				}

				String s = data.getStringExtra("text");
				if (StringUtils.isBlank(s)) {
					pendingInsertIndex = -1;
					scheduleInputFocus();
					break;
				}

				// A Gson parse failure is logged and leaves list null, which falls through to the
				// final else and just refocuses.
				Type type = new MemberListTypeToken(this).getType();
				ArrayList<GroupMember> list = null;
				try {
					list = GsonProvider.getGson().fromJson(s, type);
				} catch (Exception e) {
					Logger.error(TAG, "at fromJson error", e);
				}

				if (list != null && !list.isEmpty()) {
					// Builds one markup token per member that has both an id and a name; other
					// members are skipped. If none qualify, nothing is inserted.
					StringBuilder sb = new StringBuilder();
					for (GroupMember member : list) {
						if (member != null) {
							String memberId = member.getUserId();
							String name = member.getName();

							if (!StringUtils.isBlank(memberId) && !StringUtils.isBlank(name)) {
								sb.append(MentionUtils.buildMarkup(name, memberId, true));
							}
						}
					}

					if (sb.length() <= 0) {
						scheduleInputFocus();
						break;
					}

					// When pendingInsertIndex is zero or more, the picker was opened by typing '@'
					// at that position (see onAtTyped). That typed character is deleted after the
					// mention markup goes in. For example, with "hi @" the '@' is at index 3 and
					// the cursor at 4: the markup is inserted at 4, then the range [3, 4) is
					// deleted.
					boolean fromAt = pendingInsertIndex >= 0;

					// remove last char and insert
					int start = inputEdit.getSelectionStart();
					int end = inputEdit.getSelectionEnd();
					// A collapsed selection inserts at the cursor; a selected range is replaced by
					// the markup. In both cases the typed '@' is then removed by its saved index.
					if (start == end) {
						inputEdit.getText().insert(start, sb.toString());
						if (fromAt) {
							inputEdit.getText().delete(pendingInsertIndex, pendingInsertIndex + 1);
						}
					} else {
						inputEdit.getText().replace(start, end, sb.toString());
						if (fromAt) {
							inputEdit.getText().delete(pendingInsertIndex, pendingInsertIndex + 1);
						}
					}

					scheduleInputFocus();
					pendingInsertIndex = -1;

				} else {
					scheduleInputFocus();
				}
				break;
			}
			default:
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_left_img_btn) {
			popOrFinish();
		} else if (id == R.id.more) {
			showMoreMenu();
		} else if (id == R.id.like) {
			// Liking needs a group and a tagged message with an id, and is skipped for local
			// status -12, -13 or -14. The button's selected state follows the returned praise
			// result, and the animation shows only on a new praise.
			if (groupNumber != null) {
				MessageDetail message = (MessageDetail) v.getTag();
				if (message != null) {
					String msgId = message.getMsgId();
					if (!StringUtils.isBlank(msgId)) {
						int status = message.getLocalStatus();

						// 本地数据无效时不处理
						if (-13 != status && -12 != status && -14 != status) {
							MessageManager.PraiseResult result = getMessageProvider().praise(
									msgId, groupNumber, UserInfo.getInstance().getUserId(), getCardType(),
									contentUri, this);

							if (result != null) {
								if (result.isPraised()) {
									v.setSelected(true);
									if (likePopup == null) {
										likePopup = new LikeAnimationHelper(getActivity());
									}
									likePopup.showLikeAt(keyboardLayout, v);
								} else {
									v.setSelected(false);
								}
							}
						}
					}
				}
			}
		} else if (id == R.id.avatar) {
			// For a blank type or one of the listed types, opens the sender's profile. Any other
			// type opens a search (mode 2) of messages of the same type.
			MessageDetail message = (MessageDetail) v.getTag();
			if (message != null && groupNumber != null) {
				String type = message.getType();
				// 下面的类型，不弹出搜索
				if (StringUtils.isBlank(type)
						|| "1035".equals(type)
						|| "1023".equals(type)
						|| "1024".equals(type)
						|| "1025".equals(type)
						|| "1026".equals(type)
						|| "1027".equals(type)
						|| "1028".equals(type)
						|| "1041".equals(type)
						|| "8000".equals(type)
						) {
					String userId = message.getFromUserId();
					String name = message.getFromUserName();
					String avatar = message.getFromUserAvatar();
					startActivity(PersonInfo.newIntent(getActivity(), userId, groupNumber, name, false));
				} else {
					SearchMessageFragment.SearchOptions searchOptions = new SearchMessageFragment.SearchOptions(
							groupId, groupNumber, groupType, groupName);
					searchOptions.setMode(2);
					searchOptions.setType(type);
					String messageId = message.getMsgId();
					String groupNumber = this.groupNumber;

					// The app name is looked up only if it is not cached yet. If it stays blank,
					// the search subtitle is taken from the teacher name stored for this message.
					if (StringUtils.isBlank(appName)) {
						DataHelper.GroupApp app = GroupManager.queryAppRelation(getActivity(), groupNumber, type,
								UserInfo.getInstance().getUserId());
						if (app != null) {
							appIconNormal = app.getMnIc();
							appIconPressed = app.getMpIc();
							appName = app.getName();
						}
					}

					if (StringUtils.isBlank(appName)) {
						String teacherName = DataHelper.ChatMessage.getTeacherName(getActivity(), contentUri,
								messageId, UserInfo.getInstance().getUserId());
						searchOptions.setSubtitle(teacherName);
					}

					Intent intent = SearchMessage.newIntent(getActivity(), searchOptions);
					startActivity(intent);
				}
			}
		} else if (id == R.id.name) {
			MessageDetail message = (MessageDetail) v.getTag();
			if (message != null) {
				onAtClick(message.getFromUserId(), message.getFromUserName());
			}
		} else if (id == R.id.reply) {
			if (groupNumber != null) {
				MessageDetail message = (MessageDetail) v.getTag();
				if (message != null) {
					String msgId = message.getMsgId();
					if (!StringUtils.isBlank(msgId)) {
						int status = message.getLocalStatus();

						// 本地数据无效时不处理
						if (-13 != status && -12 != status && -14 != status) {
							// Clearing the reply target makes the send path use draftKey, which
							// showReplyPanel sets to this plain message id.
							replyToId = null;
							replyToUid = null;
							replyToName = null;
							showReplyPanel(msgId);

							if (inputEdit != null) {
								inputEdit.setHint(R.string.reply_footer_panel_hint_text);
							}
						}
					}
				}
			}
		} else if (id == R.id.btn_primary) {
			footerPanel.onClick(v);
		} else if (id == R.id.btn_ok) {
			// Sends the typed reply. The parent is the reply target if one is set, otherwise the
			// message id in draftKey. Nothing happens for empty text or a missing group.
			if (groupNumber == null) {
				return;
			}
			if (inputEdit == null) {
				return;
			}

			Editable e = inputEdit.getText();
			String content = e.toString().trim();
			if (content.length() <= 0) {
				return;
			}

			String parentId;
			if (!StringUtils.isBlank(replyToId)) {
				parentId = replyToId;
			} else {
				parentId = draftKey;
				// When replyToId is empty, the reply goes to the message, and draftKey must be a
				// plain message id. Keys of the form "replyId:userId" come from onReplyItemClick. They
				// are rejected here and would also fail the Long.parseLong call below.
				if (StringUtils.isBlank(parentId) || parentId.contains(":")) {
					return;
				}
			}

			String userId = UserInfo.getInstance().getUserId();
			ReplyInfo info = new ReplyInfo();
			Utility.fillSenderInfo(info);

			// toMarkup collects the mentioned user ids into notifiedIds. A null return keeps the
			// trimmed plain text as the content.
			ArrayList<String> notifiedIds = new ArrayList<String>();
			String markup = MentionUtils.toMarkup(e, notifiedIds);
			if (markup != null) {
				content = markup.trim();
			}

			if (!notifiedIds.isEmpty()) {
				info.setNotify(notifiedIds);
			}
			// A parent id or target user id that is not a number aborts the send and leaves the
			// typed text in place.
			try {
				info.setParentId(Long.parseLong(parentId));
				if (!StringUtils.isBlank(replyToUid)) {
					info.setUserId(Long.parseLong(replyToUid));
				}
			} catch (NumberFormatException ex) {
				Logger.error(TAG, "onReplyAction error", ex);
				return;
			}

			// The target name is only sent when a target user id was parsed, so a reply to the
			// message carries no user name.
			if (info.getUserId() != null) {
				info.setUserName(replyToName);
			}
			info.setGroupId(groupNumber);
			info.setContent(content);

			// 填充用户信息(头像名称等)
			DataHelper.GroupStudent student = DataHelper.GroupStudent.queryLatest(getActivity(), groupNumber,
					UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
			if (student != null) {
				info.setFromUserName(student.getName());
				info.setFromUserAvatar(student.getAvatar());
			}
			// 保存到本地
			if (MessageManager.saveLocalReply(getActivity(), info, userId, null) != null) {
				inputEdit.setText("");
				footerPanel.hideKeyboard();
				footerPanel.setVisibility(View.GONE);
				getMessageProvider().addReply(info, userId, null);
			}
		} else if (id == R.id.card_link_item) {
			MessageDetail message = (MessageDetail) v.getTag();
			if (message != null) {
				int status = message.getLocalStatus();

				// 本地数据无效时不处理
				if (-12 != status && -13 != status && -14 != status) {
					// Type 1018 opens the example screen. Other types open the link from the
					// extension type, or from the extension when that is blank. Type 1003 passes
					// true as the last argument to openWebPage.
					String type = message.getType();
					if ("1018".equals(type)) {
						Intent intent = Example.createIntent(getActivity(), message.getMsgId(), groupNumber,
								getString(R.string.example_detail_title));
						Example.setCommonExample(intent);
						startActivity(intent);
					} else {
						String url = message.getExtensionType();
						if (StringUtils.isBlank(url)) {
							url = message.getExtension();
						}

						if (!StringUtils.isBlank(url)) {
							if ("1003".equals(type)) {
								ViewUtil.openWebPage(getActivity(), url, null, true);
							} else {
								ViewUtil.openWebPage(getActivity(), url, null, false);
							}
						}
					}
				}
			}
		} else if (id == R.id.business_name) {
			// Type 1033 with a category id searches that category (mode 5). Any other type
			// searches messages of the same type (mode 2).
			if ("1033".equals(currentMessage.getType())) {
				String categoryId = currentMessage.getCategoryId();
				if (!StringUtils.isBlank(categoryId)) {
					SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId,
							groupNumber, groupType, groupName, currentMessage.getContent(), categoryId);
					options.setMode(5);
					options.setType("1033");
					startActivity(SearchMessage.newIntent(getActivity(), options));
				}
			} else {
				SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId,
						groupNumber, groupType, groupName);
				options.setMode(2);
				options.setType(currentMessage.getType());
				Intent intent = SearchMessage.newIntent(getActivity(), options);
				startActivity(intent);
			}
		} else if (id == R.id.action_item) {
			// A BehaviorEntry stored under tag_obj takes priority and is dispatched as a link
			// action. Otherwise the message type decides the action.
			Object object = v.getTag(R.id.tag_obj);
			if (object instanceof BehaviorEntry) {
				BehaviorEntry entry = (BehaviorEntry) object;
				Utility.dispatchLinkAction(entry, this, groupId, groupNumber, groupName, groupType);
			} else {
				MessageDetail message = (MessageDetail) v.getTag();
				if (message != null) {
					String type = message.getType();
					if ("1032".equals(type)) { // 老师鼓励
						String name = "";
						String senderId = "";
						MessageDetail.Approval approval = message.getApproval();
						if (approval != null) {
							name = StringUtils.nullToEmpty(approval.getPersonName());
							senderId = approval.getPersonId();
						}
						String content = message.getContent();
						String messageId = message.getMsgId();
						startActivity(TeacherEncourage.createIntent(getActivity(), content, messageId, name,
								groupNumber, senderId, contentUri));
					} else if ("1040".equals(type)) { // 会议通知
						meetingMessage = message;
						// The meeting menu offers codes 0, 1 and 3. onItemSelected acts on 0 and 1
						// only, so 3 just closes the menu.
						if (meetingMenu == null || !meetingMenu.isShowing()) {
							if (meetingMenu == null) {
								meetingMenu = new OptionsDialog(getActivity());
								meetingMenu.setListener(this);
							} else {
								meetingMenu.recycleItems();
							}
							meetingMenu.addItem(0, getString(R.string.confirm_meeting_join));
							meetingMenu.addItem(1, getString(R.string.cancel_meeting_join));
							meetingMenu.addItem(3, getString(R.string.cancel));
							meetingMenu.show();
						}
					} else {
						initHandler();
						showProgressDialog(getString(R.string.submitting_data), true);
						if ("1020".equals(type)) {
							// Enrolling toggles on the read flag: readed 1 sends state 0, and any
							// other value sends state 1.
							int state = message.getReaded() == 1 ? 0 : 1;
							getMessageProvider().addEnroll(groupNumber, message.getMsgId(),
									UserInfo.getInstance().getUserId(), state, 4, contentUri,
									new ResponseCallback(this));
						} else {
							getMessageProvider().markMessagesRead(groupNumber, new String[]{message.getMsgId()},
									UserInfo.getInstance().getUserId(), 4, contentUri, new ResponseCallback(this));
						}
					}
				}
			}
		} else if (id == R.id.vote_title) {
			MessageDetail message = (MessageDetail) v.getTag();
			if (message != null) {
				String msgId = message.getMsgId();
				if (!"1013".equals(message.getType())) {
					startActivity(ReadMember.newIntent(getActivity(), msgId, groupNumber, message.getType()));
				}
			}
		} else if (id == R.id.rating_count) {
			MessageDetail message = (MessageDetail) v.getTag();
			if (message != null) {
				// A new dialog and rating bar are built on each tap. The OK button carries the
				// message as its tag for the R.id.ok branch below.
				ratingDialog = new Dialog(getActivity(), R.style.dialog);
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.evaluate_course, null);
				ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
				ratingBar.setNumStars(5);
				ratingBar.setRating(0);
				ratingBar.setOnRatingBarChangeListener(new RatingStepListener(this));
				view.findViewById(R.id.cancel).setOnClickListener(this);
				view.findViewById(R.id.ok).setTag(message);
				view.findViewById(R.id.ok).setOnClickListener(this);
				ratingDialog.setContentView(view);
				ratingDialog.setOnDismissListener(this);
				ratingDialog.show();
			}

		} else if (id == R.id.ok) {
			MessageDetail message = (MessageDetail) v.getTag();
			if (message != null && ratingBar != null) {
				// The rating is truncated to an int, so 3.5 stars sends 3. A rating of 0 shows a
				// toast and leaves the dialog open.
				int rate = (int) ratingBar.getRating();
				if (rate == 0) {
					showShortToast(R.string.evaluate_score_empty_toast);
				} else {
					if (ratingDialog != null && ratingDialog.isShowing()) {
						ratingDialog.dismiss();
					}
					showProgressDialog(getString(R.string.submitting_data), true);
					getMessageProvider().encourageMessage(message.getMsgId(), groupNumber, rate,
							contentUri, UserInfo.getInstance().getUserId(),
							new ResponseCallback(this));
				}
			}

		} else if (id == R.id.cancel) {
			if (ratingDialog != null && ratingDialog.isShowing()) {
				ratingDialog.dismiss();
			}
		} else if (id == R.id.category_name) {
			MessageDetail message = (MessageDetail) v.getTag();
			String categoryId = message.getCategoryId();
			if (!StringUtils.isBlank(categoryId)) {
				SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId,
						groupNumber, groupType, groupName, message.getCategoryName(), categoryId);
				options.setMode(5);
				startActivity(SearchMessage.newIntent(getActivity(), options));
			}
		} else if (id == R.id.position_item) {
			MessageDetail.Position position = (MessageDetail.Position) v.getTag();
			if (position != null) {
				String x = position.getLongitude();
				String y = position.getLatitude();
				// Blank coordinates become 0.0. BaseLocation takes the longitude first.
				double cX = StringUtils.isBlank(x) ? 0.0D : Double.parseDouble(x);
				double cY = StringUtils.isBlank(y) ? 0.0D : Double.parseDouble(y);
				Intent intent = BaseLocation.newIntent(getActivity(), cX, cY, position.getName());
				startActivity(intent);
			}
		} else if (id == R.id.text) {
			footerPanel.onClick(v);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case REFRESH_MESSAGE_ALL: {
			// 更新card View
			MessageDetail message = queryMessage();
			// A null row means the message is gone or its status is 'd', so the screen finishes.
			if (message == null) {
				getActivity().finish();
			} else {
				FragmentActivity context = getActivity();
				String userId = UserInfo.getInstance().getUserId();
				ArrayList<MessageDetail> list = new ArrayList<MessageDetail>();
				list.add(message);
				String[] msgIds = new String[] { message.getMsgId() };
				MessageRecordQuery.fillSystemMessages(context, replyUri, msgIds, userId, list, null);
				MessageRecordQuery.fillMessageContents(context, CacheContract.Atta.URI, msgIds, userId, list, null);
				MessageRecordQuery.fillMessageExtras(context, praiseUri, msgIds, userId, list, null);
				MessageRecordQuery.fillRecentRecords(context, replyUri, userId, list, true, null, null);
				MessageRecordQuery.fillSenderNames(context, memberUri, msgIds, userId, list);
				MessageRecordQuery.fillAttachments(context, CacheContract.Ad.URI, msgIds, userId, list);
				MessageRecordQuery.fillReadStatus(context, CacheContract.Mp.URI, msgIds, userId, list);
				list.clear();

				currentMessage = message;
				bindMessage(currentMessage);
			}

			// Set even when finishing, so that handleBackPressed reloads details once the message
			// has changed.
			needsReload = true;
			break;
		}
		// Clears the click suppression 200 ms after a span tap; see scheduleResetReplyClick.
		case RESET_REPLY_CLICK: {
			suppressReplyClick = false;
			break;
		}
		case REFRESH_DELETE: {
			updateDeletePermission();
			break;
		}
		default:
			break;
		}
		return false;
	}

	@Override
	public void onActionItemClick(MessageDetail.LogEntry entry, String parent) {
	}

	@Override
	protected void onMessageReceived(TransportResponse resp) {
		super.onMessageReceived(resp);
		if (!isAdded()) {
			return;
		}

		switch (resp.getHeader().getType()) {
		case 1027:
		case 1037:
		case 1043:
			dismissProgressDialog();
			break;
		case 1032: {
			// A share response is used only when its code is 1 and its first message has a
			// non-blank extension, which becomes the share URL.
			MessageResp messageResp = (MessageResp) resp.getData();
			if (messageResp != null && messageResp.getCode() == 1) {
				List<MessageInfo> sResult = messageResp.getMessages();
				if (sResult != null && !sResult.isEmpty()) {
					MessageInfo sInfo = sResult.get(0);
					if (sInfo != null) {
						String extension = sInfo.getExtension();
						if (!StringUtils.isBlank(extension)) {
							String title = sInfo.getTitle();
							shareMessage(sInfo.getType(), sInfo.getContent(), title, extension);
						}
					}
				}
			}
			break;
		}
		case 1033:
			// Responses of this type close the progress dialog only while a reply delete started
			// from the reply menu is pending.
			if (replyDeleting) {
				dismissProgressDialog();
			}
			break;
		case 1041: {
			dismissProgressDialog();
			MessageResp messageResp = (MessageResp) resp.getData();
			// Code 1 shows the server message, or the default success text when that is blank; any
			// other result shows the error text.
			if (messageResp != null && messageResp.getCode() == 1) {
				String str = messageResp.getMsg();
				showShortToast(StringUtils.isBlank(str) ? getString(R.string.action_successful) : str);
				break;
			}
			ViewUtil.showErrorMessage(this, getActivity(), resp, 0);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onDialogDismissed() {
		super.onDialogDismissed();
		if (replyDeleting) {
			replyDeleting = false;
		}
	}

	@Override
	public void onReplyItemClick(ReplyListView listView, View view, Object o) {
		if (suppressReplyClick) {
			suppressReplyClick = false;
			return;
		}

		MessageDetail.Reply r = (MessageDetail.Reply) o;
		String userId = r.getFromUserId();
		if (UserInfo.getInstance().getUserId().equals(userId)) {
			// 自己的回复显示长按菜单
			onItemLongClick(listView, o);
			return;
		}

		String name = r.getFromUserName();
		if (!StringUtils.isBlank(name)) {
			String replyId = r.getToMsgId();
			replyToId = replyId;
			replyToUid = userId;
			replyToName = name;

			showReplyPanel(String.format("%s:%s", replyId, userId));
			if (inputEdit != null) {
				inputEdit.setHint(getString(R.string.reply_footer_panel_hint_reply_to, name));
			}
		}
	}

	/**
	 * 是否能删除消息的权限
	 * */
	private void updateDeletePermission() {
		if (StringUtils.isBlank(groupNumber)) {
			canDelete = false;
			return;
		}

		String type = DataHelper.GroupStudent.queryLatestType(getActivity(), groupNumber,
				UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
		canDelete = "1".equals(type);
	}

	/**
	 * Draws every card section from message and tags the clickable views with it. The avatar shows
	 * the app icon for typed non-system messages and the sender avatar otherwise. Vote or rating
	 * rows are bound only for their listed types.
	 */
	private void bindMessage(MessageDetail message) {
		FragmentActivity activity = getActivity();
		String type = message.getType();
		String userId = UserInfo.getInstance().getUserId();
		if (messageCard.avatarView != null) {
			if (!StringUtils.isBlank(type) && !"1035".equals(type) && !"1023".equals(type) && !"1024".equals(type)
					&& !"1025".equals(type) && !"1026".equals(type) && !"1027".equals(type)
					&& !"1028".equals(type) && !"1041".equals(type) && !"8000".equals(type)) {
				if (appIconNormal == null) {
					DataHelper.GroupApp app = GroupManager.queryAppRelation(activity, groupNumber, type, userId);
					if (app != null) {
						appIconNormal = app.getMnIc();
						appIconPressed = app.getMpIc();
						appName = app.getName();
					}
					if (appIconNormal == null) {
						appIconNormal = "";
					}
					if (appIconPressed == null) {
						appIconPressed = "";
					}
				}
				// The icons may be "" after a failed lookup; they are still handed to the image
				// helper.
				ImageDisplayHelper.getInstance(getActivity()).displayImage(messageCard.avatarView, appIconNormal,
						appIconPressed);
			} else {
				ImageDisplay.showAvatar(messageCard.avatarView, message.getFromUserAvatar());
			}
			messageCard.avatarView.setTag(message);
		}
		messageCard.bindName(getActivity(), message, groupType, this);
		messageCard.nameView.setTag(message);
		messageCard.timeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), message.getCreateTime()));
		messageCard.resendView.setTag(message);
		messageCard.moreButton.setTag(message);
		messageCard.likeButton.setTag(message);
		messageCard.replyButton.setTag(message);
		messageCard.bindFailedState(message);
		messageCard.bindLikeState(message, userId);
		getActivity();
		messageCard.bindTitleText(message);
		getActivity();
		messageCard.bindMeetingTime(message);
		messageCard.bindCategory(message, groupType, this);
		messageCard.bindCompactInfo(message);
		messageCard.bindText(message, activity, cardStyle, this, this, this, null, false, this, 7);
		messageCard.bindLink(message, this);
		messageCard.bindApproval(message, userId, this);
		messageCard.bindEncourage(message);
		messageCard.bindQuestion(message, this);
		messageCard.bindLocation(message.getPosition(), this);
		messageCard.bindImages(message, this, this, failedImageUrls, false, null);
		messageCard.bindAttachments(message, this, itemViews, this, false, this);
		messageCard.bindJoinCount(message, getActivity(), this);
		messageCard.bindPraise(message, this, this);
		messageCard.bindReplies(message, this, replyViews, this, null, this, replyMarginTop, this);
		getActivity();
		messageCard.bindMeetingTime(message);
		// The business name row is bound only for group types "1" and "2".
		if ("2".equals(groupType) || "1".equals(groupType)) {
			getActivity();
			messageCard.bindBusinessName(message, !StringUtils.isBlank(message.getType()), appName, this);
		}
		messageCard.bindActionKey(getActivity(), message, this, userId);
		if ("1006".equals(type) || "1020".equals(type) || "1002".equals(type) || "1032".equals(type)
				|| "1040".equals(type)) {
			messageCard.bindVote(message, getActivity(), this);
		} else if ("1031".equals(type) || "1029".equals(type) || "1030".equals(type) || "1012".equals(type)) {
			messageCard.bindRating(message, true, getActivity(), this);
		}
		messageCard.bindActionItems(message, null, this);
		messageCard.bindSource(activity, message);
		messageCard.bindTeacherDesign(message, this, this, this, cardStyle, false);
	}

	/**
	 * Builds share content from whichever parts are non-blank. For type 1003 the user's query path
	 * is added to the URL before sharing. Creating shareHelper marks that onDestroyView must stop
	 * ShareSDK.
	 */
	private void shareMessage(String type, String content, String title, String url) {
		ShareManager.ShareContent params = new ShareManager.ShareContent();
		if (!StringUtils.isBlank(title)) {
			params.setTitle(title);
		}
		if (!StringUtils.isBlank(url)) {
			if ("1003".equals(type)) {
				url = MessageManager.buildUserQueryPath(url, UserInfo.getInstance().getUserId());
			}
			params.setUrl(url);
			params.setTitleUrl(url);
			params.setImageUrl(Utility.cacheFileIcon(getActivity(), "url"));
		}
		if (!StringUtils.isBlank(content)) {
			params.setText(content);
		}
		if (shareHelper == null) {
			shareHelper = new ShareManager(getActivity());
		}
		ShareManager.showShare(getActivity(), params, null);
	}

	/**
	 * Shows the footer for the reply target key. If the footer is already open for the same key,
	 * only the keyboard is raised, and not while the face panel is visible. Switching keys saves
	 * the old text under the old key and loads the new key's draft; for example typing "hi" for
	 * message 42 and then tapping reply 88:1001 stores {"42": "hi"} and clears the input, and
	 * going back to 42 restores "hi".
	 */
	private void showReplyPanel(String key) {
		if (footerPanel == null) {
			return;
		}
		if (footerPanel.getVisibility() == View.VISIBLE && key.equals(draftKey)) {
			FacePanel panel = footerPanel.getFacePanel();
			if (panel == null || panel.getVisibility() != View.VISIBLE) {
				footerPanel.showKeyboard();
			}
		} else {
			footerPanel.setVisibility(View.VISIBLE);
			footerPanel.hidePanels();
			footerPanel.showKeyboard();
			if (!key.equals(draftKey)) {
				// 保存当前回复的草稿
				if (draftKey != null) {
					// Drafts keep mention markup when there is any, so mentions survive the
					// switch. Empty input removes the old draft instead of storing "".
					if (inputEdit.length() > 0) {
						if (replyDrafts == null) {
							replyDrafts = new HashMap<String, String>();
						}
						Editable text = inputEdit.getText();
						String markup = MentionUtils.toMarkup(text, new ArrayList<String>());
						String plain = text.toString().trim();
						String draft = markup != null ? markup.trim() : plain;
						replyDrafts.put(draftKey, draft);
					} else if (replyDrafts != null) {
						replyDrafts.remove(draftKey);
					}
				}
				String draft = null;
				if (replyDrafts != null) {
					draft = replyDrafts.get(key);
				}
				if (draft != null && draft.length() > 0) {
					// The stored draft is parsed for emoji at input face size, and the cursor is
					// placed at the draft's length.
					inputEdit.setText(EmojiHelper.getInstance(getActivity())
							.parse(draft, 0, EmojiHelper.FaceProvider.getInputFaceSize(getActivity())));
					inputEdit.setSelection(draft.length());
				} else {
					inputEdit.setText("");
				}
				draftKey = key;
			}
		}
	}

	/**
	 * Reads the first row matching msgId, group and current user, skipping rows with status 'd'.
	 * Returns null when there is no row. The cursor is closed in finally, including when reading
	 * throws.
	 */
	private MessageDetail queryMessage() {
		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver()
					.query(contentUri, messageColumns, "msgId=? AND gNo=? AND status NOT IN ('d') AND userId=?",
							new String[]{msgId, groupNumber, UserInfo.getInstance().getUserId()}, null);
			if (cursor != null && cursor.moveToFirst()) {
				MessageDetail message = new MessageDetail();
				message.setMsgId(cursor.getString(0));
				message.setFromUserId(cursor.getString(1));
				message.setFromUserName(cursor.getString(2));
				message.setFromUserAvatar(cursor.getString(3));
				message.setContent(cursor.getString(4));
				message.setCreateTime(cursor.getLong(5));
				message.setLocalStatus(cursor.getInt(6));
				message.setType(cursor.getString(7));
				message.setTitle(cursor.getString(8));
				message.setExtensionType(cursor.getString(9));
				message.setExtension(cursor.getString(10));
				message.setBusinessName(cursor.getString(11));
				message.setReaded(cursor.getInt(12));
				message.setReadCount(cursor.getInt(13));
				message.setLikeCount(cursor.getInt(14));
				message.setGroupName(cursor.getString(15));
				message.setGroupNumber(cursor.getString(16));
				message.setCategoryId(cursor.getString(17));
				message.setCategoryName(cursor.getString(18));
				// Column indexes match the order of messageColumns, so index 19 is "revC" and 23
				// is "smName".
				message.setReviewCount(Integer.valueOf(cursor.getInt(19)));
				message.setScore(cursor.getInt(20));
				message.setBehavior(cursor.getString(21));
				message.setFromClientId(cursor.getString(22));
				message.setSourceMsgFromUserName(cursor.getString(23));
				return message;
			}
			return null;
		} finally {
			DataHelper.closeQuietly(cursor);
		}
	}

	/**
	 * Posts RESET_REPLY_CLICK 200 ms later, long enough for the reply item click from the same tap
	 * to be swallowed first.
	 */
	private void scheduleResetReplyClick() {
		if (handler8 != null) {
			handler8.sendEmptyMessageDelayed(RESET_REPLY_CLICK, 200L);
		}
	}

	/**
	 * Posts InputFocusRunnable on the input after 50 ms, after the returning activity has handed
	 * focus back.
	 */
	private void scheduleInputFocus() {
		inputEdit.postDelayed(new InputFocusRunnable(this), 50L);
	}

	/**
	 * Builds the more menu for the current message. Nothing opens while it is already showing,
	 * without a message id, or for local status -13 or -12. Item 5 is added whenever the guards
	 * pass; the others depend on sender, type, status and group type.
	 */
	private synchronized void showMoreMenu() {
		if (moreMenu != null && moreMenu.isShowing()) {
			return;
		}
		if (currentMessage == null || StringUtils.isBlank(currentMessage.getMsgId())) {
			return;
		}
		int status = currentMessage.getLocalStatus();
		if (-13 == status || -12 == status) {
			return;
		}
		if (moreMenu == null) {
			moreMenu = new OptionsDialog(getActivity());
			moreMenu.setListener(this);
		} else {
			moreMenu.recycleItems();
		}
		String type = currentMessage.getType();
		String fromUserId = currentMessage.getFromUserId();
		String fromClient = currentMessage.getFromClientId();
		boolean isMine = StringUtils.equals(fromUserId, UserInfo.getInstance().getUserId());
		// A client id starting with "sys" marks a system message; system messages get no forward,
		// share, report or delete items.
		boolean fromSystem = fromClient != null && fromClient.startsWith("sys");
		// As an example, your own non-system message with status -10 and type other than 1019 gets
		// share (1), 5 and delete (3). It gets no forward because it is yours and its status is
		// not -15, and no report because it is yours.
		if (!fromSystem && !"1001".equals(type) && !"1019".equals(type) && (!isMine || -15 == status)) {
			moreMenu.addItem(4, getString(R.string.card_message_list_forward));
		}
		if (!fromSystem && !"1019".equals(type) && (-15 == status || -10 == status || -11 == status)) {
			moreMenu.addItem(1, getString(R.string.card_message_list_share));
		}
		moreMenu.addItem(5, getString(R.string.dismiss_forever));
		if (!fromSystem && !isMine && !"1019".equals(type) && !"5".equals(groupType) && !"10".equals(groupType)
				&& !"9".equals(groupType) && !"8".equals(groupType)) {
			moreMenu.addItem(2, getString(R.string.report));
		}
		if (!fromSystem && (StringUtils.equals(fromUserId, UserInfo.getInstance().getUserId()) || canDelete)) {
			moreMenu.addItem(3, getString(R.string.delete));
		}
		moreMenu.show();
	}

	@Override
	public boolean handleBackPressed() {
		if (needsReload) {
			loadMessageDetails();
		}
		return false;
	}

	@Override
	public String getRepliedName(Object o) {
		MessageDetail.Reply reply = (MessageDetail.Reply) o;
		String toUserId = reply.getToUserId();
		return !StringUtils.isBlank(toUserId) && !"0".equals(toUserId) && !toUserId.equals(reply.getFromUserId())
				? reply.getToUserName() : null;
	}

	@Override
	public void onKeyboardHeight(int height) {
		if (footerPanel != null) {
			footerPanel.onKeyboardHeight(height);
		}
	}

	@Override
	public void onVideoClick(DataHelper.Attachment attachment, String title) {
		if (attachment != null) {
			String localPath = attachment.getLUri();
			String path = StringUtils.isBlank(localPath) || !new File(localPath).exists()
					? ServerUrls.getFullUrl(attachment.getRUri()) : localPath;
			Intent intent = VideoPlayer.createIntent(getActivity(), CacheContract.Atta.URI, title, path,
					attachment.getName(), attachment.getAId(), true);
			VideoPlayer.putExtraUrl(intent, "/rest/subjectmerge/modify/watchtime.json");
			startActivity(intent);
		}
	}

	@Override
	public void onExpandToggled(ExpandTextLayout layout, ExpandTextView view, boolean expanded) {
	}

	@Override
	public void onLongClickText(ExpandTextLayout layout, String text) {
		if (copyMenu == null || !copyMenu.isShowing()) {
			if (layout != null) {
				KeyboardUtils.hideKeyboard(layout);
			}
			copyText = text;
			if (copyMenu == null) {
				copyMenu = new OptionsDialog(getActivity());
				copyMenu.setListener(this);
			} else {
				copyMenu.recycleItems();
			}
			copyMenu.addItem(3, getString(R.string.copy));
			copyMenu.show();
		}
	}

	@Override
	public void onImagesClick(ImagesView view) {
		Intent intent = ViewImages.createMessageIntent(getActivity(), currentMessage.getMsgId(), 0);
		ViewImages.withSaveEnabled(intent, true);
		getActivity().startActivity(intent);
	}

	@Override
	public void onImageItemClick(ImagesView view, int index) {
		Intent intent = ViewImages.createMessageIntent(getActivity(), currentMessage.getMsgId(), index);
		ViewImages.withSaveEnabled(intent, true);
		ViewImages.withShowIndexBar(intent);
		getActivity().startActivity(intent);
	}

	@Override
	public void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
		if (dialog == replyMenu) {
			switch (item.getCode()) {
			case 1:
				if (selectedReplyContent != null) {
					Utility.copyToClipboard(getActivity(), selectedReplyContent);
				}
				break;
			case 2:
				if (selectedReplyId != null && selectedReplyMsgId != null) {
					String replyId = selectedReplyId;
					String replyMsgId = selectedReplyMsgId;
					String userId = UserInfo.getInstance().getUserId();
					Uri uri = MessageManager.getReplyUri();
					// A reply whose local status is not -10, -11 or -15 is only marked deleted on
					// the device. Otherwise the server delete is sent and replyDeleting lets the
					// 1033 response close the progress dialog.
					int status = DataHelper.Delivery.getLocalStatus(getActivity(), uri, replyId, replyMsgId, userId);
					if (status != -10 && status != -11 && status != -15) {
						MessageManager.markReplyDeleted(getActivity(), uri, groupNumber, replyId, replyMsgId, userId);
						break;
					}
					getMessageProvider().deleteReply(uri, replyId, groupNumber, replyMsgId, userId,
							new ResponseCallback(this));
					replyDeleting = true;
					showProgressDialog(getString(R.string.card_message_list_deleting_reply), true);
				}
				break;
			default:
				break;
			}
		} else if (dialog == copyMenu) {
			switch (item.getCode()) {
			case 3:
				if (copyText != null) {
					FragmentActivity activity = getActivity();
					getActivity();
					Utility.copyToClipboard(activity, MentionUtils.toDisplayText(copyText));
				}
				break;
			default:
				break;
			}
		} else if (dialog == meetingMenu) {
			switch (item.getCode()) {
			case 0:
			case 1:
				if (meetingMessage != null) {
					// Meeting code 0 sends status "4" and code 1 sends "5" as the extra value of
					// the read mark.
					String join = String.valueOf(4);
					String status = 1 == item.getCode() ? String.valueOf(5) : join;
					initHandler();
					getMessageProvider().markMessagesReadWithExtra(groupNumber, new String[]{meetingMessage.getMsgId()},
							UserInfo.getInstance().getUserId(), 4, contentUri, status, new ResponseCallback(this));
				}
				break;
			default:
				break;
			}
		} else if (dialog == moreMenu && currentMessage != null) {
			String msgId = currentMessage.getMsgId();
			if (!StringUtils.isBlank(msgId)) {
				switch (item.getCode()) {
				case 1: {
					// Without a cached extension the server is asked for the share data, which
					// arrives as response type 1032 and is shared from onMessageReceived. With an
					// extension it is shared at once.
					String extension = currentMessage.getExtension();
					String type = currentMessage.getType();
					if (StringUtils.isBlank(extension)) {
						MessageInfo info = new MessageInfo();
						info.setId(Long.valueOf(Long.parseLong(msgId)));
						info.setGroupId(groupNumber);
						info.setType(type);
						Utility.fillSenderInfo(info);
						getMessageProvider().requestShareMessage(info, UserInfo.getInstance().getUserId(), 4,
								contentUri, new ResponseCallback(this));
						break;
					}
					shareMessage(type, currentMessage.getContent(), currentMessage.getTitle(), extension);
					break;
				}
				case 2:
					startActivity(SelectReport.createIntent(getActivity(), msgId, "1"));
					break;
				case 3:
					// Delete is confirmed first; the OK button runs MoreMenuDeleteListener with
					// this message id.
					confirmDialog = ViewUtil.newCustomDialog(getActivity());
					confirmDialog.setMessage(getString(R.string.card_message_list_delete_confirm_msg));
					confirmDialog.setButton(-2, getString(R.string.cancel), null);
					confirmDialog.setButton(-1, getString(R.string.ok), new MoreMenuDeleteListener(this, msgId));
					confirmDialog.show();
					break;
				case 4: {
					Intent intent = SelectGroupsToForward.newIntent(getActivity(), msgId, groupNumber);
					String type = currentMessage.getType();
					if (!StringUtils.isBlank(type)) {
						SelectGroupsToForward.putMsgType(intent, type);
					}
					startActivity(intent);
					break;
				}
				case 5:
					// Removes the message with the msgId field rather than the local copy, then
					// notifies the group message URI so its observers update.
					if (groupNumber != null && getMessageProvider().removeMessage(contentUri, this.msgId, groupNumber,
							UserInfo.getInstance().getUserId())) {
						getActivity().getContentResolver().notifyChange(MessageManager.buildMessageUri(groupNumber), null);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onItemSelected(ItemClickDispatcher.Choice item, Object o) {
		if (actionPopup != null && actionPopup.isPopupShowing()) {
			actionPopup.dismissPopup();
		}
		if (currentMessage == null) {
			return;
		}
		String msgId = currentMessage.getMsgId();
		if (StringUtils.isBlank(msgId)) {
			return;
		}
		switch (item.getValue()) {
		case 1: {
			String extension = currentMessage.getExtension();
			String type = currentMessage.getType();
			if (StringUtils.isBlank(extension)) {
				MessageInfo info = new MessageInfo();
				info.setId(Long.valueOf(Long.parseLong(msgId)));
				info.setGroupId(groupNumber);
				info.setType(type);
				Utility.fillSenderInfo(info);
				getMessageProvider().requestShareMessage(info, UserInfo.getInstance().getUserId(), 4, contentUri,
						new ResponseCallback(this));
				break;
			}
			shareMessage(type, currentMessage.getContent(), currentMessage.getTitle(), extension);
			break;
		}
		case 2:
			startActivity(SelectReport.createIntent(getActivity(), msgId, "1"));
			break;
		case 3:
			confirmDialog = ViewUtil.newCustomDialog(getActivity());
			confirmDialog.setMessage(getString(R.string.card_message_list_delete_confirm_msg));
			confirmDialog.setButton(-2, getString(R.string.cancel), null);
			confirmDialog.setButton(-1, getString(R.string.ok), new ActionSheetDeleteListener(this, msgId));
			confirmDialog.show();
			break;
		case 4: {
			Intent intent = SelectGroupsToForward.newIntent(getActivity(), msgId, groupNumber);
			String type = currentMessage.getType();
			if (!StringUtils.isBlank(type)) {
				SelectGroupsToForward.putMsgType(intent, type);
			}
			startActivity(intent);
			break;
		}
		case 5:
			if (groupNumber != null && getMessageProvider().removeMessage(contentUri, this.msgId, groupNumber,
					UserInfo.getInstance().getUserId())) {
				getActivity().getContentResolver().notifyChange(MessageManager.buildMessageUri(groupNumber), null);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onReplyClick(Object o, boolean toUser) {
		suppressReplyClick = true;
		MessageDetail.Reply reply = (MessageDetail.Reply) o;
		String userId;
		String name;
		if (toUser) {
			userId = reply.getToUserId();
			name = reply.getToUserName();
		} else {
			userId = reply.getFromUserId();
			name = reply.getFromUserName();
		}
		if (!StringUtils.isBlank(userId)) {
			onAtClick(userId, name);
			scheduleResetReplyClick();
		}
	}

	/**
	 * Deletes the message and leaves the screen. A local status other than -10, -11 or -15 removes
	 * the row on the device only; those three go through the manager with card type 4. A null id
	 * or group number does nothing.
	 */
	protected void deleteMessage(String msgId) {
		if (msgId == null) {
			return;
		}
		String groupNumber = this.groupNumber;
		if (groupNumber != null) {
			String userId = UserInfo.getInstance().getUserId();
			Uri uri = MessageManager.buildMessageUri(groupNumber);
			int status = DataHelper.ChatMessage.getLocalStatus(getActivity(), uri, msgId, userId);
			if (status != -10 && status != -11 && status != -15) {
				DataHelper.ChatMessage.removeMessage(getActivity(), uri, msgId, userId);
			} else {
				getMessageProvider().deleteMessage(uri, groupNumber, msgId, userId, 4);
			}
			popOrFinish();
		}
	}

	@Override
	public void onTopicClick(String topic, View view) {
		if (groupNumber != null) {
			SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId,
					groupNumber, groupType, groupName);
			options.setMode(1);
			options.setKeyword(topic);
			startActivity(SearchMessage.newIntent(getActivity(), options));
		}
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		if (isAdded() && failReason != null && failedImageUrls != null
				&& failReason.getType() == FailReason.FailType.IO_ERROR
				&& failReason.getCause() instanceof FileNotFoundException && !failedImageUrls.contains(imageUri)) {
			failedImageUrls.add(imageUri);
		}
	}

	@Override
	public void onOptionSelected(String msgId, QuestionnaireResult.Questionnaire result) {
		if (!StringUtils.isBlank(msgId) && result != null) {
			initHandler();
			showProgressDialog(getString(R.string.submitting_data), true);
			getMessageProvider().sendJoinMessage(groupNumber, msgId, UserInfo.getInstance().getUserId(),
					result, 4, new ResponseCallback(this), contentUri, "1007");
		}
	}

	@Override
	public void onAtClick(String userId, String name) {
		if (groupNumber != null) {
			startActivity(PersonInfo.newIntent(getActivity(), userId, groupNumber, name, false));
		}
	}

	@Override
	public void onLayoutChanged(boolean changed, int left, int top, int right, int bottom) {
		if (footerPanel != null) {
			footerPanel.onLayoutChanged(changed, left, top, right, bottom);
		}
	}

	@Override
	public void onAttachmentClick(Object o) {
		if (o == null) {
			return;
		}
		DataHelper.Attachment attachment = (DataHelper.Attachment) o;
		String type = attachment.getType();
		if ("url".equals(type)) {
			return;
		}
		if ("video".equals(type)) {
			int status = attachment.getLs();
			String localPath = attachment.getLUri();
			String path = 100 != status || StringUtils.isBlank(localPath) || !new File(localPath).exists()
					? ServerUrls.getFullUrl(attachment.getRUri()) : localPath;
			Intent intent = VideoPlayer.createIntent(getActivity(), CacheContract.Atta.URI, null, path,
					attachment.getName(), attachment.getAId(), true);
			if ("12".equals(groupType) || "13".equals(groupType) || "14".equals(groupType)) {
				VideoPlayer.putExtraUrl(intent, "/rest/subjectmerge/modify/watchtime.json");
			}
			startActivity(intent);
		} else {
			String url = attachment.getRUri();
			if (!StringUtils.isBlank(url)) {
				url = ServerUrls.getFullUrl(url);
			}
			String sizeText = attachment.getSize();
			long size = 0L;
			if (!StringUtils.isBlank(sizeText)) {
				try {
					size = Long.parseLong(sizeText);
				} catch (Exception ignored) {
				}
			}
			AttachmentOpener.open(this, CacheContract.Atta.URI, attachment.getAId(), url,
					attachment.getLUri(), attachment.getName(), size, true, 0);
		}
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public String getContent(Object o) {
		return ((MessageDetail.Reply) o).getContent();
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	@Override
	public void onPraiseClick(String userId, String name) {
		suppressReplyClick = true;
		onAtClick(userId, name);
		scheduleResetReplyClick();
	}

	@Override
	public void onExpandStateChanged(boolean visible) {
	}

	@Override
	public boolean onKeyEvent(int keyCode) {
		boolean handled;
		if (footerPanel != null) {
			handled = footerPanel.onKeyEvent(keyCode);
			// With no panel waiting to be shown (pending index below 0), the panel restore is
			// scheduled 100 ms later. With no footer panel, the key counts as handled.
			if (footerPanel.getFooterPanel().getPendingHeight() < 0) {
				footerPanel.postDelayed(new PanelRestoreRunnable(this), 100L);
			}
		} else {
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onItemLongClick(ReplyListView view, Object o) {
		boolean handled = true;
		if (replyMenu != null && replyMenu.isShowing()) {
			handled = false;
		} else {
			if (view != null) {
				KeyboardUtils.hideKeyboard(view);
			}
			MessageDetail.Reply reply = (MessageDetail.Reply) o;
			selectedReplyId = reply.getReplyId();
			selectedReplyMsgId = reply.getToMsgId();
			if (replyMenu == null) {
				replyMenu = new OptionsDialog(getActivity());
				replyMenu.setListener(this);
			} else {
				replyMenu.recycleItems();
			}
			replyMenu.addItem(1, getString(R.string.copy));
			selectedReplyContent = reply.getContent();
			if (UserInfo.getInstance().getUserId().equals(reply.getFromUserId())) {
				replyMenu.addItem(2, getString(R.string.delete));
			}
			replyMenu.show();
		}
		return handled;
	}

	@Override
	public String[] splitText(String text) {
		return new String[0];
	}

	@Override
	public String getSenderName(Object o) {
		return ((MessageDetail.Reply) o).getFromUserName();
	}

	@Override
	public boolean canSwipe() {
		return footerPanel != null && footerPanel.getVisibility() == View.VISIBLE;
	}

	@Override
	public String getTargetId(Object o) {
		return ((MessageDetail.Praise) o).getPersonId();
	}

	@Override
	public void onLogClick(String url) {
	}

	@Override
	public void onReplyClick(String userId, String name) {
		onAtClick(userId, name);
	}

	@Override
	public String getName(Object o) {
		return ((MessageDetail.Praise) o).getPersonName();
	}

	@Override
	public void onContentClick(String phone) {
	}

	@Override
	public void onAgree(String msgId, String remark) {
		initHandler();
		showProgressDialog(getString(R.string.submitting_data), true);
		getMessageProvider().sendTypedMessage(groupNumber, msgId, UserInfo.getInstance().getUserId(), "4", remark, 4,
				new ResponseCallback(this), null);
	}

	@Override
	public String getType(Object o) {
		return ((DataHelper.Attachment) o).getType();
	}

	@Override
	public void onAtTyped(int position) {
		if (!StringUtils.isBlank(groupId)) {
			startActivityForResult(GroupMembers.createTypedIntent(getActivity(), groupId, groupNumber, groupName, true,
					null, groupType), REQUEST_AT);
			pendingInsertIndex = position;
		}
	}

	@Override
	public void onDisagree(String msgId, String remark) {
		initHandler();
		showProgressDialog(getString(R.string.submitting_data), true);
		getMessageProvider().sendTypedMessage(groupNumber, msgId, UserInfo.getInstance().getUserId(), "5", remark, 4,
				new ResponseCallback(this), null);
	}

	@Override
	public long getSize(Object o) {
		return parseLongValue((DataHelper.Attachment) o);
	}

	@Override
	public void onTopicTyped(int position) {
	}

	@Override
	public void onNextStep(String pendingMemberId, String pendingMemberName) {
		this.pendingMemberId = pendingMemberId;
		this.pendingMemberName = pendingMemberName;
		ArrayList<String> list = new ArrayList<String>();
		list.add(UserInfo.getInstance().getUserId());
		startActivityForResult(GroupMembers.createMultiSelectIntent(getActivity(), groupId, groupNumber, groupName, false,
				null, list), REQUEST_MEMBERS);
	}

	@Override
	public String getTitle(Object o) {
		return ((DataHelper.Attachment) o).getName();
	}

	@Override
	public String getExtension(Object o) {
		return Utility.getFileExtension(((DataHelper.Attachment) o).getName());
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (footerPanel != null && footerPanel.getVisibility() == View.VISIBLE) {
			footerPanel.hideKeyboard();
			footerPanel.setVisibility(View.GONE);
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Marks the message read in the database and, only if that succeeds, on the server. It reads
	 * its params by position and runs off the main thread.
	 */
	final class SyncMessageTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			Context context = (Context) params[0];
			String msgId = (String) params[1];
			String groupNumber = (String) params[2];
			String userId = (String) params[3];
			if (MessageManager.markMessageReadInDb(context, groupNumber, msgId, userId)) {
				MessageManager manager = MessageManager.getInstance(context.getApplicationContext());
				String[] msgIds = {msgId};
				manager.markMessagesRead(groupNumber, msgIds, userId, getCardType(), contentUri,
						new ResponseCallback(ViewMessageFragment.this));
			}
			return null;
		}
	}

	/**
	 * Posts REFRESH_DELETE on a Gr table change while the fragment is added, so the delete
	 * permission is recomputed on the handler's thread.
	 */
	private final class StatusObserver extends ContentObserver {
		private Handler handler;

		public StatusObserver(Handler handler) {
			super(handler);
			this.handler = handler;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (ViewMessageFragment.this.isAdded()) {
				handler.sendEmptyMessage(REFRESH_DELETE);
			}
		}
	}

	/**
	 * Posts REFRESH_MESSAGE_ALL on a change to this message's URI while the fragment is added, so
	 * the card is reloaded and redrawn.
	 */
	private final class MessageObserver extends ContentObserver {
		private Handler handler;

		public MessageObserver(Handler handler) {
			super(handler);
			this.handler = handler;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (ViewMessageFragment.this.isAdded()) {
				handler.sendEmptyMessage(REFRESH_MESSAGE_ALL);
			}
		}
	}

}
