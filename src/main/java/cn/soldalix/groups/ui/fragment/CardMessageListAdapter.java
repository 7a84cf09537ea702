/*
 * Binds a list of MessageDetail items to ListView rows, either a small notification row (view type
 * 1) or a full message card built on CardItemHolder. getItemView inflates or reuses a row and may
 * wrap it in a bottom-padded FrameLayout. It then runs the holder's bind steps in a fixed order,
 * passing the adapter itself as the provider of attachment, reply, praise and text-splitting data,
 * along with whichever listeners the owner set. The setters take effect only for rows bound after
 * they are called. Image load failures reported to this adapter are collected into the caller's
 * failedUrls list until reset is called.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.ui.adapter.BaseListAdapter;
import cn.soldalix.groups.ui.view.ApprovalView;
import cn.soldalix.groups.ui.view.AttachmentsView;
import cn.soldalix.groups.ui.view.CardItemHolder;
import cn.soldalix.groups.ui.view.EmojiHelper;
import cn.soldalix.groups.ui.view.ExpandTextLayout;
import cn.soldalix.groups.ui.view.ImagesView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.MeetingNoteView;
import cn.soldalix.groups.ui.view.PlanLogView;
import cn.soldalix.groups.ui.view.PraiseShowView;
import cn.soldalix.groups.ui.view.QuestionView;
import cn.soldalix.groups.ui.view.ReplyListView;
import cn.soldalix.groups.ui.view.TopicUtils;
import cn.soldalix.groups.ui.view.VideoView;
import cn.soldalix.groups.util.AttachmentLoader;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.R;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class CardMessageListAdapter extends BaseListAdapter implements
        ImageLoadingListener,
        CardItemHolder.TextSplitter,
        AttachmentsView.AttachmentInfoProvider,
        ReplyListView.TextProvider,
        PraiseShowView.PraiseItemProvider {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Rows are read straight from this list by reference; a null list makes getCount report zero.
     */
    private ArrayList<MessageDetail> items;
    private int cardStyle;

    /**
     * Bottom padding in pixels, taken from the constructor's height argument, added below each row
     * while autoPadding is on.
     */
    private int itemPadding;

    private final View.OnClickListener itemClickListener;

    private ImagesView.ImagesViewListener imagesListener;

    private String mode;

    private boolean hideAvatar;

    private ArrayList<String> imageUrls;
    private ArrayList<String> selectedIds;
    private ArrayList<View> replyViews;
    private ArrayList<View> attachmentViews;
    private ArrayList<View> footerViews;

    /**
     * Shared with the caller by reference: onLoadingFailed appends to it and bindImages receives
     * the same object, so both sides see the same entries.
     */
    private ArrayList<String> failedUrls;

    private String groupId;

    private ReplyListView.ItemClickListener replyClickListener;

    private ReplyListView.ItemLongClickListener replyLikeListener;

    private PraiseShowView.PraiseSpan.OnPraiseClickListener praiseListener;

    private QuestionView.OnOptionSelectedListener questionListener;

    private ApprovalView.ApprovalActionListener approvalListener;

    private MeetingNoteView.OnMeetingNoteListener meetingListener;

    private TopicUtils.TopicSpan.TopicClickListener noteListener;

    private VideoView.OnVideoClickListener videoListener;

    private MentionUtils.AtMentionSpan.OnAtClickListener playListener;

    private PlanLogView.OnPlanActionListener planLogListener;


    private int replyMarginTop;

    private ReplyListView.ExpandListener replyListener;

    private ExpandTextLayout.ExpandTextLayoutListener expandListener;

    /**
     * Null until setFailedUrls receives a non-null list, and cleared again by reset; passed as it
     * stands to bindImages for every message row.
     */
    private AttachmentLoader fetchTask;

    /**
     * Set by reset and cleared by no method here, so once reset has run every later
     * onLoadingFailed call returns at once.
     */
    private boolean cancelled;

    private boolean dirty = false;

    private CardItemHolder.CategoryNameSpan.CategoryNameListener voteListener;

    /**
     * When false (after disableClickable), the more button is hidden on every message row whatever
     * its type.
     */
    private boolean clickable = true;
    private boolean showDivider;
    private boolean sealed;

    private View.OnClickListener headerClickListener;

    private AttachmentsView.AttachmentClickListener attachmentsListener;

    private HashMap<String, DataHelper.GroupApp> itemConfigs;
    /**
     * Per-type cache of the {logo, npIc} pairs built by splitText; emptied whenever setItemConfigs
     * replaces the configs.
     */
    private HashMap<String, String[]> urlCache;
    private boolean showAll;

    /**
     * Cleared by disableAvatar; while false, isExpandable returns false for every type, so like
     * and reply buttons are hidden on all rows.
     */
    private boolean avatarVisible = true;

    /**
     * 是否自动加padding
     */
    private boolean autoPadding;
    private CardItemHolder.GroupNameSpan.GroupNameListener audioListener;

    /**
     * When true, the more button stays visible even on type "1019" rows sent by someone other than
     * groupId.
     */
    private boolean highlightEnabled;

    /**
     * Holder for the notification row layout; on each bind only its icon is set again.
     */
    final class NotifyItemHolder {
        public View rootView;
        public ImageView iconView;
        public TextView textView;

        public NotifyItemHolder(View view) {
            rootView = view;
            iconView = (ImageView) view.findViewById(R.id.notify_icon);
            textView = (TextView) view.findViewById(R.id.notify_text);
        }
    }
    
    /**
     * Concrete holder for message rows; it adds nothing to CardItemHolder, whose bind methods do
     * all the work.
     */
    final class MessageItemHolder extends CardItemHolder {

        public MessageItemHolder(View view) {
            super(view);
        }

    }

    /**
     * The height argument becomes the bottom padding of each row, not a row height; the list
     * arguments are stored by reference and handed on to the holder's bind calls.
     */
    public CardMessageListAdapter(Context context,
            View.OnClickListener itemClickListener,
            ImagesView.ImagesViewListener imagesListener,
            ArrayList<String> imageUrls,
            ArrayList<View> replyViews,
            ArrayList<View> attachmentViews,
            ArrayList<View> footerViews,
            String groupId,
            int height) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        
        this.itemClickListener = itemClickListener;
        this.imagesListener = imagesListener;
        this.imageUrls = imageUrls;
        this.replyViews = replyViews;
        this.attachmentViews = attachmentViews;
        this.footerViews = footerViews;
        Resources resources = context.getResources();
        this.replyMarginTop = resources.getDimensionPixelOffset(R.dimen.card_message_list_item_replies_view_margin_top);
        this.groupId = groupId;
        // Rows are wrapped in a padded FrameLayout by default; see wrapItemView.
        autoPadding = true;
        this.itemPadding = height;
        // Kept as cardStyle and passed unchanged to bindText, bindPlan, bindTeacherDesign and
        // bindMeeting.
        this.cardStyle = EmojiHelper.FaceProvider.getFaceSize(context);
    }

    /**
     * Reads the attachment's size string as a long; blank or unparseable text yields 0. For
     * example "2048" gives 2048, while "12 KB" throws inside the try and gives 0.
     */
    private static long parseLongOrZero(DataHelper.Attachment o) {
        long result = 0L;
        String size = o.getSize();
        if (!StringUtils.isBlank(size)) {
            try {
                result = Long.parseLong(size);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * 在view外层包一层FrameLayout，并在底部添加padding
     *
     * @param context 上下文
     * @param view    显示
     * @param height  padding的竖直方向的高度
     * @return 经过添加padding之后的view
     */
    public static View wrapWithPadding(Context context, View view, int height) {
        FrameLayout container = new FrameLayout(context);
        container.setPadding(0, 0, 0, height);
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The outer FrameLayout needs AbsListView.LayoutParams because it, not the inflated view,
        // becomes the list row; with height 16 each row ends in a 16 px gap.
        container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    private View wrapItemView(View view) {
        // Lets the inner layout mirror the pressed and selected state the list applies to the
        // outer wrapper, so row selectors still show after wrapping.
        view.setDuplicateParentStateEnabled(true);
        return wrapWithPadding(context, view, itemPadding);
    }
    
    /**
     * 根据位置获取项目
     *
     * @param position 位置
     * @return 项目
     */
    private MessageDetail getItemAt(int position) {
        // No bounds or null check on items; callers must pass a position below getCount.
        return items.get(position);
    }

    /**
     * Like and reply are offered only while avatars are enabled and the type is not "1017",
     * "1018", "1034" or "1031"; for example type "1006" with avatarVisible true returns true.
     */
    protected boolean isExpandable(String type) {
        return avatarVisible && !"1017".equals(type) && !"1018".equals(type) && !"1034".equals(type) && !"1031".equals(type);
    }
    
    /**
     * Returns the configured GroupApp name for the type, or null when no configs are set, the type
     * has no entry, or its entry is null.
     */
    private String getConfigText(String type) {
        String text = null;
        if (itemConfigs != null && itemConfigs.containsKey(type)) {
            DataHelper.GroupApp groupApp = itemConfigs.get(type);
            if (groupApp != null) {
                text = groupApp.getName();
            }
        }
        return text;
    }

    /**
     * isCardType, isSpecialType and isWidgetType each match only "1017" here; being protected and
     * non-final, a subclass can change which types get the detail view, the special text flag and
     * the widget image flag.
     */
    protected boolean isCardType(String type) {
        return "1017".equals(type);
    }

    protected boolean isSpecialType(String type) {
        return "1017".equals(type);
    }

    protected boolean isWidgetType(String type) {
        return "1017".equals(type);
    }

    /**
     * Chooses the last argument to bindText: "1017" with at least one image gives 2, "1017" with
     * null or empty images gives 7, and every other type gives 7.
     */
    protected int resolveViewType(String type, MessageDetail item) {
        if ("1017".equals(type)) {
            ArrayList<DataHelper.Attachment> images = item.getImages();
            if (images != null && !images.isEmpty()) {
                return 2;
            }
            return 7;
        } else {
            return 7;
        }
    }

    /**
     * 获取该view是否可以被选中响应用户点击
     *
     * @param position 位置
     */
    @Override
    public boolean isEnabled(int position) {
        MessageDetail item = getItemAt(position);
        return item != null && "1017".equals(item.getType());
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids carry no meaning here, which matches hasStableIds returning false.
        return 0;
    }
    
    /**
     * 获取列表项布局资源标识
     * 
     * @return 列表项布局资源标识
     */
    protected int getLayoutRes() {
        return R.layout.card_message_list_item;
    }

    @Override
    public int getViewTypeCount() {
        // Two recycled layouts, notification rows (type 1) and message rows; getItemViewType must
        // return only 0 or 1 for the ListView to recycle rows correctly.
        return 2;
    }

    @Override
    public final View getItemView(int position, View view, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            NotifyItemHolder holder = null;
            View convertView = view;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.notify_msg_item, parent, false);
                // Wrapping happens before the holder is made, so the holder and its tag sit on the
                // outer view that the list actually recycles.
                if (autoPadding) {
                    convertView = wrapItemView(convertView);
                }

                holder = new NotifyItemHolder(convertView);
                convertView.setTag(holder);
                holder.iconView.setOnClickListener(itemClickListener);
                holder.textView.setOnClickListener(itemClickListener);
            } else {
                holder = (NotifyItemHolder) convertView.getTag();
            }

            holder.iconView.setImageResource(R.drawable.ic_notify_msg);
            return convertView;
        }

        MessageItemHolder holder = null;
        MessageDetail item = getItemAt(position);

        String type = item.getType();
        View convertView = view;
        if (convertView == null) {
            convertView = inflater.inflate(getLayoutRes(), parent, false);
            if (autoPadding) {
                convertView = wrapItemView(convertView);
            }

            holder = new MessageItemHolder(convertView);
            if (holder.avatarView != null) {
                holder.avatarView.setOnClickListener(itemClickListener);
            }
            // tag_convert_view points at the outer, possibly wrapped, row; it is set once because
            // that view never changes for a given holder.
            holder.replyButton.setTag(R.id.tag_convert_view, convertView);
            holder.moreButton.setOnClickListener(itemClickListener);
            holder.moreButton.setTag(R.id.tag_convert_view, convertView);
            holder.resendView.setOnClickListener(itemClickListener);
            convertView.setTag(holder);

        } else {
            holder = (MessageItemHolder) convertView.getTag();
        }

        // Visibility and listeners are set in both branches because a recycled row may come from a
        // row of the other kind.
        if (isExpandable(type)) {
            holder.likeButton.setOnClickListener(itemClickListener);
            holder.likeButton.setVisibility(View.VISIBLE);
            holder.replyButton.setOnClickListener(itemClickListener);
            holder.replyButton.setVisibility(View.VISIBLE);
            holder.optionsView.setVisibility(View.VISIBLE);
        } else {
            holder.likeButton.setVisibility(View.GONE);
            holder.likeButton.setOnClickListener(null);

            holder.replyButton.setVisibility(View.GONE);
            holder.replyButton.setOnClickListener(null);
        }

        // More is shown when clicks are enabled and the row is not type "1019", or was sent by
        // groupId, or highlighting is on; for example a "1019" row from another user with
        // highlighting off hides it.
        if (clickable && (!"1019".equals(item.getType()) || StringUtils.equals(groupId, item.getFromUserId()) || highlightEnabled)) {
            holder.moreButton.setVisibility(View.VISIBLE);
        } else {
            holder.moreButton.setVisibility(View.GONE);
        }

        // Tags are refreshed on every bind, not only at inflate, so a recycled row never carries
        // the message it showed before.
        convertView.setTag(R.id.tag_obj, item);

        String mode = this.mode;
        ImageView avatarView = holder.avatarView;
        if (avatarView != null) {
            String itemType = item.getType();
            // Avatar choice: hidden in mode "5" or for "1017"; a non-blank type other than "1019"
            // shows the first entry from splitText, the GroupApp logo, or passes null when no
            // config exists; anything else shows the sender's own avatar.
            if ("5".equals(mode) || "1017".equals(itemType)) {
                avatarView.setVisibility(View.GONE);
            } else {
                if (!StringUtils.isBlank(itemType) && !"1019".equals(itemType)) {
                    String[] array = splitText(itemType);
                    String url = null;
                    if (array != null && array.length == 2) {
                        url = array[0];
                    }
                    ImageDisplay.displayImageDefault(avatarView, url);
                } else {
                    // 显示发送人个人头像
                    ImageDisplay.showAvatar(avatarView, item.getFromUserAvatar());
                }
                avatarView.setTag(item);
                avatarView.setVisibility(View.VISIBLE);
            }
        }

        holder.bindName(context, item, mode, itemClickListener);
        holder.nameView.setTag(item);

        holder.bindColumnName(item, mode, audioListener, voteListener);

        holder.timeView.setText(TimeFormatUtil.formatSmartDateTime(context, item.getCreateTime()));

        holder.resendView.setTag(item);
        holder.moreButton.setTag(item);
        holder.likeButton.setTag(item);
        holder.replyButton.setTag(item);
        holder.replyButton.setTag(R.id.tag_position, position);

        holder.bindFailedState(item);
        holder.bindLikeState(item, groupId);

        holder.bindTitleText(item);
        holder.bindMeetingTime(item);

        holder.bindCategory(item, mode, itemClickListener);

        // Type "1034" hides any existing text layout instead of calling bindText, and shows its
        // content through the plan log view bound further down.
        if ("1034".equals(type)) {
            ExpandTextLayout textView = holder.getTextLayout(false, null, null, null, false, 7);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        } else {
            getConfigText(item.getType());
            holder.bindText(item, context, cardStyle, noteListener, playListener, expandListener, imageUrls, isSpecialType(type), headerClickListener, resolveViewType(type, item));
        }
        holder.bindCompactInfo(item);

        holder.bindLink(item, itemClickListener);
        holder.bindApproval(item, groupId, approvalListener);

        holder.bindEncourage(item);
        holder.bindQuestion(item, questionListener);
        holder.bindLocation(item.getPosition(), itemClickListener);

        holder.bindImages(item, imagesListener, fetchTask, failedUrls, isWidgetType(type), selectedIds);
        holder.bindAttachments(item, this, attachmentViews, attachmentsListener, dirty, videoListener);

        holder.bindJoinCount(item, context, itemClickListener);

        holder.bindPraise(item, this, praiseListener);

        // For "1034" and "1031" the replies on the MessageDetail itself are set to null before
        // binding, so the item in the list loses its replies, not just this row.
        if ("1034".equals(type) || "1031".equals(type)) {
            item.setReplies((ArrayList) null);
        }
        holder.bindReplies(item, this, replyViews, replyClickListener, replyListener, replyLikeListener, replyMarginTop, playListener);

        holder.bindBusinessName(item, showAll && !StringUtils.isBlank(item.getType()), getConfigText(item.getType()), itemClickListener);
        holder.bindActionKey(context, item, itemClickListener, groupId);
        // Vote content is bound only for types "1006", "1020", "1002", "1032" and "1040".
        if ("1006".equals(type) || "1020".equals(type) || "1002".equals(type) || "1032".equals(type) || "1040".equals(type)) {
            holder.bindVote(item, context, itemClickListener);
        }

        // The plan log view is requested with true only for "1034" and bound there; other types
        // request it with false and hide it only when one comes back, hence the null check on that
        // branch.
        if (item != null && "1034".equals(item.getType())) {
            PlanLogView logView = holder.getPlanLogView(true, noteListener, playListener, planLogListener);
            logView.bindPlan(item, cardStyle, groupId);
        } else {
            PlanLogView logView = holder.getPlanLogView(false, noteListener, playListener, planLogListener);
            if (logView != null) {
                logView.setVisibility(View.GONE);
            }
        }
        holder.bindTeacherDesign(item, noteListener, playListener, planLogListener, cardStyle, true);

        // Same pattern as the plan log: "1040" requests and binds the meeting view, other types
        // hide it only if one is returned.
        if (item != null && "1040".equals(item.getType())) {
            MeetingNoteView logView = holder.getMeetingNoteView(true, noteListener, playListener, meetingListener);
            if (logView != null) {
                logView.bindMeeting(item, groupId, cardStyle);
            }
        } else {
            MeetingNoteView logView = holder.getMeetingNoteView(false, noteListener, playListener, meetingListener);
            if (logView != null) {
                logView.setVisibility(View.GONE);
            }
        }

        // Rating is switched on only for types "1031", "1029", "1030" and "1012".
        holder.bindRating(item, "1031".equals(type) || "1029".equals(type)
                || "1030".equals(type) || "1012".equals(type), context, itemClickListener);
        holder.bindActionItems(item, footerViews, itemClickListener);

        holder.bindSource(context, item);

        // The message detail view is shown only for card types, which by default means "1017".
        boolean card = isCardType(type);
        if (card) {
            View v = holder.getMessageDetailView(true);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        } else {
            View v = holder.getMessageDetailView(false);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public final String getRepliedName(Object o) {
        // Returns the target's name only for a reply aimed at someone else: a blank or "0" target,
        // or a target equal to the sender, gives null. For example from "12" to "34" gives the
        // target name, from "12" to "12" gives null.
        MessageDetail.Reply reply = (MessageDetail.Reply) o;
        String toUserId = reply.getToUserId();
        return !StringUtils.isBlank(toUserId) && !"0".equals(toUserId) && !toUserId.equals(reply.getFromUserId())
                ? reply.getToUserName() : null;
    }

    /**
     * These reply provider methods cast without checks, so any object other than
     * MessageDetail.Reply throws ClassCastException.
     */
    @Override
    public final String getSenderName(Object o) {
        return ((MessageDetail.Reply) o).getFromUserName();
    }

    @Override
    public final String getContent(Object o) {
        return ((MessageDetail.Reply) o).getContent();
    }

    /**
     * Praise provider methods expect MessageDetail.Praise objects and cast without checks.
     */
    @Override
    public final String getTargetId(Object o) {
        return ((MessageDetail.Praise) o).getPersonId();
    }

    @Override
    public final String getName(Object o) {
        return ((MessageDetail.Praise) o).getPersonName();
    }

    /**
     * Attachment provider methods expect DataHelper.Attachment objects and cast without checks.
     */
    @Override
    public final String getTitle(Object o) {
        return ((DataHelper.Attachment) o).getName();
    }

    /**
     * Delegates to parseLongOrZero, so a missing or malformed size reports 0.
     */
    @Override
    public final long getSize(Object o) {
        return parseLongOrZero((DataHelper.Attachment) o);
    }

    @Override
    public final String getType(Object o) {
        return ((DataHelper.Attachment) o).getType();
    }

    /**
     * The extension comes from the attachment's RUri, not from its display name.
     */
    @Override
    public final String getExtension(Object o) {
        return Utility.getFileExtension(((DataHelper.Attachment) o).getRUri());
    }

    public final void setAttachmentsListener(AttachmentsView.AttachmentClickListener listener) {
        attachmentsListener = listener;
    }

    public final void setExpandListener(ExpandTextLayout.ExpandTextLayoutListener listener) {
        expandListener = listener;
    }

    public final void setMeetingListener(MeetingNoteView.OnMeetingNoteListener meetingListener) {
        this.meetingListener = meetingListener;
    }

    public final void setPlanLogListener(PlanLogView.OnPlanActionListener planLogListener) {
        this.planLogListener = planLogListener;
    }

    public final void setQuestionListener(QuestionView.OnOptionSelectedListener listener) {
        questionListener = listener;
    }

    public final void setReplyClickListener(ReplyListView.ItemClickListener listener) {
        replyClickListener = listener;
    }

    public final void setReplyListener(ReplyListView.ExpandListener listener) {
        replyListener = listener;
    }

    public final void setVideoListener(VideoView.OnVideoClickListener listener) {
        videoListener = listener;
    }

    public final void setNoteListener(TopicUtils.TopicSpan.TopicClickListener listener) {
        noteListener = listener;
    }

    public final void setPlayListener(MentionUtils.AtMentionSpan.OnAtClickListener listener) {
        playListener = listener;
    }

    public final void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Stores the reference only; the adapter neither copies nor observes the list.
     */
    public final void setItems(ArrayList<MessageDetail> items) {
        this.items = items;
    }

    public final void setVoteListener(
            CardItemHolder.CategoryNameSpan.CategoryNameListener listener) {
        voteListener = listener;
    }

    public final void setAudioListener(CardItemHolder.GroupNameSpan.GroupNameListener listener) {
        audioListener = listener;
    }

    public final void setSelectedIds(ArrayList<String> imageUrls) {
        selectedIds = imageUrls;
    }

    /**
     * The loader is created once, the first time a non-null list arrives, with this adapter passed
     * to it; later calls replace the list but keep the same loader until reset.
     */
    public final void setFailedUrls(ArrayList<String> failedUrls) {
        this.failedUrls = failedUrls;
        if (failedUrls != null && fetchTask == null) {
            fetchTask = new AttachmentLoader(this);
        }
    }

    /**
     * 不显示更多按钮
     */
    public final void disableClickable() {
        clickable = false;
    }

    public final void disableAvatar() {
        avatarVisible = false;
    }

    public final void setHideAvatar(boolean hide) {
        hideAvatar = hide;
    }

    public final void setShowAll() {
        showAll = true;
    }

    public final void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }

    public final void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
    }

    public final void clearDirty() {
        dirty = false;
    }

    /**
     * Stops failure tracking for good and drops the loader; a later setFailedUrls with a non-null
     * list builds a new loader, but cancelled stays true.
     */
    public final void reset() {
        cancelled = true;
        fetchTask = null;
    }

    public final void markSealed() {
        sealed = true;
    }

    /**
     * Clearing the cache keeps splitText from returning pairs built from the previous configs.
     */
    public final void setItemConfigs(HashMap<String, DataHelper.GroupApp> itemConfigs) {
        this.itemConfigs = itemConfigs;
        if (urlCache != null) {
            urlCache.clear();
        }
    }

    public final void setHeaderClickListener(View.OnClickListener headerClickListener) {
        this.headerClickListener = headerClickListener;
    }

    public final void setApprovalListener(ApprovalView.ApprovalActionListener approvalListener) {
        this.approvalListener = approvalListener;
    }

    public final void setPraiseListener(PraiseShowView.PraiseSpan.OnPraiseClickListener praiseListener) {
        this.praiseListener = praiseListener;
    }

    public final void setReplyLikeListener(ReplyListView.ItemLongClickListener listener) {
        replyLikeListener = listener;
    }

    @Override
    public final String[] splitText(String item) {
        String[] urls = null;
        if (urlCache != null && urlCache.containsKey(item)) {
            return urlCache.get(item);
        }

        if (urlCache == null) {
            urlCache = new HashMap<String, String[]>();
        }

        if (itemConfigs != null && itemConfigs.containsKey(item)) {
            DataHelper.GroupApp groupApp = itemConfigs.get(item);
            if (groupApp != null) {
                urls = new String[]{groupApp.getLogo(), groupApp.getNpIc()};
                urlCache.put(item, urls);
            }
        }
        
        return urls;
    }

    @Override
    public final void onLoadingStarted(String url, View view) {
    }


    @Override
    public final void onLoadingFailed(String url, View view, FailReason failReason) {
        // After reset, failures are ignored.
        if (cancelled) {
            return;
        }
        // Only IO errors caused by FileNotFoundException are recorded, each URL at most once;
        // other failures, a null reason or a null list leave the list unchanged.
        if (failReason != null
                && failedUrls != null
                && failReason.getType() == FailReason.FailType.IO_ERROR
                && failReason.getCause() instanceof FileNotFoundException
                && !failedUrls.contains(url)) {
            failedUrls.add(url);
        }
    }

    @Override
    public final void onLoadingCancelled(String url, View view) {
    }

    @Override
    public final void onLoadingComplete(String url, View view, Bitmap bitmap) {
    }

}
