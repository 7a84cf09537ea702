/*
 * Shows one group message as a list header, with its replies listed below it and a footer panel
 * for writing a new reply. onCreate reads the group and message identifiers from the arguments.
 * onViewCreated builds the header holder, the list and the footer panel. onActivityCreated loads
 * the message row from the content provider, fills in its related records, binds it to the header,
 * and asks MessageManager for the message and the first page of replies. Server results come back
 * through onMessageReceived, keyed by response header type. Two content observers post to the
 * shared Handler, so the message is queried and bound again or the admin flag is reloaded; clicks,
 * menus and dialogs all call back into this one instance, which keeps shared state such as
 * message, replyKey and the selected reply ids.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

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
import cn.soldalix.groups.logic.transport.data.ReplyListResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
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
import cn.soldalix.groups.ui.adapter.BaseListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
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
import cn.soldalix.groups.ui.view.ItemClickDispatcher;
import cn.soldalix.groups.ui.view.LikeAnimationHelper;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.MultiFullWidthImageLayout;
import cn.soldalix.groups.ui.view.OptionsDialog;
import cn.soldalix.groups.ui.view.PanelStateListener;
import cn.soldalix.groups.ui.view.PopupHelper;
import cn.soldalix.groups.ui.view.PraiseShowView;
import cn.soldalix.groups.ui.view.QuestionView;
import cn.soldalix.groups.ui.view.ReplyFooterPanel;
import cn.soldalix.groups.ui.view.ReplyListView;
import cn.soldalix.groups.ui.view.TextFormatter;
import cn.soldalix.groups.ui.view.TopicUtils;
import cn.soldalix.groups.ui.view.VideoView;
import cn.soldalix.groups.util.AttachmentOpener;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements every listener the header views, list, dialogs, footer panel and image loader need,
 * so all of them call back into this single instance. Most callbacks read the current message
 * field rather than carrying their own copy.
 */
public final class OfficialAccountMessageFragment extends BaseFragment implements
        DialogInterface.OnDismissListener, Handler.Callback,
        GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        ApprovalView.ApprovalActionListener, AttachmentsView.AttachmentInfoProvider,
        AttachmentsView.AttachmentClickListener, ExpandTextLayout.ExpandTextLayoutListener,
        FaceEditText.FaceTriggerListener, ImagesView.ImagesViewListener,
        MGSwipeRefreshListView.LoadListener, MultiFullWidthImageLayout.ImageClickListener,
        PraiseShowView.PraiseItemProvider, PraiseShowView.PraiseSpan.OnPraiseClickListener, QuestionView.OnOptionSelectedListener,
        ReplyListView.TextProvider, VideoView.OnVideoClickListener,
        TopicUtils.TopicSpan.TopicClickListener,
        MentionUtils.AtMentionSpan.OnAtClickListener,
        PanelStateListener, CardItemHolder.CategoryNameSpan.CategoryNameListener,
        CardItemHolder.GroupNameSpan.GroupNameListener, OptionsDialog.OnItemSelectedListener, ItemClickDispatcher.ItemSelectListener,
        ImageLoadingListener
{
    /**
     * Parses the attachment's size string as a long. Blank text or text that does not parse gives
     * 0: for example "2048" gives 2048, while "12kb" throws NumberFormatException, which is caught
     * and gives 0. getSize and onAttachmentClick both use this value as the size passed on.
     */
    private static long getLongId(DataHelper.Attachment attachment) {
        String sno = attachment.getSize();
        if (!StringUtils.isBlank(sno)) {
            try {
                return Long.parseLong(sno);
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * The bundle is read in onCreate under the keys group_id, group_number, group_type,
     * group_name, msg_id, content_uri and position_to_reply_id. If both group_number and msg_id
     * are blank, the host activity is finished straight away.
     */
    public static OfficialAccountMessageFragment newInstance(Bundle data) {
        OfficialAccountMessageFragment fragment = new OfficialAccountMessageFragment();
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Registered on CacheContract.Gr.URI, including descendants, in onActivityCreated. Each change
     * posts M_LOAD_ADMIN_TYPE to the shared handler, so loadAdminFlag runs on that handler's
     * looper and not inside the observer callback.
     */
    private final class MessageChangeObserver extends ContentObserver {
        private Handler handler;

        public MessageChangeObserver(Handler h) {
            super(h);
            handler = h;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The fragment must still be added, because the handler's work calls getActivity,
            // which returns null once the fragment is detached.
            if (OfficialAccountMessageFragment.this.isAdded()) {
                handler.sendEmptyMessage(M_LOAD_ADMIN_TYPE);
            }
        }
    }

    /**
     * Registered on the single-message uri built from groupNumber and messageId. On a change it
     * posts M_CHECK_INSTITUTION, which queries the message again and binds it, or finishes the
     * activity if the row can no longer be found.
     */
    private final class ReplyChangeObserver extends ContentObserver {
        private Handler handler;

        public ReplyChangeObserver(Handler h) {
            super(h);
            handler = h;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (OfficialAccountMessageFragment.this.isAdded()) {
                handler.sendEmptyMessage(M_CHECK_INSTITUTION);
            }
        }
    }

    /**
     * isAdmin becomes true only when the latest GroupStudent type for the current user in this
     * group is "1". A blank group number forces it to false. showMessageMenu reads the flag to
     * decide whether the delete item appears.
     */
    private void loadAdminFlag() {
        if (StringUtils.isBlank(groupNumber)) {
            isAdmin = false;
        } else {
            String groupType = DataHelper.GroupStudent.queryLatestType(getActivity(), groupNumber,
                    UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
            isAdmin = "1".equals(groupType);
        }
    }

    /**
     * Fills the share content only from the parts that are not blank. For type "1003" the url is
     * first rewritten with the current user id, and the result is used as both the url and the
     * title url. The share image is a cached icon, and it is set only when a url is present.
     */
    private void shareMessage(String type, String sn, String content, String url) {
        ShareManager.ShareContent data = new ShareManager.ShareContent();
        if (!StringUtils.isBlank(content)) {
            data.setText(content);
        }
        if (!StringUtils.isBlank(url)) {
            if ("1003".equals(type)) {
                url = MessageManager.buildUserQueryPath(url, UserInfo.getInstance().getUserId());
            }
            data.setUrl(url);
            data.setTitleUrl(url);
            data.setImageUrl(Utility.cacheFileIcon(getActivity(), "url"));
        }
        if (!StringUtils.isBlank(sn)) {
            data.setTitle(sn);
        }
        // shareService is not passed to showShare. Setting it here records that sharing was used,
        // and onDestroyView calls ShareSDK.stopSDK only when this field is non-null.
        if (shareService == null) {
            shareService = new ShareManager(getActivity());
        }
        ShareManager.showShare(getActivity(), data, null);
    }

    /**
     * The order of these names must match the index++ reads in queryMessage one for one. Adding,
     * removing or reordering a column here needs the same change there, or every later setter
     * reads the wrong column.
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
     * Finds the row for messageId in this group that belongs to the current user, leaving out rows
     * whose status is 'd'. Only the first matching row is read. The method returns null when the
     * cursor is null or empty, and callers then finish the activity. The finally block closes the
     * cursor even when a getter throws.
     */
    private MessageDetail queryMessage() {
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver()
                    .query(contentUri, messageColumns,
                            "msgId=? AND gNo=? AND status NOT IN ('d') AND userId=?",
                            new String[]{ messageId, groupNumber, UserInfo.getInstance().getUserId() }, null);
            if (cursor != null && cursor.moveToFirst()) {
                MessageDetail message = new MessageDetail();
                // index moves forward by one for each column, in the order of messageColumns. For
                // example, the sixth read (index 5) is cTime, read as a long.
                int index = 0;
                message.setMsgId(cursor.getString(index++));//msgId
                message.setFromUserId(cursor.getString(index++));//fuId
                message.setFromUserName(cursor.getString(index++));//fun
                message.setFromUserAvatar(cursor.getString(index++));//fua
                message.setContent(cursor.getString(index++));//content
                message.setCreateTime(cursor.getLong(index++));//cTime
                message.setLocalStatus(cursor.getInt(index++));//ls
                message.setType(cursor.getString(index++));//type
                message.setTitle(cursor.getString(index++));//title
                message.setEndTime(cursor.getString(index++));//et
                message.setExtension(cursor.getString(index++));//ex
                message.setTeacherName(cursor.getString(index++));//tName
                message.setReaded(cursor.getInt(index++));//readed
                message.setReplyCount(cursor.getInt(index++));//rc
                message.setLikeCount(cursor.getInt(index++));//lc
                message.setGroupName(cursor.getString(index++));//gName
                message.setGroupNumber(cursor.getString(index++));//gNo
                message.setCategoryId(cursor.getString(index++));//cId
                message.setCategoryName(cursor.getString(index++));//cName
                message.setReviewCount(Integer.valueOf(cursor.getInt(index++)));//revC
                message.setScore(cursor.getInt(index++));//score
                message.setSubjectBh(cursor.getString(index++));//bh
                message.setFromClientId(cursor.getString(index++));//fcId
                message.setSubMaName(cursor.getString(index++));//smName
                return message;
            }
        } finally {
            DataHelper.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Pushes every part of the message into the header holder. It needs messageHeader from
     * onViewCreated, and contentWidth, failedImageUrls and cachedViews from onActivityCreated, so
     * it must run only after both. onActivityCreated and the M_CHECK_INSTITUTION handler call it.
     */
    private void bindMessage(MessageDetail message) {

        FragmentActivity activity = getActivity();
        String type = message.getType();
        String userId = UserInfo.getInstance().getUserId();

        if (messageHeader.avatarView != null) {
            // For a non-blank type outside the listed codes, the avatar shows the group app's
            // logo. A blank type or one of the listed codes shows the sender's avatar. The onClick
            // avatar branch and the title check in onActivityCreated use the same list of codes,
            // so all three must change together.
            if (!StringUtils.isBlank(type) &&
                    !"1035".equals(type) &&
                    !"1023".equals(type) &&
                    !"1024".equals(type) &&
                    !"1025".equals(type) &&
                    !"1026".equals(type) &&
                    !"1027".equals(type) &&
                    !"1028".equals(type) &&
                    !"1041".equals(type) &&
                    !"8000".equals(type)) {
                // The lookup runs only while groupAvatarUrl is null. Because a missing relation
                // falls back to an empty string, the lookup happens at most once per fragment and
                // is not repeated on later binds.
                if (groupAvatarUrl == null) {
                    DataHelper.GroupApp groupApp = GroupManager.queryAppRelation(activity, groupNumber, type, userId);
                    if (groupApp != null) {
                        groupAvatarUrl = groupApp.getLogo();
                        groupDisplayName = groupApp.getName();
                        groupRemark = groupApp.getRemark();
                    }
                    if (groupAvatarUrl == null) {
                        groupAvatarUrl = "";
                    }
                    if (groupDisplayName == null) {
                        groupDisplayName = "";
                    }
                }
                ImageDisplay.showGroupCover(messageHeader.avatarView, groupAvatarUrl);
            } else {
                ImageDisplay.showAvatar(messageHeader.avatarView, message.getFromUserAvatar());
            }
            // The onClick avatar branch reads this tag to find out which message was tapped.
            messageHeader.avatarView.setTag(message);
        }

        messageHeader.bindName(getActivity(), message, groupType, this);
        messageHeader.bindColumnName(message, groupType, this, this);
        messageHeader.nameView.setTag(message);
        messageHeader.timeView.setText(TimeFormatUtil.formatSmartDateTime(getActivity(), message.getCreateTime()));
        messageHeader.businessNameView.setTag(message);
        messageHeader.moreButton.setTag(message);
        messageHeader.likeButton.setTag(message);
        messageHeader.replyButton.setTag(message);
        messageHeader.bindTitleText(message);
        messageHeader.bindLikeState(message, userId);
        messageHeader.bindFailedState(message);
        messageHeader.bindMeetingTime(message);
        messageHeader.bindCategory(message, groupType, this);
        messageHeader.bindCompactInfo(message);
        messageHeader.bindText(message, activity, contentWidth, this, this, this, null, true, this, 10000);
        messageHeader.bindLink(message, this);
        messageHeader.bindApproval(message, userId, this);
        messageHeader.bindEncourage(message);
        messageHeader.bindQuestion(message, this);
        messageHeader.bindLocation(message.getPosition(), this);
        ArrayList<DataHelper.Attachment> attachments = message.getAttachments();
        if (attachments != null && !attachments.isEmpty()) {
            // The stub is inflated once, on the first bind that has attachments, and later binds
            // reuse the layout. With no attachments the layout is hidden only if it already
            // exists. failedImageUrls is passed in, so images that onLoadingFailed has recorded
            // are known to the layout.
            if (imagesLayout == null) {
                imagesLayout = (MultiFullWidthImageLayout) imagesStub.inflate();
                imagesLayout.setOnImageClickListener(this);
            }
            if (imagesLayout != null) {
                imagesLayout.setVisibility(View.VISIBLE);
                imagesLayout.setImages(attachments, this, failedImageUrls);
            }
        } else if (imagesLayout != null) {
            imagesLayout.setVisibility(View.GONE);
        }

        // cachedViews is created in onActivityCreated before the first bind and cleared in
        // onDestroyView.
        messageHeader.bindAttachments(message, this, cachedViews, this, false, this);
        messageHeader.bindJoinCount(message, getActivity(), this);

        // The business name is bound only for group types "2" and "1". For other group types it is
        // left as the holder set it.
        if ("2".equals(groupType) || "1".equals(groupType)) {
            messageHeader.bindBusinessName(message, !StringUtils.isBlank(message.getType()), groupRemark, this);
        }

        messageHeader.bindActionKey(getActivity(), message, this, userId);

        // Vote binding applies to types 1006, 1020, 1002, 1032 and 1040, and rating binding to
        // types 1031, 1029, 1030 and 1012. Any other type gets neither.
        if ("1006".equals(type) || "1020".equals(type) || "1002".equals(type)
                || "1032".equals(type) || "1040".equals(type)) {
            messageHeader.bindVote(message, getActivity(), this);
        } else if ("1031".equals(type) || "1029".equals(type)
                || "1030".equals(type) || "1012".equals(type)) {
            messageHeader.bindRating(message, true, getActivity(), this);
        }
        messageHeader.bindActionItems(message, null, this);
        messageHeader.bindSource(activity, message);

        viewCountView.setText(getString(R.string.view_offical_account_message_view_count_fmt,
                Integer.valueOf(message.getReadCount())));
        int localLikeCount = message.getLikeCount();
        likeCountView.setText(String.valueOf(localLikeCount));
        messageHeader.optionsView.setVisibility(View.VISIBLE);
        messageHeader.bindTeacherDesign(message, this, this, null, contentWidth, false);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.view_offical_account_message, container, false);
    }

    /**
     * Dispatches on the view id. The header views carry the bound MessageDetail as their tag, so
     * most branches cast the tag and return early when it is null.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            popOrFinish();
        } else if (id == R.id.title_right_img_btn) {
            showMessageMenu();
        } else if (id == R.id.more) {
            showMessageMenu();
        } else if (id == R.id.like) { // 点赞
            if (groupNumber == null) {
                return;
            }
            MessageDetail message = (MessageDetail) v.getTag();
            if (message == null) {
                return;
            }
            String msgId = message.getMsgId();
            if (StringUtils.isBlank(msgId)) {
                return;
            }
            int ls = message.getLocalStatus();
            // The reply and card link branches reject the same three local statuses.
            // showMessageMenu rejects only -13 and -12.
            if (-13 == ls || -12 == ls || -14 == ls) {
                return;
            }
            // The selected state of the button follows PraiseResult.isPraised. A null result
            // leaves the button as it was. The animation helper is created once and anchored on
            // keyboardLayout.
            MessageManager.PraiseResult result = getMessageService().praise(msgId, groupNumber,
                    UserInfo.getInstance().getUserId(), 4, contentUri, this);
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
        } else if (id == R.id.avatar) { // 显示头像, 点击后按条件搜索
            MessageDetail message = (MessageDetail) v.getTag();
            if (message == null) {
                return;
            }

            if (groupNumber == null) {
                return;
            }

            String type = message.getType();
            // Uses the same list of type codes as bindMessage. An app-type message opens a mode 2
            // search filtered by its type. If the group remark is still blank after a fresh
            // lookup, the search subtitle becomes the teacher name stored on the chat message row.
            if (!StringUtils.isBlank(type) &&
                    !"1035".equals(type) &&
                    !"1023".equals(type) &&
                    !"1024".equals(type) &&
                    !"1025".equals(type) &&
                    !"1026".equals(type) &&
                    !"1027".equals(type) &&
                    !"1028".equals(type) &&
                    !"1041".equals(type) &&
                    !"8000".equals(type)) {
                SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                options.setMode(2);
                options.setType(type);
                String id1 = message.getMsgId();
                String groupNumber1 = groupNumber;
                if (StringUtils.isBlank(groupRemark)) {
                    final DataHelper.GroupApp groupApp = GroupManager.queryAppRelation(getActivity(), groupNumber1, type,
                            UserInfo.getInstance().getUserId());
                    if (groupApp != null) {
                        groupAvatarUrl = groupApp.getLogo();
                        groupDisplayName = groupApp.getName();
                        groupRemark = groupApp.getRemark();
                    }
                }
                if (StringUtils.isBlank(groupRemark)) {
                    options.setSubtitle(DataHelper.ChatMessage.getTeacherName(getActivity(),
                            contentUri, id1, UserInfo.getInstance().getUserId()));
                }
                startActivity(SearchMessage.newIntent(getActivity(), options));
            } else {
                // A sender-type message instead opens the sender's profile in this group.
                String openId = message.getFromUserId();
                String name = message.getFromUserName();
                startActivity(PersonInfo.newIntent(getActivity(), openId, groupNumber, name, false));
            }
        } else if (id == R.id.name) {
            MessageDetail message = (MessageDetail) v.getTag();
            if (message == null) {
                return;
            }
            onAtClick(message.getFromUserId(), message.getFromUserName());
        } else if (id == R.id.reply) { // 回复
            if (groupNumber == null) {
                return;
            }
            MessageDetail message = (MessageDetail) v.getTag();
            if (message == null) {
                return;
            }
            String msgId = message.getMsgId();
            if (StringUtils.isBlank(msgId)) {
                return;
            }
            int ls = message.getLocalStatus();
            if (-13 == ls || -12 == ls || -14 == ls) {
                return;
            }

            // Clearing the reply target means the reply built later in the btn_ok branch carries
            // no replyToId and no replied-to name.
            replyToId = null;
            replyToName = null;

            if (footerPanel != null) {
                // When the footer is already showing and the editor is drafting for this same
                // message, only the keyboard is brought back, and only if the face panel is not
                // visible. Otherwise the footer is shown with its panels hidden and the keyboard
                // open.
                if (footerPanel.getVisibility() == View.VISIBLE && msgId.equals(replyKey)) {
                    FacePanel panel = footerPanel.getFacePanel();
                    if (panel == null || panel.getVisibility() != View.VISIBLE) {
                        footerPanel.showKeyboard();
                    }
                } else {
                    footerPanel.setVisibility(View.VISIBLE);
                    footerPanel.hidePanels();
                    footerPanel.showKeyboard();

                    // Swaps drafts when a different message becomes the target. The old replyKey's
                    // text is saved as mention markup (or as trimmed plain text when toMarkup
                    // returns null), and an empty editor removes that draft. For example, with
                    // "hi" typed for message A, tapping reply on B stores {A: "hi"} and shows B's
                    // saved draft or an empty editor; replyKey becomes B.
                    boolean a = !msgId.equals(replyKey);
                    if (a) {
                        if (replyKey != null) {
                            if (replyEditText.length() > 0) {
                                if (replyDrafts == null) {
                                    replyDrafts = new HashMap<String, String>();
                                }
                                Editable editable = replyEditText.getText();
                                String formated = MentionUtils.toMarkup(editable, new ArrayList<String>());
                                String text = editable.toString().trim();
                                if (formated != null) {
                                    text = formated.trim();
                                }
                                replyDrafts.put(replyKey, text);
                            } else if (replyDrafts != null) {
                                replyDrafts.remove(replyKey);
                            }
                        }
                        String text = null;
                        if (replyDrafts != null) {
                            text = replyDrafts.get(msgId);
                        }
                        if (text != null && text.length() > 0) {
                            // Restored drafts are parsed for emoji at the input face size, and the
                            // cursor is placed after the restored text.
                            replyEditText.setText(EmojiHelper.getInstance(getActivity()).parse(text, 0,
                                    EmojiHelper.FaceProvider.getInputFaceSize(getActivity())));
                            replyEditText.setSelection(text.length());
                        } else {
                            replyEditText.setText("");
                        }

                        replyKey = msgId;
                    }
                }
            }

            if (replyEditText != null) {
                replyEditText.setHint(R.string.reply_footer_panel_hint_text);
            }
        } else if (id == R.id.btn_primary) {
            footerPanel.onClick(v);
        } else if (id == R.id.btn_ok) {
            if (groupNumber == null) {
                return;
            }
            if (replyEditText == null) {
                return;
            }

            Editable editable = replyEditText.getText();

            String content = editable.toString().trim();
            if (content.length() <= 0) {
                return;
            }
            String id1 = msgId;

            if (StringUtils.isBlank(id1)) {
                id1 = replyKey;
                if (StringUtils.isBlank(id1)) {
                    return;
                }
                if (id1.contains(":")) {
                    return;
                }
            }
            String licenseNumber = UserInfo.getInstance().getUserId();
            ReplyInfo data = new ReplyInfo();

            ArrayList<String> atInfo = new ArrayList<String>();

            // toMarkup fills atInfo with the ids of mentioned users. Those ids become the notify
            // list, and the markup replaces the plain text as the content.
            String reply = MentionUtils.toMarkup(editable, atInfo);
            if (reply != null) {
                content = reply.trim();
            }
            if (!atInfo.isEmpty()) {
                data.setNotify(atInfo);
            }

            // Both the parent id and the reply-to id must parse as longs. A non-numeric id is
            // logged and the send stops before the editor is cleared, so the typed text stays in
            // place.
            try {
                data.setParentId(Long.valueOf(Long.parseLong(id1)));
                if (!StringUtils.isBlank(replyToId)) {
                    data.setReplyToId(Long.valueOf(Long.parseLong(replyToId)));
                }
            } catch (NumberFormatException e) {
                Logger.error("ViewOfficalAccountMessageFragment", "onReplyAction error", e);
                return;
            }

            if (data.getReplyToId() != null) {
                data.setUserName(replyToName);
            }

            data.setGroupId(groupNumber);
            data.setContent(content);

            Utility.fillSenderInfo(data);

            // When a GroupStudent row exists for the current user, its name and avatar are set on
            // the reply, replacing any name set just above.
            DataHelper.GroupStudent student = DataHelper.GroupStudent
                    .queryLatest(getActivity(), groupNumber, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
            if (student != null) {
                data.setUserName(student.getName());
                data.setAvatar(student.getAvatar());
            }
            // The editor is cleared and the keyboard hidden before the request is sent. Its result
            // comes back through the ResponseCallback into onMessageReceived.
            replyEditText.setText("");
            footerPanel.hideKeyboard();
            getMessageService().addReply(data, licenseNumber, new ResponseCallback(this));
        } else if (id == R.id.card_link_item) {
            MessageDetail message = (MessageDetail) v.getTag();
            if (message == null) {
                return;
            }
            int ls = message.getLocalStatus();
            if (-12 == ls || -13 == ls || -14 == ls) {
                return;
            }

            String type = message.getType();
            // Type 1018 opens the example detail screen. Any other type opens its extension as a
            // web page when the extension is not blank, and the last flag is true only for type
            // 1003.
            if ("1018".equals(type)) {
                Intent eIntent = Example.createIntent(getActivity(), message.getMsgId(), groupNumber,
                        getString(R.string.example_detail_title));
                Example.setCommonExample(eIntent);
                startActivity(eIntent);
            } else {
                String url = message.getExtension();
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
        } else if (id == R.id.business_name) {
            // Reads the message field, not a tag. Type 1033 with a category id opens a mode 5
            // search for that category. Any other type opens a mode 2 search filtered by the
            // message type.
            if ("1033".equals(message.getType())) {
                String maCategoryId = message.getCategoryId();
                if (!StringUtils.isBlank(maCategoryId)) {
                    SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber,
                            groupType, groupName, message.getTitle(), maCategoryId);
                    options.setMode(5);
                    options.setType("1033");
                    startActivity(SearchMessage.newIntent(getActivity(), options));
                }
            } else {
                SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                options.setMode(2);
                options.setType(message.getType());
                startActivity(SearchMessage.newIntent(getActivity(), options));
            }
        } else if (id == R.id.action_item) {
            // An action item carrying a BehaviorEntry under R.id.tag_obj is dispatched as a link
            // action. Otherwise the item is handled by message type.
            Object obj = v.getTag(R.id.tag_obj);
            if (obj instanceof BehaviorEntry) {
                Utility.dispatchLinkAction((BehaviorEntry) obj, this, groupId,
                        groupNumber, groupName, groupType);
            } else {
                MessageDetail message = (MessageDetail) v.getTag();
                if (message == null) {
                    return;
                }

                String type = message.getType();
                if ("1032".equals(type)) {
                    MessageDetail.Approval approval = message.getApproval();
                    String name = "";
                    String mId = "";
                    if (approval != null) {
                        name = StringUtils.nullToEmpty(approval.getPersonName());
                        mId = approval.getPersonId();
                    }
                    startActivity(TeacherEncourage.createIntent(getActivity(), message.getTitle(), message.getMsgId(), name,
                            groupNumber, mId, contentUri));
                } else if ("1040".equals(type)) {
                    // meetingMessage records which message the meeting dialog is about, for
                    // onItemSelected. The items are rebuilt on each open with codes 0, 1 and 3,
                    // and the dialog is not reopened while it is showing.
                    meetingMessage = message;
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
                        // Toggles enrollment: a readed value of 1 sends 0, and any other value,
                        // including 0, sends 1. Every other type falls through to marking the
                        // message read.
                        int value = 1 == message.getReaded() ? 0 : 1;
                        getMessageService().addEnroll(groupNumber, message.getMsgId(), UserInfo.getInstance().getUserId(),
                                value, 4, null, new ResponseCallback(this));
                    } else {
                        getMessageService().markMessagesRead(groupNumber, new String[]{message.getMsgId()},
                                UserInfo.getInstance().getUserId(), 4, null, new ResponseCallback(this));
                    }
                }
            }
        } else if (id == R.id.vote_title) {
            MessageDetail message = (MessageDetail) v.getTag();
            if (message == null) {
                return;
            }

            String msgId = message.getMsgId();

            String type = message.getType();
            // Opens the read-member list for every type except 1013.
            if (!"1013".equals(type)) {
                startActivity(ReadMember.newIntent(getActivity(), msgId, groupNumber, message.getType()));
            }
        } else if (id == R.id.rating_count) {
            MessageDetail message = (MessageDetail) v.getTag();
            if (message == null)
                return;
            // Builds a new dialog on each tap, with 5 stars starting at 0. Its cancel and ok views
            // call back into onClick, and the ok view carries the message as its tag. The
            // ratingBar field is shared with the ok branch, which reads the score from it.
            ratingDialog = new Dialog(getActivity(), R.style.dialog);
            View ratingContent = LayoutInflater.from(getActivity()).inflate(R.layout.evaluate_course, null);
            ratingBar = (RatingBar) ratingContent.findViewById(R.id.rating_bar);
            ratingBar.setNumStars(5);
            ratingBar.setRating(0);
            ratingBar.setOnRatingBarChangeListener(new RatingBarListener(this));
            ratingContent.findViewById(R.id.cancel).setOnClickListener(this);
            ratingContent.findViewById(R.id.ok).setTag(message);
            ratingContent.findViewById(R.id.ok).setOnClickListener(this);
            ratingDialog.setContentView(ratingContent);
            ratingDialog.setOnDismissListener(this);
            ratingDialog.show();
        } else if (id == R.id.ok) {
            MessageDetail message = (MessageDetail) v.getTag();
            if (message == null || ratingBar == null)
                return;
            // The float rating is truncated, so 3.5 becomes 3. A score of 0 shows a toast and
            // leaves the dialog open so the user can pick stars.
            int score = (int) ratingBar.getRating();
            if (score == 0) {
                showShortToast(R.string.evaluate_score_empty_toast);
                return;
            }
            if (ratingDialog != null && ratingDialog.isShowing()) {
                ratingDialog.dismiss();
            }
            showProgressDialog(getString(R.string.submitting_data), true);
            String msgId = message.getMsgId();
            getMessageService().encourageMessage(msgId, groupNumber, score, null, UserInfo.getInstance().getUserId(),
                    new ResponseCallback(this));
        } else if (id == R.id.cancel) {
            if (ratingDialog != null && ratingDialog.isShowing()) {
                ratingDialog.dismiss();
            }
        } else if (id == R.id.category_name) {
            MessageDetail message = (MessageDetail) v.getTag();
            String maCategoryId = message.getCategoryId();
            // Opens a mode 5 search scoped to the message's category, only when the category id is
            // not blank.
            if (!StringUtils.isBlank(maCategoryId)) {
                String maCategoryName = message.getCategoryName();
                SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber,
                        groupType, groupName, maCategoryName, maCategoryId);
                options.setMode(5);
                startActivity(SearchMessage.newIntent(getActivity(), options));
            }
        } else if (id == R.id.position_item) {
            MessageDetail.Position position = (MessageDetail.Position) v.getTag();
            if (position == null) {
                return;
            }
            // A blank coordinate stays 0 and a non-blank one is parsed as a double. BaseLocation
            // takes longitude before latitude.
            double lat = 0;
            String strLat = position.getLatitude();
            if (!StringUtils.isBlank(strLat)) {
                lat = Double.parseDouble(strLat);
            }
            double lng = 0;
            String strLng = position.getLongitude();
            if (!StringUtils.isBlank(strLng)) {
                lng = Double.parseDouble(strLng);
            }
            String address = position.getName();
            startActivity(BaseLocation.newIntent(getActivity(), lng, lat, address));
        } else if (id == R.id.text) {
            footerPanel.onClick(v);
        }
    }

    private String groupName;
    private DetectKeyboardRelativeLayout keyboardLayout;
    private GestureDetectorCompat gestureDetector;
    MGSwipeRefreshListView listView;
    private ReplyFooterPanel footerPanel;
    FaceEditText replyEditText;
    private ArrayList<ReplyInfo> replies;
    /**
     * Id of the last reply in the most recent non-empty page. onLoadMore sends it as the paging
     * cursor, and sends 0 while it is null.
     */
    private Long lastReplyId;
    private ReplyListAdapter adapter;
    private ArrayList<View> replyViewList;
    private ArrayList<View> cachedViews;
    private TextView viewCountView;
    private TextView likeCountView;
    private int replyMarginTop;
    int scrollOffset;
    int scrollState;
    private int smallPadding;
    private int largePadding;
    private ViewStub imagesStub;
    private MultiFullWidthImageLayout imagesLayout;
    /**
     * Urls that failed to load because of a missing file or a decoding error. The list is passed
     * to the image layout on every bind and cleared in onDestroyView.
     */
    private ArrayList<String> failedImageUrls;
    /**
     * Message id the editor is currently drafting for. replyDrafts holds the drafts for other
     * message ids.
     */
    private String replyKey;
    private String replyToId;
    private String replyToName;
    /**
     * likeUri holds MessageManager's praise uri, commentUri its member uri and messageUri its
     * reply uri. All three are set in onActivityCreated if null and passed to the
     * MessageRecordQuery fill calls.
     */
    private Uri likeUri;
    private Uri commentUri;
    private String selectedCommentId;
    private String selectedMsgId;
    private Uri messageUri;
    /**
     * Set when a reply delete request starts. Response type 1033 dismisses the progress dialog
     * only while this is set, and onDialogDismissed clears it.
     */
    private boolean deletingReply;

    private String groupId;
    private String groupNumber;
    private String groupType;
    private String messageId;
    private Uri contentUri;

    private ShareManager shareService;

    /**
     * Copy of messageId taken in onActivityCreated. The btn_ok branch uses it first as the reply's
     * parent id.
     */
    private String msgId;
    private OptionsDialog messageMenu;
    private OptionsDialog commentMenu;
    private OptionsDialog copyMenu;
    /**
     * The message currently bound to the header. M_CHECK_INSTITUTION replaces it, and the menus,
     * image callbacks and business name clicks read it.
     */
    private MessageDetail message;
    private ConfirmDialog confirmDialog;
    private MessageManager messageService;
    private ItemClickDispatcher popupMenu;

    private ReplyChangeObserver replyObserver;
    private MessageChangeObserver messageObserver;

    /**
     * Created with this class as its callback. Both observers and onReplyClick post to it, and
     * handleMessage runs each message it receives.
     */
    private Handler handler = new Handler(this);

    private int contentWidth;

    private String positionToReplyId;
    private String selectedCommentContent;
    private String copyText;
    /**
     * Set in onCreate when both group number and message id are blank. onViewCreated and
     * onActivityCreated then skip all setup.
     */
    private boolean finishing;
    // set while a reply name click is being handled, cleared after a short delay
    private boolean personClickPending = false;
    /**
     * Position where "@" was typed, recorded by onAtTyped. A value of -1 means none. After a
     * mention pick succeeds, one character at this position is deleted.
     */
    private int pendingReplyPosition = -1;
    /**
     * pendingUserId and pendingUserName hold the two values given to onNextStep until the member
     * picker returns with request code 4097.
     */
    private String pendingUserId;
    private String pendingUserName;
    private Dialog ratingDialog;
    private RatingBar ratingBar;
    private HashMap<String, String> replyDrafts;
    private LikeAnimationHelper likePopup;
    private PopupHelper contextPopup;

    private CardItemHolder messageHeader;

    private String groupAvatarUrl;
    private String groupDisplayName;
    private String groupRemark;

    private OptionsDialog meetingMenu;
    private MessageDetail meetingMessage;

    /**
     * Reloaded by loadAdminFlag on start and on each group change. It adds the delete item for
     * messages the user did not send.
     */
    private boolean isAdmin = false;

    private Runnable scrollToBottomRunnable = new ScrollToBottomRunnable(this);

    /**
     * setItems keeps the list reference it is given, so the fragment's replies list and the
     * adapter share one list. Changes to replies show only after notifyDataSetChanged.
     */
    final class ReplyListAdapter extends BaseListAdapter {

        public ReplyListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            faceSize = EmojiHelper.FaceProvider.getFaceSize(context);
        }

        @Override
        protected int getItemBackground(int position) {
            // Only the last row gets the full divider. For example, with 3 items, positions 0 and
            // 1 get the list item background and position 2 gets the full divider.
            return position == getCount() - 1 ?
                    R.drawable.bg_pref_item_divider_full : R.drawable.bg_notify_list_item;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ReplyViewHolder h;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.notify_list_item, parent, false);
                h = new ReplyViewHolder();
                convertView.setTag(h);
                h.findViews(convertView);
            } else {
                h = (ReplyViewHolder) convertView.getTag();
            }

            // Reply text is parsed for emoji at faceSize and then run through TextFormatter, while
            // empty text is shown as "". The creation time is parsed as GMT, and a time that
            // cannot be parsed leaves the time view empty.
            ReplyInfo data = (ReplyInfo) getItem(position);
            if (data != null) {
                ImageDisplay.showAvatar(h.avatarView, data.getAvatar());
                h.nameView.setText(StringUtils.nullToEmpty(data.getUserName()));
                CharSequence body = data.getContent();
                if (body == null || body.length() <= 0) {
                    body = "";
                }
                else {
                    body = EmojiHelper.getInstance(context).parse(body, 0, faceSize);
                    body = TextFormatter.format(context, body);
                }
                h.contentView.setText(body);
                Date d = TimeFormatUtil.parseGmtTime(data.getCreateTime());
                if (d != null) {
                    h.timeView.setText(TimeFormatUtil.formatSmartDateTime(context, d.getTime()));
                } else {
                    h.timeView.setText("");
                }
            }

            return convertView;
        }

        public void setItems(List d) {
            items = d;
        }

        @Override
        public int getCount() {
            // Reports zero rows until setItems has given the adapter a list.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0. onItemLongClick reads the reply id from the item itself.
            return 0;
        }

        private List items;
        private Context context;
        private LayoutInflater inflater;
        private int faceSize;

        final class ReplyViewHolder extends NotifyListFragment.NotifyListAdapter.BaseViewHolder {
        }

    }

    /**
     * Handler message codes. M_CHECK_INSTITUTION comes from the reply observer, M_DELAY_DONE is
     * sent 200 ms after onReplyClick, and M_LOAD_ADMIN_TYPE comes from the message observer.
     */
    private static final int M_CHECK_INSTITUTION = 4098;
    private static final int M_DELAY_DONE = 4100;
    private static final int M_LOAD_ADMIN_TYPE = 4101;

    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            // Queries the row again. null means the row is gone or now has status 'd', so the
            // activity finishes. Otherwise the detail is filled in place through a one-item list,
            // with the same fill calls as onActivityCreated plus fillRecentRecords. The list is
            // then cleared, and the detail becomes message and is bound.
            case M_CHECK_INSTITUTION: {
                MessageDetail detail = this.queryMessage();
                if (detail == null) {
                    getActivity().finish();
                } else {
                    FragmentActivity context = getActivity();

                    String userId = UserInfo.getInstance().getUserId();

                    ArrayList<MessageDetail> msgs = new ArrayList<MessageDetail>();
                    msgs.add(detail);

                    String[] ids = new String[] { detail.getMsgId() };

                    MessageRecordQuery.fillSystemMessages(context, messageUri, ids, userId, msgs, null);
                    MessageRecordQuery.fillMessageContents(context,
                            CacheContract.Atta.URI, ids, userId, msgs, null);
                    MessageRecordQuery.fillSpecialRecords(context, likeUri, ids, userId, true, msgs, null);
                    MessageRecordQuery.fillRecentRecords(context, messageUri, userId, msgs, true, null, null);
                    MessageRecordQuery.fillSenderNames(context, commentUri, ids, userId, msgs);
                    MessageRecordQuery.fillReadStatus(context, CacheContract.Mp.URI, ids, userId, msgs);

                    msgs.clear();
                    message = detail;
                    bindMessage(message);
                }
            }
            break;
            case M_DELAY_DONE: {
                personClickPending = false;
                break;
            }
            case M_LOAD_ADMIN_TYPE: {
                loadAdminFlag();
                break;
            }
        }
        // Returns false for every code, including the ones handled here.
        return false;
    }

    /**
     * Does nothing while the menu is showing, with no message, with a blank id, or with local
     * status -13 or -12. Sender ids starting with "sys" hide forward, share, report and delete.
     * For example, the user's own message with status -10 and type 1005 shows share, dismiss
     * forever and delete: forward needs someone else's message or status -15, and report needs
     * someone else's message.
     */
    private synchronized void showMessageMenu() {

        if (messageMenu != null && messageMenu.isShowing()) {
            return;
        }

        if (message == null) {
            return;
        }

        String msgId = message.getMsgId();
        if (StringUtils.isBlank(msgId)) {
            return;
        }

        int status = message.getLocalStatus();
        if (-13 == status || -12 == status) {
            return;
        }

        // The dialog is created once and its items are recycled on each open, so the codes added
        // below are its only items.
        if (messageMenu == null) {
            messageMenu = new OptionsDialog(getActivity());
            messageMenu.setListener(this);
        } else {
            messageMenu.recycleItems();
        }

        String type = message.getType();

        String openId = message.getFromUserId();
        String clientId = message.getFromClientId();

        boolean isCurrentUserId = StringUtils.equalsNullSafe(openId, UserInfo.getInstance().getUserId());

        boolean isSys = (clientId != null && clientId.startsWith("sys"));

        if (!isSys && !"1001".equals(type) && !"1019".equals(type)
                && (!isCurrentUserId || -15 == status)) {
            messageMenu.addItem(4,
                    getString(R.string.card_message_list_forward));
        }

        if (!isSys && !"1019".equals(type)
                && (-15 == status || -10 == status || -11 == status)) {
            messageMenu.addItem(1,
                    getString(R.string.card_message_list_share));
        }

        // Dismiss forever, code 5, is added for every message that passes the checks above.
        messageMenu.addItem(5,
                getString(R.string.dismiss_forever));

        // Report is left out for the user's own messages, for type 1019, and for group types 5,
        // 10, 9 and 8.
        if (!isSys && !isCurrentUserId
                && !"1019".equals(type)
                && !"5".equals(groupType)
                && !"10".equals(groupType)
                && !"9".equals(groupType)
                && !"8".equals(groupType)) {
            messageMenu.addItem(2,
                    getString(R.string.report));
        }

        boolean isMineMessage = isCurrentUserId || isAdmin;

        if (!isSys && isMineMessage) {
            messageMenu.addItem(3,
                    getString(R.string.delete));
        }

        messageMenu.show();
    }

    @Override
    public boolean onKeyEvent(int keyCode) {
        // Returns false when there is no footer panel, so the key is not consumed.
        return footerPanel != null ? footerPanel.onKeyEvent(keyCode) : false;
    }

    /**
     * Created lazily from the application context, so it does not hold the activity.
     */
    private MessageManager getMessageService() {
        if (messageService == null) {
            messageService = MessageManager.getInstance(getActivity().getApplicationContext());
        }
        return messageService;
    }

    @Override
    public void onGroupNameClick(String groupName) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            groupId = arguments.getString("group_id");
            groupNumber = arguments.getString("group_number");
            groupType = arguments.getString("group_type");
            groupName = arguments.getString("group_name");
            messageId = arguments.getString("msg_id");
            contentUri = (Uri) arguments.getParcelable("content_uri");
            positionToReplyId = arguments.getString("position_to_reply_id");
        }
        // Only when both values are blank does the fragment finish; with one of them present,
        // setup goes on.
        if (StringUtils.isBlank(groupNumber) && StringUtils.isBlank(messageId)) {
            finishing = true;
            getActivity().finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (finishing) {
            return;
        }

        // Sets up the handler before the network requests below, which are sent with this
        // fragment's ResponseCallback.
        initHandler();

        // contentUri must be set before queryMessage, which queries it. It comes from the
        // arguments, or is built from the group number.
        if (contentUri == null) {
            contentUri = MessageManager.buildMessageUri(groupNumber);
        }

        message = queryMessage();
        if (message == null) {
            getActivity().finish();
            return;
        }

        // msgId, the adapter and the three uris are set only after the message is found, so a
        // missing row finishes the activity without building them.
        ViewUtil.showRightImageButton(getView(), R.drawable.ic_more, this);
        msgId = messageId;
        adapter = new ReplyListAdapter(getActivity());
        listView.setAdapter(adapter);
        if (likeUri == null) {
            likeUri = MessageManager.getPraiseUri();
        }
        if (commentUri == null) {
            commentUri = MessageManager.getMemberUri();
        }
        if (messageUri == null) {
            messageUri = MessageManager.getReplyUri();
        }

        Context context = getActivity();

        String userId = UserInfo.getInstance().getUserId();

        ArrayList<MessageDetail> messages = new ArrayList<MessageDetail>();
        messages.add(message);

        String[] ids = new String[] { message.getMsgId() };
        // The one-item list lets the shared fill helpers write related records, such as praises,
        // contents and read status, into this message in place. The list is cleared afterward.
        MessageRecordQuery.fillSystemMessages(context, messageUri, ids, userId, messages, null);
        MessageRecordQuery.fillMessageContents(context,
                CacheContract.Atta.URI, ids, userId, messages, null);
        MessageRecordQuery.fillSpecialRecords(context, likeUri, ids, userId, true, messages, null);
        MessageRecordQuery.fillSenderNames(context, commentUri,
                ids, userId, messages);
        MessageRecordQuery.fillReadStatus(context, CacheContract.Mp.URI, ids, userId, messages);

        messages.clear();

        String type = message.getType();
        // For the listed type codes with a non-blank title, the screen title becomes the message
        // title instead of the group name set in onViewCreated. The message and reply requests are
        // also sent here.
        if (!StringUtils.isBlank(message.getTitle()) && (
                "1035".equals(type) ||
                        "1023".equals(type) ||
                        "1024".equals(type) ||
                        "1025".equals(type) ||
                        "1026".equals(type) ||
                        "1027".equals(type) ||
                        "1028".equals(type) ||
                        "1041".equals(type) ||
                        "8000".equals(type)
        )) {
            ViewUtil.setTitle(this, message.getTitle());
            getMessageService().getGroupMessageById(messageId, groupNumber, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
            getMessageService().getReplyList(messageId, UserInfo.getInstance().getUserId(), 0L, new ResponseCallback(this));
        }

        replyViewList = new ArrayList<View>();
        replyMarginTop = getResources().getDimensionPixelOffset(
                R.dimen.card_message_list_item_replies_view_margin_top);

        // contentWidth is taken from the face size and is passed to bindText and
        // bindTeacherDesign.
        contentWidth = EmojiHelper.FaceProvider.getFaceSize(getActivity());

        failedImageUrls = new ArrayList<String>();

        cachedViews = new ArrayList<View>();

        // failedImageUrls and cachedViews must already exist here, because bindMessage hands them
        // to the image layout and the attachment views.
        bindMessage(message);

        final String msgId = positionToReplyId;
        if (!StringUtils.isBlank(msgId)) {
            MessageDetail eInfo = message;
            List<MessageDetail.Reply> data = eInfo.getReplies();
            if (data != null && !data.isEmpty()) {
                for (MessageDetail.Reply reply : data) {
                    if (msgId.equals(reply.getReplyId())) {
                        break;
                    }
                }
            }
        }

        // Reads the admin flag once at start. Later group changes reload it through the message
        // observer.
        loadAdminFlag();

        final ContentResolver cr = getActivity().getContentResolver();
        // Each observer is registered only while its field is null. onDestroyView unregisters it
        // and sets the field back to null, so a new view registers it again.
        if (replyObserver == null) {
            replyObserver = new ReplyChangeObserver(handler);
            Uri uri = MessageManager.buildSingleUri(groupNumber, messageId);
            cr.registerContentObserver(uri, true, replyObserver);
        }
        if (messageObserver == null) {
            messageObserver = new MessageChangeObserver(handler);
            cr.registerContentObserver(CacheContract.Gr.URI, true, messageObserver);
        }

        getMessageService().getGroupMessageById(messageId, groupNumber, UserInfo.getInstance().getUserId(), new ResponseCallback(this));
        getMessageService().getReplyList(messageId, UserInfo.getInstance().getUserId(), 0L, new ResponseCallback(this));

        // An unread message is marked read on open, with contentUri passed so the local row is
        // updated too.
        if (message.getReaded() == 0) {
            MessageManager.getInstance(context.getApplicationContext()).markMessagesRead(groupNumber,
                    new String[]{messageId}, userId, 4, contentUri, new ResponseCallback(this));
        }
    }

    private void refocusEditor() {
        // Posts HideKeyboardRunnable on the editor after 50 ms, after the picker activity has
        // returned.
        replyEditText.postDelayed(new HideKeyboardRunnable(this), 50);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);

        // Results that arrive after the fragment is detached are dropped, because the cases below
        // use the adapter, views and getActivity.
        if (!isAdded()) {
            return;
        }

        ResponseHeader ph = response.getHeader();
        switch (ph.getType()) {
            // These three response types only close the progress dialog.
            case 1027:
            case 1037:
            case 1043:
            {
                dismissProgressDialog();
            }
            break;

            // Puts the first returned reply at the top of the list, creating the list if needed.
            // The adapter is pointed at the same list before it is refreshed.
            case 1029:
            {
                ReplyListResponse data = (ReplyListResponse) response.getData();
                if (data != null && data.getCode() == 1) {
                    List<ReplyInfo> list = data.getReplys();
                    if (!(list == null || list.isEmpty())) {
                        ReplyInfo ci = list.get(0);
                        if (ci != null) {
                            if (replies == null) {
                                replies = new ArrayList<ReplyInfo>();
                            }
                            replies.add(0, ci);
                            adapter.setItems(replies);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // 读取评论
            case 1046:
            {
                ReplyListResponse response1 = (ReplyListResponse) response.getData();
                if (response1 != null && response1.getCode() == 1) {
                    // The header extra is cast to the request's parameters. A timestamp of 0 marks
                    // the first page, so the old replies are cleared before the new ones are
                    // added.
                    MessageManager.ReplyListParams params = (MessageManager.ReplyListParams) ph.getExtra();
                    if (params.getTimestamp() == 0L && replies != null) {
                        replies.clear();
                    }
                    List<ReplyInfo> data = response1.getReplys();
                    if (!(data == null || data.isEmpty())) {
                        if (replies == null) {
                            replies = new ArrayList<ReplyInfo>();
                        }
                        // lastReplyId advances to the last reply of this page, which is the cursor
                        // for the next onLoadMore.
                        replies.addAll(data);
                        ReplyInfo ri = data.get(data.size() - 1);
                        if (ri != null) {
                            lastReplyId = ri.getId();
                        }
                    }
                    adapter.setItems(replies);
                    adapter.notifyDataSetChanged();
                    // Load-more is shown first. A first page of 10 or more keeps it, and a null
                    // page or a page with fewer than 10 switches to load-to-end. For example, a
                    // first page of 10 keeps load-more, and a next page of 4 shows the end.
                    listView.showLoadMore();
                    if (params.getTimestamp() == 0L && data != null && data.size() >= 10) {
                        listView.showLoadMore();
                    } else if (data == null || data.size() < 10) {
                        listView.showLoadToEnd();
                    }
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
            }
            break;

            // Share data requested by the menu when the message has no link. The first returned
            // message with a url is shared, with its title as the share title and its content as
            // the text.
            case 1032:
            {
                MessageResp data = (MessageResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                List<MessageInfo> list = data.getMessages();
                if ((list == null || list.isEmpty())) {
                    return;
                }
                MessageInfo mi = list.get(0);
                if (mi != null) {
                    String link = mi.getUrl();
                    if (!StringUtils.isBlank(link)) {
                        String title = mi.getContent();
                        shareMessage(mi.getType(), mi.getTitle(), title, link);
                    }
                }
            }
            break;

            case 1041:
            {
                dismissProgressDialog();
                MessageResp data = (MessageResp) response.getData();
                if (data != null && data.getCode() == 1) {
                    String text = data.getMsg();
                    // Shows the server's message text, or a default success string when that text
                    // is blank.
                    showShortToast(StringUtils.isBlank(text) ? getString(R.string.action_successful) : text);
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), response, 0);
                }
            }
            break;

            case 1033:
            {
                // The progress dialog is dismissed only when this screen started the delete. The
                // reply whose id matches the first returned reply is then removed from the shared
                // list.
                boolean doDismiss = deletingReply;
                if (doDismiss) {
                    dismissProgressDialog();
                }
                ReplyListResponse data = (ReplyListResponse) response.getData();
                if (data != null && data.getCode() == 1) {
                    List<ReplyInfo> list = data.getReplys();
                    if (list != null && !list.isEmpty()) {
                        ReplyInfo ri2 = list.get(0);
                        if (ri2 != null) {
                            Long londId = ri2.getId();
                            if (londId != null) {
                                if (!(replies == null || replies.isEmpty())) {
                                    ReplyInfo replyInfo = null;
                                    for (ReplyInfo info : replies) {
                                        if (londId.equals(info.getId())) {
                                            replyInfo = info;
                                            break;
                                        }
                                    }
                                    if (replyInfo != null) {
                                        replies.remove(replyInfo);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            break;

            default: {
                break;
            }
        }
    }

    @Override
    protected void onDialogDismissed() {
        super.onDialogDismissed();
        // Clearing the flag means a later type 1033 response does not try to dismiss a dialog that
        // is already gone.
        if (deletingReply) {
            deletingReply = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When finishing is set, no views are looked up or wired, and onActivityCreated returns
        // early as well.
        if (!finishing) {
            if (groupName != null) {
                ViewUtil.setTitle(this, groupName);
            }
            ViewUtil.showLeftBackButton(view, this);
            keyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
            keyboardLayout.setKeyboardListener(this);
            listView = (MGSwipeRefreshListView) view.findViewById(R.id.list);
            listView.getRefreshableView().setOnItemClickListener(this);
            listView.getRefreshableView().setOnItemLongClickListener(this);
            listView.setOnScrollListener(this);
            listView.setLoadListener(this);
            listView.setPullRefreshEnabled(false);
            listView.setLoadMoreEnabled(true);
            View header = LayoutInflater.from(getActivity())
                    .inflate(R.layout.view_offical_account_message_header, (ViewGroup) listView.getRefreshableView(),
                            false);
            // The header is added with null data and is not selectable, so item clicks on it yield
            // a null item and are ignored.
            listView.getRefreshableView().addHeaderView(header, null, false);
            gestureDetector = new GestureDetectorCompat(getActivity(), this);
            messageHeader = new CardItemHolder(header);
            if (messageHeader.avatarView != null) {
                messageHeader.avatarView.setOnClickListener(this);
            }
            // The reply and more buttons in the header are hidden. The menu opens from the title
            // bar's right button, wired in onActivityCreated.
            messageHeader.replyButton.setVisibility(View.GONE);
            messageHeader.nameView.setOnClickListener(this);
            messageHeader.businessNameView.setOnClickListener(this);
            messageHeader.moreButton.setVisibility(View.GONE);
            messageHeader.likeButton.setOnClickListener(this);
            messageHeader.replyButton.setOnClickListener(this);
            viewCountView = (TextView) header.findViewById(R.id.view_count);
            viewCountView.setVisibility(View.VISIBLE);
            likeCountView = (TextView) header.findViewById(R.id.like_count);
            likeCountView.setVisibility(View.VISIBLE);
            imagesStub = (ViewStub) header.findViewById(R.id.multi_images_stub);
            footerPanel = (ReplyFooterPanel) view.findViewById(R.id.footer_panel_stub);
            footerPanel.init();
            footerPanel.setKeyboardLayout(keyboardLayout);
            footerPanel.enableInput();
            footerPanel.getSendButton().setOnClickListener(this);
            replyEditText = footerPanel.getEditText();
            replyEditText.addTextWatcher();
            // Face and mention handling apply to all group types except 5, 8 and 9. Topic handling
            // applies to every group.
            if (!"5".equals(groupType) && !"8".equals(groupType) && !"9".equals(groupType)) {
                replyEditText.setFaceListener(this);
                replyEditText.addTextChangedListener(new MentionUtils.MentionTextWatcher(getActivity()));
            }
            replyEditText.addTextChangedListener(new TopicUtils.TopicTextWatcher(getActivity()));
            replyEditText.setOnClickListener(this);
            footerPanel.getFaceButton().setOnClickListener(this);
            footerPanel.hidePanels();
            ImageView divider = new ImageView(getActivity());
            divider.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.divider_height));
            divider.setBackgroundColor(getResources().getColor(R.color.pref_item_divider));
            // A divider header and a blank footer of list item height follow the message header.
            // Both are added with null data.
            listView.getRefreshableView().addHeaderView(divider, null, false);
            smallPadding = KeyboardUtils.dip2px(getActivity(), 10.0F);
            largePadding = KeyboardUtils.dip2px(getActivity(), 14.0F);
            View footer = new View(getActivity());
            footer.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.notify_list_item_height));
            listView.getRefreshableView().addFooterView(footer, null, false);
        }
    }

    @Override
    public void onDestroyView() {
        // Releases per-view state. The observers are unregistered here and their fields set to
        // null, and the dialogs are dismissed so they do not outlive the view.
        super.onDestroyView();
        if (replyViewList != null) {
            replyViewList.clear();
        }
        if (cachedViews != null) {
            cachedViews.clear();
        }
        if (failedImageUrls != null) {
            failedImageUrls.clear();
        }

        if (likePopup != null) {
            likePopup.dismiss();
        }

        if (contextPopup != null) {
            contextPopup.dismissPopup();
        }

        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        // ShareSDK is stopped only when shareMessage ran during this view's life.
        if (shareService != null) {
            ShareSDK.stopSDK(getActivity());
            shareService = null;
        }

        if (replyObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(replyObserver);
            replyObserver = null;
        }
        if (messageObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(messageObserver);
            messageObserver = null;
        }
        if (copyMenu != null) {
            copyMenu.dismiss();
            copyMenu.recycleItems();
            copyMenu = null;
        }
        if (replyDrafts != null) {
            replyDrafts.clear();
        }
        if (commentMenu != null) {
            commentMenu.dismiss();
            commentMenu.recycleItems();
            commentMenu = null;
        }
        if (messageMenu != null) {
            messageMenu.dismiss();
            messageMenu.recycleItems();
            messageMenu = null;
        }
        if (popupMenu != null) {
            popupMenu.clear();
        }
        if (ratingDialog != null) {
            if (ratingDialog.isShowing()) {
                ratingDialog.dismiss();
            }
            ratingDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled mention pick (4099) still posts the keyboard runnable. Every non-OK result
        // is then passed on to the base class.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 4099) {
                refocusEditor();
            }
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // Result from the member picker opened by onNextStep. The picked member's id is sent
            // with the saved pendingUserId and pendingUserName.
            case 4097: {
                String json = data.getStringExtra("text");
                if (!StringUtils.isBlank(json)) {
                    GroupMember gi = GroupMember.fromJson(json);
                    if (gi != null) {
                        initHandler();
                        showProgressDialog(getString(R.string.submitting_data), true);
                        getMessageService().sendChoiceMessage(groupNumber, pendingUserId,
                                UserInfo.getInstance().getUserId(), gi.getUserId(), pendingUserName, 4, new ResponseCallback(this), null);
                    }
                }
                break;
            }

            case 4099: {
                if (data == null) {
                    pendingReplyPosition = -1;
                    refocusEditor();
                    return;
                }

                String json = data.getStringExtra("text");
                if (StringUtils.isBlank(json)) {
                    pendingReplyPosition = -1;
                    refocusEditor();
                    return;
                }

                // The result is a JSON list of GroupMember. A parse error is logged and treated
                // like an empty list.
                Type type = new ArrayListTypeToken(this).getType();
                ArrayList<GroupMember> ai = null;
                try {
                    ai = GsonProvider.getGson().fromJson(json, type);
                } catch (Exception eax) {
                    Logger.error("ViewOfficalAccountMessageFragment", "at fromJson error", eax);
                }
                if (ai != null && !ai.isEmpty()) {
                    StringBuilder sb = new StringBuilder();

                    // Members with a blank id or name are skipped. Each of the others adds one
                    // mention markup, in the order the picker returned them.
                    for (GroupMember groupMember : ai) {
                        if (groupMember != null) {
                            String id = groupMember.getUserId();
                            String name = groupMember.getName();
                            if (StringUtils.isBlank(id) || StringUtils.isBlank(name)) {
                                continue;
                            }

                            sb.append(MentionUtils.buildMarkup(name, id, true));
                        }
                    }

                    if (sb.length() > 0) {
                        // With the editor holding "hello@", the "@" at 5 and the cursor at 6, the
                        // markup is inserted at 6. Deleting position 5 then removes the typed "@",
                        // because the insertion came after it.
                        boolean userRefs = pendingReplyPosition >= 0;

                        int selStart = replyEditText.getSelectionStart();
                        int selEnd = replyEditText.getSelectionEnd();
                        if (selStart == selEnd) {
                            replyEditText.getText().insert(selStart, sb.toString());

                            if (userRefs) {
                                replyEditText.getText().delete(pendingReplyPosition, pendingReplyPosition + 1);
                            }

                        } else {
                            replyEditText.getText().replace(selStart, selEnd, sb.toString());

                            if (userRefs) {
                                replyEditText.getText().delete(pendingReplyPosition, pendingReplyPosition + 1);
                            }
                        }

                        // pendingReplyPosition is reset only after markup was inserted. The other
                        // paths only post the keyboard runnable.
                        refocusEditor();
                        pendingReplyPosition = -1;
                    } else {
                        refocusEditor();
                    }
                } else {
                    refocusEditor();
                }

                break;
            }

            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int i, long id) {
        // Tapping the user's own reply behaves like a long press and opens the reply menu. Taps on
        // other users' replies do nothing. The Long user id is compared as a string.
        final ReplyInfo comment = (ReplyInfo) av.getItemAtPosition(i);
        if (comment != null) {
            Long cmtId = comment.getUserId();
            if (cmtId != null) {
                if (String.valueOf(cmtId).equals(UserInfo.getInstance().getUserId())) {
                    onItemLongClick(av, v, i, id);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int i, long id) {
        boolean res = false;
        final ReplyInfo comment = (ReplyInfo) av.getItemAtPosition(i);
        // Header and footer rows were added with null data, so long presses on them return false.
        if (comment == null) {
            return res;
        }

        Long cmtId = comment.getId();
        if (cmtId == null) {
            return res;
        }

        if (commentMenu != null && commentMenu.isShowing()) {
            return res;
        }

        if (listView != null) {
            KeyboardUtils.hideSoftInput(listView);
        }

        res = true;

        // The selected reply and message ids are saved for the delete branch of onItemSelected.
        // Copy (code 1) is always offered, and delete (code 2) only for the user's own reply.
        selectedCommentId = String.valueOf(cmtId);
        selectedMsgId = messageId;

        if (commentMenu == null) {
            commentMenu = new OptionsDialog(getActivity());
            commentMenu.setListener(this);
        } else {
            commentMenu.recycleItems();
        }

        commentMenu.addItem(1, getString(R.string.copy));

        selectedCommentContent = comment.getContent();

        cmtId = comment.getUserId();
        if (cmtId != null) {
            if (String.valueOf(cmtId).equals(UserInfo.getInstance().getUserId())) {
                commentMenu.addItem(2,
                        getString(R.string.delete));
            }
        }

        commentMenu.show();
        return res;
    }

    @Override
    public void onItemSelected(OptionsDialog dialog, OptionsDialog.Item item) {
        // Routes by which dialog fired, because the item codes overlap between the dialogs.
        if (dialog == commentMenu) {
            int id = item.getCode();
            switch (id) {
                case 1: {
                    if (selectedCommentContent != null) {
                        Utility.copyToClipboard(getActivity(), selectedCommentContent);
                    }
                    break;
                }

                case 2: {
                    if (selectedCommentId == null || selectedMsgId == null) {
                        return;
                    }

                    String commentId1 = selectedCommentId;
                    String id1 = selectedMsgId;
                    String licenseNumber = UserInfo.getInstance().getUserId();
                    String groupNumber1 = groupNumber;

                    Uri fileUri = MessageManager.getReplyUri();

                    // The reply's local status decides the path. Statuses -10, -11 and -15 call
                    // deleteReply, -888 calls deleteReplyRequest, and both show progress. Any
                    // other status only marks the reply deleted in the local store, with no
                    // request and no dialog.
                    int status = DataHelper.Delivery.getLocalStatus(getActivity(), fileUri, commentId1, id1, licenseNumber);
                    if (status == -10
                            || status == -11
                            || status == -15)
                    {
                        getMessageService().deleteReply(fileUri, commentId1, groupNumber1, id1, licenseNumber, new ResponseCallback(this));
                        deletingReply = true;
                        showProgressDialog(getString(R.string.card_message_list_deleting_reply), true);
                    } else if (status == -888) {
                        getMessageService().deleteReplyRequest(commentId1, groupNumber1, id1, licenseNumber, new ResponseCallback(this));
                        deletingReply = true;
                        showProgressDialog(getString(R.string.card_message_list_deleting_reply), true);
                    } else {
                        MessageManager.markReplyDeleted(getActivity(), fileUri, groupNumber1, commentId1, id1, licenseNumber);
                    }

                    break;
                }
            }

        } else if (dialog == copyMenu) {
            int id = item.getCode();
            switch (id) {
                case 3: {
                    if (copyText != null) {
                        Utility.copyToClipboard(getActivity(), MentionUtils.toDisplayText(copyText));
                    }
                    break;
                }
            }

        } else if (dialog == meetingMenu) {
            int value = item.getCode();
            // Code 0 sends extra "4" and code 1 sends "5". The cancel item, code 3, sends nothing.
            if (value == 0 || value == 1) {
                if (meetingMessage != null) {
                    String js = String.valueOf(4);
                    if (value == 1) { // 取消参加会议
                        js = String.valueOf(5);
                    }
                    initHandler();
                    messageService.markMessagesReadWithExtra(groupNumber, new String[] { meetingMessage.getMsgId() },
                            UserInfo.getInstance().getUserId(), 4, null, js, new ResponseCallback(this));
                }
            }
        } else if (dialog == messageMenu) {
            if (message == null) {
                return;
            }
            String id = message.getMsgId();
            if (StringUtils.isBlank(id)) {
                return;
            }

            switch (item.getCode()) {
                // Without an extension link, the share data is requested from the server, and
                // response type 1032 then calls shareMessage. With a link, it is shared directly.
                // The id is parsed as a long.
                case 1: {
                    String link = message.getExtension();
                    String type = message.getType();
                    if (StringUtils.isBlank(link)) {
                        final MessageInfo data = new MessageInfo();
                        data.setId(Long.valueOf(Long.parseLong(id)));
                        data.setGroupId(groupNumber);
                        data.setType(type);

                        Utility.fillSenderInfo(data);

                        getMessageService().requestShareMessage(data, UserInfo.getInstance().getUserId(), 4, contentUri,
                                new ResponseCallback(this));
                    } else {
                        String content = message.getTitle();
                        String comment = message.getContent();
                        shareMessage(type, content, comment, link);
                    }
                    break;
                }

                case 2: {
                    Intent intent = SelectReport.createIntent(getActivity(), id, "1");
                    startActivity(intent);
                    break;
                }

                case 3: {
                    // Confirming calls ChoiceClickListener with this message id. Cancel has no
                    // listener and only closes the dialog.
                    confirmDialog = ViewUtil.newCustomDialog(getActivity());
                    confirmDialog.setMessage(getString(R.string.card_message_list_delete_confirm_msg));
                    confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
                    confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                            new ChoiceClickListener(this, id));
                    confirmDialog.show();
                    break;
                }

                case 4: {
                    Intent i = SelectGroupsToForward.newIntent(getActivity(), id, groupNumber);
                    String type = message.getType();
                    if (!StringUtils.isBlank(type)) {
                        SelectGroupsToForward.putMsgType(i, type);
                    }
                    startActivity(i);
                    break;
                }

                case 5: {
                    // 不再提醒：只在本机隐藏这条消息
                    if (DataHelper.ChatMessage.removeMessage(getActivity(), contentUri, id, UserInfo.getInstance().getUserId())) {
                        getActivity().getContentResolver().notifyChange(contentUri, null);
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    // deletes the message locally, or on the server when it was already synced
    protected void markAsRead(String msgId) {
        // Does nothing, and does not leave the screen, when the id or group number is null.
        // Statuses -10, -11 and -15 go through deleteMessage, and any other status removes the row
        // locally. The fragment then pops or finishes.
        if (msgId == null || groupNumber == null) {
            return;
        }
        String groupNumber = this.groupNumber;

        String userId = UserInfo.getInstance().getUserId();

        int status = DataHelper.ChatMessage.getLocalStatus(getActivity(), contentUri, msgId, userId);
        if (status == -10
                || status == -11
                || status == -15) {
            getMessageService().deleteMessage(contentUri, groupNumber, msgId, userId, 4);
        } else {
            DataHelper.ChatMessage.removeMessage(getActivity(), contentUri, msgId, userId);
        }
        popOrFinish();
    }

    @Override
    public void onItemSelected(ItemClickDispatcher.Choice choice, Object data) {
        // The popup menu takes the same codes as messageMenu, except that delete (3) confirms
        // through MarkReadConfirmListener and there is no code 5.
        if (contextPopup != null && contextPopup.isPopupShowing()) {
            contextPopup.dismissPopup();
        }

        if (message == null) {
            return;
        }

        String id = message.getMsgId();
        if (StringUtils.isBlank(id)) {
            return;
        }

        switch (choice.getValue()) {
            case 3: {
                confirmDialog = ViewUtil.newCustomDialog(getActivity());
                confirmDialog.setMessage(getString(R.string.card_message_list_delete_confirm_msg));
                confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                        new MarkReadConfirmListener(this, id));
                confirmDialog.show();
                break;
            }

            case 1: {
                String link = message.getExtension();
                String type = message.getType();
                if (StringUtils.isBlank(link)) {
                    final MessageInfo info = new MessageInfo();
                    info.setId(Long.valueOf(Long.parseLong(id)));
                    info.setGroupId(groupNumber);
                    info.setType(type);

                    Utility.fillSenderInfo(info);

                    getMessageService().requestShareMessage(info, UserInfo.getInstance().getUserId(), 4, contentUri,
                            new ResponseCallback(this));
                } else {
                    String content = message.getTitle();
                    String comment = message.getContent();
                    shareMessage(type, content, comment, link);
                }
                break;
            }

            case 2: {
                Intent intent = SelectReport.createIntent(getActivity(), id, "1");
                startActivity(intent);
                break;
            }

            case 4: {
                Intent i = SelectGroupsToForward.newIntent(getActivity(), id, groupNumber);
                String type = message.getType();
                if (!StringUtils.isBlank(type)) {
                    SelectGroupsToForward.putMsgType(i, type);
                }
                startActivity(i);
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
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
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Any scroll gesture seen by the detector hides the keyboard and the whole footer panel.
        if (footerPanel != null && footerPanel.getVisibility() == View.VISIBLE) {
            footerPanel.hideKeyboard();
            footerPanel.setVisibility(View.GONE);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, final int scrollState) {
        // Once the list starts moving, the footer's face panels are hidden, while the footer
        // itself stays.
        if (scrollState != SCROLL_STATE_IDLE && footerPanel != null) {
            footerPanel.hidePanels();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public boolean canSwipe() {
        return true;
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView mgListView) {

    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView mgListView) {
        // With no lastReplyId yet this sends 0, and the 1046 handler treats 0 as a first page and
        // clears the list.
        getMessageService().getReplyList(messageId, UserInfo.getInstance().getUserId(),
                lastReplyId != null ? lastReplyId.longValue() : 0L, new ResponseCallback(this));
    }

    @Override
    public String getSenderName(Object data) {
        return ((MessageDetail.Reply) data).getFromUserName();
    }

    @Override
    public String getRepliedName(Object data) {
        String userId = ((MessageDetail.Reply) data).getToUserId();
        // Returns null when the target user id is blank, "0", or the same as the sender. For
        // example, a reply from A to A shows no replied-to name.
        return (StringUtils.isBlank(userId) || "0".equals(userId) || userId.equals(((MessageDetail.Reply) data).getFromUserId())) ?
                null : ((MessageDetail.Reply) data).getToUserName();
    }

    @Override
    public String getContent(Object data) {
        return ((MessageDetail.Reply) data).getContent();
    }

    @Override
    public String getTargetId(Object object) {
        return ((MessageDetail.Praise) object).getPersonId();
    }

    @Override
    public void onPraiseClick(String targetId, String name) {
        onAtClick(targetId, name);
    }

    @Override
    public String getName(Object object) {
        return ((MessageDetail.Praise) object).getPersonName();
    }

    @Override
    public void onReplyClick(String targetId, String name) {
        // The flag stays set while the profile opens and is cleared by M_DELAY_DONE 200 ms later.
        personClickPending = true;
        onAtClick(targetId, name);
        if (handler != null) {
            handler.sendEmptyMessageDelayed(M_DELAY_DONE, 200);
        }

    }

    @Override
    public void onAtClick(String openId, String name) {
        // Without a group number no profile is opened, since PersonInfo is always scoped to a
        // group.
        if (groupNumber == null) {
            return;
        }
        startActivity(PersonInfo.newIntent(getActivity(), openId, groupNumber, name, false));
    }

    @Override
    public void onTopicClick(String text, View view) {
        if (groupNumber != null) {
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber,
                    groupType, groupName);
            // Mode 1 searches the group's messages for the tapped topic text as the keyword.
            options.setMode(1);
            options.setKeyword(text);
            startActivity(SearchMessage.newIntent(getActivity(), options));
        }
    }

    @Override
    public String getType(Object data) {
        return ((DataHelper.Attachment) data).getType();
    }

    @Override
    public String getTitle(Object data) {
        return ((DataHelper.Attachment) data).getName();
    }

    @Override
    public long getSize(Object data) {
        return getLongId((DataHelper.Attachment) data);
    }

    @Override
    public String getExtension(Object data) {
        return Utility.getFileExtension(((DataHelper.Attachment) data).getName());
    }

    @Override
    public void onImagesClick(ImagesView view) {
        // Opens at the first image with saving allowed. onImageItemClick always adds the index
        // bar, and onImageOpen adds it only for more than one image.
        Intent i = ViewImages.createMessageIntent(getActivity(), message.getMsgId(), 0);
        ViewImages.withSaveEnabled(i, true);
        getActivity().startActivity(i);
    }

    @Override
    public void onImageItemClick(ImagesView view, int index) {
        Intent i = ViewImages.createMessageIntent(getActivity(), message.getMsgId(), index);
        ViewImages.withSaveEnabled(i, true);
        ViewImages.withShowIndexBar(i);
        getActivity().startActivity(i);
    }

    @Override
    public void onAttachmentClick(Object data) {
        if (data == null) {
            return;
        }
        DataHelper.Attachment attachment = (DataHelper.Attachment) data;
        String type = attachment.getType();

        // Attachments of type "url" are not opened here.
        if ("url".equals(type)) {
        } else if ("video".equals(type)) {
            int status = attachment.getLs();
            String url = attachment.getLUri();
            // The local path is used only when the status is 100, the path is not blank and the
            // file exists. In every other case the remote uri is expanded to a full url.
            if (100 == status && !StringUtils.isBlank(url)) {
                if (!new File(url).exists()) {
                    url = ServerUrls.getFullUrl(attachment.getRUri());
                }
            } else {
                url = ServerUrls.getFullUrl(attachment.getRUri());
            }

            Intent intent = VideoPlayer.createIntent(getActivity(), CacheContract.Atta.URI, null, url,
                    attachment.getName(), attachment.getAId(), true);

            // The watch-time url is attached only for group types 12, 13 and 14. onVideoClick
            // attaches it in every case.
            if ("12".equals(groupType)
                    || "13".equals(groupType)
                    || "14".equals(groupType)) {
                VideoPlayer.putExtraUrl(intent, "/rest/subjectmerge/modify/watchtime.json");
            }

            startActivity(intent);
        } else {
            // A blank remote uri is passed through unchanged, and a non-blank one is expanded to a
            // full url. The size comes from getLongId, which falls back to 0.
            String sourceUrl = attachment.getRUri();
            if (!StringUtils.isBlank(sourceUrl)) {
                sourceUrl = ServerUrls.getFullUrl(sourceUrl);
            }
            String localPath = attachment.getLUri();
            String attachmentType = attachment.getName();
            long size = getLongId(attachment);
            AttachmentOpener.open(this, CacheContract.Atta.URI, attachment.getAId(),
                    sourceUrl, localPath, attachmentType, size, true, 0);
        }
    }

    @Override
    public void onVideoClick(DataHelper.Attachment di, String msgId) {
        if (di == null) {
            return;
        }
        String link;
        String path = di.getLUri();
        // The local file is used only if it still exists on disk. Otherwise the remote uri is
        // expanded to a full url.
        if (StringUtils.isBlank(path) || !(new File(path)).exists()) {
            link = ServerUrls.getFullUrl(di.getRUri());
        } else {
            link = path;
        }

        Intent intent = VideoPlayer.createIntent(getActivity(), CacheContract.Atta.URI, msgId,
                link, di.getName(), di.getAId(), true);

        VideoPlayer.putExtraUrl(intent, "/rest/subjectmerge/modify/watchtime.json");
        startActivity(intent);
    }

    @Override
    public void onImageOpen(int startIndex, int imageCount) {
        Intent i = ViewImages.createMessageIntent(getActivity(), messageId, startIndex);

        ViewImages.withSaveEnabled(i, true);

        if (imageCount > 1) {
            ViewImages.withShowIndexBar(i);
        }

        getActivity().startActivity(i);
    }

    @Override
    public void onCategoryClick(MessageDetail message) {
    }

    @Override
    public void onExpandStateChanged(boolean expanded) {
    }

    @Override
    public void onExpandToggled(ExpandTextLayout v, ExpandTextView targetView, boolean expanded) {
    }

    @Override
    public void onLongClickText(ExpandTextLayout v, String text) {
        // Does not reopen the menu while it is showing. The long-pressed text is kept in copyText
        // for the code 3 item, which copies its display form without mention markup.
        if (copyMenu == null || !copyMenu.isShowing()) {
            if (v != null) {
                KeyboardUtils.hideSoftInput(v);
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
    public void onKeyboardHeight(int state) {
        if (footerPanel != null) {
            footerPanel.onKeyboardHeight(state);
        }
    }

    @Override
    public void onLayoutChanged(boolean layoutChanged, int l, int t, int r, int b) {
        if (footerPanel != null) {
            footerPanel.onLayoutChanged(layoutChanged, l, t, r, b);
        }
    }

    @Override
    public void onAtTyped(int position) {
        // The mention picker opens only when groupId is not blank. The typed position is saved for
        // the 4099 result, which removes the "@" after inserting mentions.
        if (!StringUtils.isBlank(groupId)) {
            startActivityForResult(GroupMembers.createTypedIntent(getActivity(),
                    groupId, groupNumber, groupName, true, null, groupType), 4099);
            pendingReplyPosition = position;
        }
    }

    @Override
    public void onTopicTyped(int position) {
    }

    @Override
    public void onAgree(final String studentId, final String json) {
        initHandler();
        showProgressDialog(getString(R.string.submitting_data), true);
        // onAgree and onDisagree send the same typed message and differ only in the code, "4" here
        // and "5" there.
        getMessageService().sendTypedMessage(
                groupNumber, studentId, UserInfo.getInstance().getUserId(), "4", json, 4,
                new ResponseCallback(this), null);
    }

    @Override
    public void onDisagree(final String studentId, final String json) {
        initHandler();
        showProgressDialog(getString(R.string.submitting_data), true);
        getMessageService().sendTypedMessage(
                groupNumber, studentId, UserInfo.getInstance().getUserId(), "5", json, 4,
                new ResponseCallback(this), null);
    }

    @Override
    public void onNextStep(final String studentId, final String json) {
        // Saves both values for the 4097 result, and the member picker leaves out the current
        // user.
        this.pendingUserId = studentId;
        this.pendingUserName = json;
        ArrayList<String> excluded = new ArrayList<String>();
        excluded.add(UserInfo.getInstance().getUserId());
        startActivityForResult(GroupMembers.createMultiSelectIntent(getActivity(), groupId, groupNumber, groupName, false,
                null, excluded), 4097);
    }

    @Override
    public void onOptionSelected(String option, QuestionnaireResult.Questionnaire questionnaireQuestion) {
        // A blank option or a null question is ignored, with no progress dialog and no request.
        if (StringUtils.isBlank(option) ||
                questionnaireQuestion == null) {
            return;
        }
        initHandler();
        showProgressDialog(getString(R.string.submitting_data), true);
        getMessageService().sendJoinMessage(groupNumber, option,
                UserInfo.getInstance().getUserId(), questionnaireQuestion, 4,
                new ResponseCallback(this), null, "1007");
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // A url is recorded when the load failed with an I/O error caused by
        // FileNotFoundException, or with a decoding error, and only if it is not already in the
        // list. Other failure types are not recorded, so those images may load on a later bind.
        if (isAdded() && failReason != null && failedImageUrls != null) {
            FailReason.FailType type = failReason.getType();
            if ((type == FailReason.FailType.IO_ERROR && failReason.getCause() instanceof FileNotFoundException
                    || type == FailReason.FailType.DECODING_ERROR) && !failedImageUrls.contains(imageUri)) {
                failedImageUrls.add(imageUri);
            }
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

    @Override
    public void onDismiss(DialogInterface d) {
    }

}
