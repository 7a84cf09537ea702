/*
 * Holds the views of one message card in a list row and fills them from a MessageDetail. The
 * constructor looks up fixed views and ViewStubs once. Each optional section is inflated by a
 * private getter the first time a bind method asks for it with create set to true, and later calls
 * reuse the cached view. Most bind methods either show and fill their section or hide an already
 * inflated one, so a recycled row does not keep sections from an earlier message. Several binds
 * cache derived values back onto the MessageDetail so later rebinds skip parsing and formatting.
 * bindVote, bindRating and bindJoinCount share optionsView and voteTitleView, and bindReplies
 * reads praiseView's visibility, so call order decides what ends up visible.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.model.BehaviorEntry;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.CategoryResponse;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResult;
import cn.soldalix.groups.ui.view.MentionUtils.AtMentionSpan.OnAtClickListener;
import cn.soldalix.groups.ui.view.TopicUtils.TopicSpan.TopicClickListener;
import cn.soldalix.groups.util.GsonProvider;
import cn.soldalix.groups.util.ImageDisplay;
import cn.soldalix.groups.util.LinkMovementHelper;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息卡片列表 Item Holder
 */
public class CardItemHolder {
    /**
     * Gson type token for List<BehaviorEntry>. It is built on first use in bindActionItems and
     * reused for every later message bound through this holder.
     */
    private Type actionItemsType;
    /**
     * The row's convert view. It is stored as a tag on the text layout, the reply list and the
     * business name view, so code holding one of those views can reach the row.
     */
    public View rootView;
    public View cardItemView;
    public ImageView avatarView;
    public TextView nameView;
    public TextView timeView;
    public TextView failedView;
    public TextView resendView;
    /**
     * The ViewStub fields are never cleared after inflation. Each getter therefore checks its
     * cached view before calling inflate, because a ViewStub leaves the hierarchy after its first
     * inflate and cannot be inflated again.
     */
    public ViewStub textStub;
    public ViewStub singleImageStub;
    public ViewStub imagesStub;
    /**
     * Footer row that holds the rating, the vote text and the buttons. bindVote, bindRating and
     * bindJoinCount each change its visibility, so whichever of them runs last decides the result.
     */
    public View optionsView;
    public TextView voteTitleView;
    public RatingBar ratingBar;
    public TextView ratingCountView;
    public ImageView voteIconView;

    public ImageButton likeButton;
    public ImageButton replyButton;
    public ImageButton moreButton;

    public ViewStub praiseStub;
    public ViewStub repliesStub;
    public ViewStub titleStub;
    public ViewStub encourageStub;
    public ViewStub approvalStub;
    public ViewStub questionStub;
    public ViewStub messageDetailStub;
    public ViewStub linkStub;
    public ViewStub attachmentsStub;
    public ViewStub columnStub;
    public TextView businessNameView;
    public ViewStub actionStub;
    public ViewStub actionsStub;
    public ViewStub categoryStub;
    public ViewStub videoStub;

    public TextView sourceView;

    public PraiseShowView praiseView;
    public ReplyListView replyListView;
    /**
     * The private sections are reachable only through their lazy getters, which the bind methods
     * call.
     */
    private TeacherDesignView teacherDesignView;
    private PlanLogView planLogView;
    public ExpandTextLayout textLayout;
    public ImagesView imagesView;
    public SingleImageView singleImageView;
    public TextView titleView;
    private View positionView;
    public View linkItemView;
    public TextView linkTitleView;
    public AttachmentsView attachmentsView;
    public TextView columnNameView;
    public View actionItemView;
    public TextView categoryNameView;
    public CardActionItemsView actionItemsView;
    private CompactInfoView compactInfoView;
    private ViewStub positionStub;
    private ViewStub planViewStub;
    private ViewStub teacherDesignStub;
    private ViewStub compactViewStub;
    private ViewStub meetingTimeStub;
    private MeetingTimeView meetingTimeView;
    private ViewStub meetingNoteStub;
    private MeetingNoteView meetingNoteView;
    public VideoView videoView;
    public TextView actionKeyView;

    /**
     * Inflated together with encourageIcon, encourageName and encourageBadge in getEncourageView.
     * All three children stay null until the encourage stub is inflated.
     */
    public View encourageView;
    public ImageView encourageIcon;
    public TextView encourageName;
    public ImageView encourageBadge;
    public ApprovalView approvalView;
    // 1007
    public QuestionView questionView;
    /**
     * Inflated together with likeCountView and lookCountView, and only through the public
     * getMessageDetailView. Nothing else in the holder binds these views.
     */
    public View messageDetailView;
    public TextView lookCountView;
    public TextView likeCountView;

    /**
     * Looks up every fixed view and stub once per row. findViewById returns null for ids that are
     * absent from the row layout. For that reason the getters check their stubs for null, and
     * binds such as bindSource, bindBusinessName and bindColumnName check their views for null.
     */
    public CardItemHolder(View view) {
        rootView = view;
        cardItemView = view.findViewById(R.id.card_item);
        avatarView = (ImageView) view.findViewById(R.id.avatar);
        nameView = (TextView) view.findViewById(R.id.name);
        timeView = (TextView) view.findViewById(R.id.time);
        failedView = (TextView) view.findViewById(R.id.failed);
        resendView = (TextView) view.findViewById(R.id.resend);
        textStub = (ViewStub) view.findViewById(R.id.text_stub);
        singleImageStub = (ViewStub) view.findViewById(R.id.single_image_stub);
        imagesStub = (ViewStub) view.findViewById(R.id.images_stub);
        optionsView = view.findViewById(R.id.options_view);
        ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        ratingCountView = (TextView) view.findViewById(R.id.rating_count);
        voteIconView = (ImageView) view.findViewById(R.id.vote_icon);
        voteTitleView = (TextView) view.findViewById(R.id.vote_title);

        likeButton = (ImageButton) view.findViewById(R.id.like);
        replyButton = (ImageButton) view.findViewById(R.id.reply);
        moreButton = (ImageButton) view.findViewById(R.id.more);

        praiseStub = (ViewStub) view.findViewById(R.id.praise_stub);
        repliesStub = (ViewStub) view.findViewById(R.id.replies_stub);
        titleStub = (ViewStub) view.findViewById(R.id.title_stub);
        encourageStub = (ViewStub) view.findViewById(R.id.encourage_stub);
        approvalStub = (ViewStub) view.findViewById(R.id.approval_stub);
        questionStub = (ViewStub) view.findViewById(R.id.question_stub);
        messageDetailStub = (ViewStub) view.findViewById(R.id.view_message_detail_stub);
        linkStub = (ViewStub) view.findViewById(R.id.link_stub);
        attachmentsStub = (ViewStub) view.findViewById(R.id.attachments_stub);
        columnStub = (ViewStub) view.findViewById(R.id.column_stub);
        businessNameView = (TextView) view.findViewById(R.id.business_name);
        actionStub = (ViewStub) view.findViewById(R.id.action_stub);
        actionsStub = (ViewStub) view.findViewById(R.id.actions_stub);
        categoryStub = (ViewStub) view.findViewById(R.id.category_stub);
        videoStub = (ViewStub) view.findViewById(R.id.video_stub);

        sourceView = (TextView) view.findViewById(R.id.source);

        // The business name view carries the whole row under tag_convert_view, so its click
        // listener can get from the clicked view to the row.
        if (businessNameView != null) {
            businessNameView.setTag(R.id.tag_convert_view, view);
        }

        columnNameView = (TextView) view.findViewById(R.id.column_name);
        positionStub = (ViewStub) view.findViewById(R.id.position_stub);
        planViewStub = (ViewStub) view.findViewById(R.id.plan_view_stub);
        teacherDesignStub = (ViewStub) view.findViewById(R.id.teacher_design_view_stub);
        compactViewStub = (ViewStub) view.findViewById(R.id.compact_view_stub);
        meetingTimeStub = (ViewStub) view.findViewById(R.id.meeting_time_stub);
        meetingNoteStub = (ViewStub) view.findViewById(R.id.meeting_note_stub);
    }

    /**
     * Template for the lazy getters below. With create true, the stub is inflated once and the
     * click listener is attached at that moment. A listener passed on a later call is therefore
     * ignored. With create false, the getter only returns the cached view, which may be null, so
     * hide paths never inflate a stub.
     */
    private View getLinkView(boolean create, View.OnClickListener clickListener) {
        if (create) {
            if (linkItemView == null && linkStub != null) {
                View view = linkStub.inflate();
                linkItemView = view.findViewById(R.id.card_link_item);
                linkItemView.setOnClickListener(clickListener);
                linkTitleView = (TextView) view.findViewById(R.id.title);
            }
        }
        return linkItemView;
    }

    /**
     * The recycled view pool is handed to the actions view only once, when it is inflated.
     */
    private CardActionItemsView getActionItemsView(boolean create,
                                                   ArrayList<View> recycledViews) {
        if (create) {
            if (actionItemsView == null && actionsStub != null) {
                actionItemsView = (CardActionItemsView) actionsStub.inflate();
                actionItemsView.setRecycledViews(recycledViews);
            }
        }
        return actionItemsView;
    }

    /**
     * Unlike the other getters this one has no create flag. Every call inflates the stub if it has
     * not been inflated yet, including the hide paths in bindQuestion.
     */
    private QuestionView getQuestionView() {
        if (questionView == null && questionStub != null) {
            questionView = (QuestionView) questionStub.inflate();
        }
        return questionView;
    }

    /**
     * Keeps only the category_name child of the inflated layout and attaches the click listener
     * once.
     */
    private TextView getCategoryNameView(boolean create, View.OnClickListener clickListener) {
        if (create) {
            if (categoryNameView == null && categoryStub != null) {
                categoryNameView = (TextView) categoryStub.inflate().findViewById(R.id.category_name);
                categoryNameView.setOnClickListener(clickListener);
            }
        }
        return categoryNameView;
    }

    private MeetingTimeView getMeetingTimeView(boolean create) {
        if (create) {
            if (meetingTimeView == null && meetingTimeStub != null) {
                meetingTimeView = (MeetingTimeView) meetingTimeStub.inflate();
            }
        }
        return meetingTimeView;
    }

    /**
     * The reply list gets rootView as its plain tag when it is inflated. bindReplies also sets
     * rootView under tag_convert_view on every bind.
     */
    private ReplyListView getReplyListView(boolean create, ArrayList<View> recycledViews) {
        if (create) {
            if (replyListView == null && repliesStub != null) {
                replyListView = (ReplyListView) repliesStub.inflate();
                replyListView.setRecycledViews(recycledViews);
                replyListView.setTag(rootView);
            }
        }
        return replyListView;
    }

    /**
     * The three listeners reach the teacher design view only on first inflation. Arguments passed
     * on later calls have no effect.
     */
    private TeacherDesignView getTeacherDesignView(boolean create,
                                                   TopicClickListener topicClickListener,
                                                   OnAtClickListener atClickListener,
                                                   PlanLogView.OnPlanActionListener actionListener) {
        if (create) {
            if (teacherDesignView == null && teacherDesignStub != null) {
                teacherDesignView = (TeacherDesignView) teacherDesignStub.inflate();
                teacherDesignView.setListeners(topicClickListener, atClickListener, actionListener);
            }
        }
        return teacherDesignView;
    }

    /**
     * Caches both the action_item container and its key text view from one inflation.
     * bindActionKey shows, tags and labels these two views.
     */
    private View getActionView(boolean create) {
        if (create) {
            if (actionItemView == null && actionStub != null) {
                View view = actionStub.inflate();
                actionItemView = view.findViewById(R.id.action_item);
                actionKeyView = (TextView) view.findViewById(R.id.key);
            }
        }
        return actionItemView;
    }

    /**
     * The click listener is attached once. bindLocation puts the current position on the view's
     * tag for each message.
     */
    private View getPositionView(boolean create, View.OnClickListener clickListener) {
        if (create) {
            if (positionView == null && positionStub != null) {
                positionView = positionStub.inflate();
                positionView.setOnClickListener(clickListener);
            }
        }
        return positionView;
    }

    private AttachmentsView getAttachmentsView(boolean create,
                                               ArrayList<View> recycledViews) {
        if (create) {
            if (attachmentsView == null && attachmentsStub != null) {
                attachmentsView = (AttachmentsView) attachmentsStub.inflate();
                attachmentsView.setRecycledViews(recycledViews);
            }
        }
        return attachmentsView;
    }

    /**
     * KeyboardUtils.setup runs once, on the freshly inflated title view, and is not repeated on
     * rebinds.
     */
    private TextView getTitleView(boolean create) {
        if (create) {
            if (titleView == null && titleStub != null) {
                titleView = (TextView) titleStub.inflate();
                KeyboardUtils.setup(titleView);
            }
        }
        return titleView;
    }

    private CompactInfoView getCompactInfoView(boolean create) {
        if (create) {
            if (compactInfoView == null && compactViewStub != null) {
                compactInfoView = (CompactInfoView) compactViewStub.inflate();
            }
        }
        return compactInfoView;
    }

    private ImagesView getImagesView(boolean create) {
        if (create) {
            if (imagesView == null && imagesStub != null)
                imagesView = (ImagesView) imagesStub.inflate();
        }
        return imagesView;
    }

    private SingleImageView getSingleImageView(boolean create) {
        if (create) {
            if (singleImageView == null && singleImageStub != null)
                singleImageView = (SingleImageView) singleImageStub.inflate();
        }

        return singleImageView;
    }

    /**
     * One inflation yields the container and its three children. bindEncourage relies on those
     * children being set whenever this returns a non-null view.
     */
    private View getEncourageView(boolean create) {
        if (create) {
            if (encourageView == null && encourageStub != null) {
                encourageView = encourageStub.inflate();
                encourageIcon = (ImageView) encourageView.findViewById(R.id.icon);
                encourageName = (TextView) encourageView.findViewById(R.id.name);
                encourageBadge = (ImageView) encourageView.findViewById(R.id.icon_encourage);
            }
        }

        return encourageView;
    }

    private ApprovalView getApprovalView(boolean create) {
        if (create) {
            if (approvalView == null && approvalStub != null)
                approvalView = (ApprovalView) approvalStub.inflate();
        }

        return approvalView;
    }

    /**
     * The praise view's visibility on the show path is left to bindPraises, since this getter does
     * not set it.
     */
    private PraiseShowView getPraiseView(boolean create) {
        if (create) {
            if (praiseView == null && praiseStub != null)
                praiseView = (PraiseShowView) praiseStub.inflate();
        }
        return praiseView;
    }

    private VideoView getVideoView(boolean create) {
        if (create) {
            if (videoView == null && videoStub != null) {
                videoView = (VideoView) videoStub.inflate();
            }
        }
        return videoView;
    }

    public View getMessageDetailView(boolean create) {
        if (create) {
            if (messageDetailView == null && messageDetailStub != null) {
                messageDetailView = messageDetailStub.inflate();
                likeCountView = (TextView) messageDetailView.findViewById(R.id.like_count);
                lookCountView = (TextView) messageDetailView.findViewById(R.id.look_count);
            }
        }
        return messageDetailView;
    }

    /**
     * The maxLines flag chooses between setCollapsedLines and fixMaxLines, both given
     * defaultCollapsedLines. Both span listeners are stored as tags on the inner text view, and
     * LinkMovementHelper makes its spans respond to touches. All of this setup happens only on
     * first inflation, so later arguments, including the hide paths' 7, are ignored.
     */
    public ExpandTextLayout getTextLayout(boolean create, TopicClickListener topicClickListener, OnAtClickListener atClickListener,
                                          ExpandTextLayout.ExpandTextLayoutListener expandTextLayoutListener,
                                          boolean maxLines, int defaultCollapsedLines) {
        if (create) {
            if (textLayout == null && textStub != null) {
                textLayout = (ExpandTextLayout) textStub.inflate();
                textLayout.setListener(expandTextLayoutListener);
                textLayout.getExpandTextView().setMovementMethod(LinkMovementHelper.getInstance());
                textLayout.getExpandTextView().setTag(R.id.tag_on_topic_click_listener, topicClickListener);
                textLayout.getExpandTextView().setTag(R.id.tag_on_at_click_listener, atClickListener);
                if (!maxLines) {
                    textLayout.setCollapsedLines(defaultCollapsedLines);
                } else {
                    textLayout.fixMaxLines(defaultCollapsedLines);
                }
                textLayout.setTag(rootView);
            }
        }
        return textLayout;
    }

    /**
     * The topic, @ and note listeners are wired once, on inflation.
     */
    public MeetingNoteView getMeetingNoteView(boolean create, TopicClickListener topicClickListener, OnAtClickListener atClickListener,
                                              MeetingNoteView.OnMeetingNoteListener expandTextLayoutListener) {
        if (create) {
            if (meetingNoteView == null && meetingNoteStub != null) {
                meetingNoteView = (MeetingNoteView) meetingNoteStub.inflate();
                meetingNoteView.setListeners(topicClickListener, atClickListener, expandTextLayoutListener);
            }
        }
        return meetingNoteView;
    }

    /**
     * Same lazy pattern as the teacher design getter, but this method is public and backed by the
     * plan view stub.
     */
    public PlanLogView getPlanLogView(boolean create, TopicClickListener topicClickListener, OnAtClickListener atClickListener,
                                   PlanLogView.OnPlanActionListener actionListener) {
        if (create) {
            if (planLogView == null && planViewStub != null) {
                planLogView = (PlanLogView) planViewStub.inflate();
                planLogView.setListeners(topicClickListener, atClickListener, actionListener);
            }
        }
        return planLogView;
    }

    /**
     * Shows the formatted source line only when the source user name is not blank, and hides it
     * otherwise. Rows whose layout has no source view are skipped entirely.
     */
    public void bindSource(Context context, MessageDetail m) {
        if (sourceView != null) {
            String s = m.getSourceMsgFromUserName();
            if (!StringUtils.isBlank(s)) {
                sourceView.setText(context.getString(R.string.card_message_list_source_fmt, s));
                sourceView.setVisibility(View.VISIBLE);
            } else {
                sourceView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides whether the action button applies and what its label says. Types 1020, 1040 and 1032
     * start as supported. For 1020 and 1040 the button is further limited to messages not sent by
     * userId, and for 1040 also to getReaded() equal to 0. Example: a 1040 message from another
     * user with readed 1 is unsupported and gets hidden. A 1020 message from another user stays
     * supported whatever readed is.
     */
    public void bindActionKey(Context context, MessageDetail m,
                              View.OnClickListener clickListener,
                              String userId) {
        String msgType = m.getType();
        boolean support = "1020".equals(msgType) || "1040".equals(msgType)
                || "1032".equals(msgType);
        if ("1020".equals(msgType)
                || "1040".equals(msgType)) {
            String fromUserId = m.getFromUserId();
            support = (m.getReaded() == 0 || "1020".equals(msgType)) && !StringUtils.equalsNullSafe(userId, fromUserId);
        }
        if (support) {
            // Even with create true the view can be null when the row layout has no action stub,
            // hence the check.
            View view = getActionView(true);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                // The message is stored on the view so the shared click listener can read which
                // card was tapped.
                view.setTag(m);
                view.setOnClickListener(clickListener);
                if (actionItemView == null) {
                    if (actionStub != null) {
                        actionKeyView = (TextView) actionStub.inflate().findViewById(R.id.key);
                    }
                }
                if (actionKeyView != null) {
                    if ("1006".equals(msgType)) {
                        actionKeyView.setText(R.string.mark_read_msg);
                    } else if ("1032".equals(msgType)) {
                        // For type 1032 the button ends up hidden in any of these cases: the
                        // questionnaire does not parse, the user has already joined, the
                        // expiration date is blank, unparseable or past, or the approval's person
                        // id equals userId. Only when every check passes is the label set, and the
                        // view keeps the VISIBLE state set above.
                        String q = m.getExtension();
                        if (StringUtils.isBlank(q)) {
                            view.setVisibility(View.GONE);
                        }
                        QuestionnaireResult.Questionnaire qn = QuestionnaireResult.Questionnaire.fromJson(q);
                        if (qn == null) {
                            view.setVisibility(View.GONE);
                        } else {
                            if (qn.getJoinFlag()) {
                                view.setVisibility(View.GONE);
                            } else {
                                String expire = qn.getExpirationDate();
                                if (!StringUtils.isBlank(expire)) {
                                    // Date.before is strict, so an expiry equal to the current
                                    // instant still counts as open.
                                    Date now = new Date();
                                    Date expire_d = TimeFormatUtil.parseGmtTime(expire);
                                    if (expire_d == null || expire_d.before(now)) {
                                        view.setVisibility(View.GONE);
                                    } else {
                                        boolean exist = false;
                                        MessageDetail.Approval approval = m.getApproval();
                                        if (approval != null) {
                                            exist = StringUtils.isEqual(approval.getPersonId(), userId);
                                        }
                                        if (!exist) {
                                            actionKeyView.setText(context.getString(R.string.instant_encourage));
                                        } else {
                                            view.setVisibility(View.GONE);
                                        }
                                    }
                                } else {
                                    view.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else if ("1040".equals(msgType)) {
                        // For 1040 only the first address date is checked. The button shows while
                        // that date's start time parses and lies in the future, and only when the
                        // sender is not userId. This check uses equalsIgnoreCaseNullSafe rather
                        // than the equalsNullSafe used when computing support.
                        List<MessageDetail.AddressDate> addressDates = m.getAddressDates();
                        if (addressDates != null && !addressDates.isEmpty()) {
                            String fromUserId = m.getFromUserId();
                            if (!StringUtils.equalsIgnoreCaseNullSafe(fromUserId, userId)) {
                                MessageDetail.AddressDate addressDate = addressDates.get(0);
                                if (addressDate != null) {
                                    Date now = new Date();
                                    Date d = TimeFormatUtil.parseGmtTime(addressDate.getStartTime());
                                    if (d == null || d.before(now)) {
                                        view.setVisibility(View.GONE);
                                    } else {
                                        actionKeyView.setText(context.getString(R.string.meeting_join_title));
                                        view.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    view.setVisibility(View.GONE);
                                }
                            } else {
                                view.setVisibility(View.GONE);
                            }
                        } else {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        // The remaining supported type, 1020, reads getReaded() as a join state: 0
                        // and 1 choose the two enroll labels. Any other value leaves whatever text
                        // the view held from an earlier bind.
                        int joinState = m.getReaded();
                        if (joinState == 0) {
                            actionKeyView.setText(context.getString(R.string.my_enroll_title));
                        } else if (1 == joinState) {
                            actionKeyView.setText(context.getString(R.string.cancel_enroll_title));
                        }
                    }
                }
            }
        } else {
            // An unsupported type only hides an action view that is already inflated. Passing
            // false never inflates the stub.
            View view = getActionView(false);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows either the message title or the sender name. Category 5 and type 1017 get the title,
     * up to two lines and not clickable. Every other case gets the sender name on a single
     * clickable line.
     */
    public void bindName(Context context, MessageDetail m, String messageCategory,
                         View.OnClickListener clickListener) {
        String msgType = m.getType();
        final String type;
        if ("5".equals(messageCategory) || "1017".equals(msgType)) {
            type = "title";
        } else {
            type = "fromUserName";
        }

        // The chosen style is cached as a tag, so color and size are reset only when a recycled
        // view switches style. Example: a view last bound as fromUserName and now bound for type
        // 1017 gets first_text_color and ts_32. Binding another 1017 card afterwards skips the
        // resource lookups.
        final String oldType = (String) nameView.getTag(R.id.tag_item_view_type);
        if (oldType == null || !oldType.equals(type)) {
            final Resources resources = context.getResources();
            if ("title".equals(type)) {
                nameView.setTextColor(resources.getColor(R.color.first_text_color));
                // getDimensionPixelSize already returns pixels, so the size is applied with
                // COMPLEX_UNIT_PX to avoid scaling it a second time.
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.ts_32));
            } else {
                nameView.setTextColor(resources.getColor(R.color.link_text));
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.ts_30));
            }
            nameView.setTag(R.id.tag_item_view_type, type);
        }

        int maxLines = 1;
        if ("5".equals(messageCategory)
                || "1017".equals(msgType)) {
            maxLines = 2;
            nameView.setText(StringUtils.nullToEmpty(m.getTitle()));
            // The listener set on an earlier sender-name bind stays attached. setClickable(false)
            // is what stops it from firing here.
            nameView.setClickable(false);
        } else {
            maxLines = 1;
            nameView.setText(StringUtils.nullToEmpty(m.getFromUserName()));
            nameView.setClickable(true);

            nameView.setOnClickListener(clickListener);
        }
        if (maxLines > 1) {
            nameView.setSingleLine(false);
            nameView.setMaxLines(maxLines);
        } else {
            nameView.setSingleLine(true);
        }
    }

    /**
     * A null position hides the location row. Otherwise the position becomes the row's tag for the
     * click listener, and its name is shown next to the location icon, with null turned into empty
     * text. The icon and title children are looked up on every bind rather than cached.
     */
    public void bindLocation(MessageDetail.Position position, View.OnClickListener clickListener) {
        if (position != null) {
            View view = getPositionView(true, clickListener);

            if (view != null) {
                view.setTag(position);
                ImageView iconView = (ImageView) view.findViewById(R.id.icon);
                iconView.setImageResource(R.drawable.ico_location);
                TextView titleView = (TextView) view.findViewById(R.id.title);
                String descriptionText = StringUtils.nullToEmpty(position.getName());
                titleView.setText(descriptionText);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            View linkView = getPositionView(false, clickListener);
            if (linkView != null) {
                linkView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Local status -14 replaces the time with the failed label and the resend action. Every other
     * status shows the time. bindApproval also suppresses the approval section for -14.
     */
    public void bindFailedState(MessageDetail m) {
        int state = m.getLocalStatus();
        if (state == -14) {
            failedView.setVisibility(View.VISIBLE);
            resendView.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.GONE);
        } else {
            failedView.setVisibility(View.GONE);
            resendView.setVisibility(View.GONE);
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds and shows the card's body text, except for types 1003, 1004, 1018 and 1013, which
     * bindLink shows instead. The text comes from the synthesized content when it is set.
     * Otherwise it is derived per type, and for 1007, 1032 and 1037 it is written back to the
     * message. The formatted spans are cached too, so formatting and ellipsizing run once per
     * message.
     */
    public void bindText(MessageDetail m, Context mContext, int ellipsizeLength,
                         TopicClickListener topicClickListener,
                         OnAtClickListener atClickListener,
                         ExpandTextLayout.ExpandTextLayoutListener expandTextLayoutListener,
                         ArrayList<String> expandedKeys, boolean bindExpandTextView,
                         View.OnClickListener clickListener, int defaultCollapsedLines) {

        String msgType = m.getType();
        boolean text = !"1003".equals(msgType) && !"1004".equals(msgType)
                && !"1018".equals(msgType)
                && !"1013".equals(msgType);
        if (text) {
            String contentText = m.getSynthetizedContent();
            // Null synthesized content means nothing is cached yet. A cached empty string skips
            // derivation and leads straight to the hidden-layout branch.
            if (contentText == null) {
                String messageType = m.getType();
                // For 1007 the text is the trimmed title of the first question in the extension
                // questionnaire, and the untrimmed title is also saved as the question text. If
                // the extension is blank, unparseable or has no questions, contentText stays null
                // and nothing is cached, so parsing is retried on the next bind.
                if ("1007".equals(messageType)) {
                    String questionnaireJsonString = m.getExtension();
                    contentText = null;
                    if (!StringUtils.isBlank(questionnaireJsonString)) {
                        QuestionnaireResult.Questionnaire questionnaire =
                                QuestionnaireResult.Questionnaire.fromJson(questionnaireJsonString);
                        List<QuestionnaireResult.QuestionItem> items = null;
                        if (questionnaire != null) {
                            items = questionnaire.getQuestions();
                        }
                        if (items != null && !items.isEmpty()) {
                            final QuestionnaireResult.QuestionItem q = items.get(0);
                            if (q != null) {
                                contentText = q.getTitle();
                                m.setQuestionText(q.getTitle());
                                if (contentText != null) {
                                    contentText = contentText.trim();
                                }
                                m.setSynthetizedContent(contentText);
                            } else {
                                contentText = null;
                            }
                        }
                    }
                } else if ("1032".equals(messageType)) {
                    String questionnaireJsonString = m.getExtension();
                    String dateString = "";

                    if (!StringUtils.isBlank(questionnaireJsonString)) {
                        QuestionnaireResult.Questionnaire questionnaire =
                                QuestionnaireResult.Questionnaire.fromJson(questionnaireJsonString);
                        if (questionnaire != null) {
                            String dueDateString = questionnaire.getExpirationDate();
                            Date dueDate = TimeFormatUtil.parseGmtTime(dueDateString);
                            if (dueDate != null) {
                                dateString = TimeFormatUtil.formatDate(dueDate);
                            }
                        }
                    }

                    String personName = m.getContent();
                    if (StringUtils.isBlank(dateString)) {
                        dateString = mContext.getString(R.string.encourage_person_fmt, personName);
                    } else {
                        dateString = mContext.getString(R.string.encourage_person_date_fmt, personName, dateString);
                    }

                    contentText = dateString;
                    if (contentText != null) {
                        contentText = contentText.trim();
                    }
                    m.setSynthetizedContent(contentText);
                } else if ("1037".equals(messageType)) {
                    contentText = m.getContent();
                    if (!StringUtils.isBlank(contentText)) {
                        contentText = mContext.getString(R.string.compact_content_fmt, contentText);
                    }
                    m.setSynthetizedContent(contentText);
                } else {
                    contentText = m.getContent();
                    if (contentText != null) {
                        contentText = contentText.trim();
                    }
                }
            }
            if (contentText != null && contentText.length() > 0) {
                // bindExpandTextView is passed as the maxLines flag and matters only when the
                // layout is first inflated.
                final ExpandTextLayout textLayout = getTextLayout(true, topicClickListener,
                        atClickListener, expandTextLayoutListener,
                        bindExpandTextView, defaultCollapsedLines);
                // Long press offers the raw content, not the formatted or ellipsized text.
                textLayout.setLongPressText(m.getContent());
                textLayout.setOnClickListener(clickListener);
                textLayout.getExpandTextView().setOnClickListener(clickListener);

                textLayout.setExpandedKeys(expandedKeys);

                // Parsed content cached on the message takes priority. Otherwise the text is
                // formatted with TextFormatter, passed through Utility.ellipsizeText with
                // ellipsizeLength, and then stored.
                CharSequence content = m.getParsedContent();
                if (content == null) {
                    content = TextFormatter.format(mContext, contentText);
                    content = Utility.ellipsizeText(mContext, content, ellipsizeLength);

                    if ("1037".equals(m.getType())) {
                        // indexOf returns -1 when there is no full-width colon, so index becomes 0
                        // and no bold span is added. Otherwise the span covers everything up to
                        // and including the colon. Example: with the colon at position 4, index is
                        // 5 and characters 0 to 4 are bold.
                        int index = content.toString().indexOf("：") + 1;
                        SpannableStringBuilder builder = new SpannableStringBuilder(content);
                        if (index > 0) {
                            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        content = builder;
                    }
                    m.setParsedContent(content);
                }
                //noinspection ConstantConditions
                textLayout.bindText(m.getMsgId(), content);
                textLayout.setVisibility(View.VISIBLE);
            } else {
                // Hiding passes create false, so the listener and line arguments are unused and a
                // layout that was never inflated stays that way.
                final ExpandTextLayout textLayout = getTextLayout(false, null, null, null, false, 7);
                if (textLayout != null) {
                    textLayout.setVisibility(View.GONE);
                }
            }
        } else {
            final ExpandTextLayout textLayout = getTextLayout(false, null, null, null, false, 7);
            if (textLayout != null) {
                textLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Contract for turning one string into an array of pieces.
     */
    public interface TextSplitter {
        String[] splitText(String text);
    }

    /**
     * Sets the options row and the vote text. The row starts visible only when the like button is
     * visible. Type 1032 then shows the already_encourage text, forcing the row visible, once the
     * user has joined. Other types show a read count with a type-specific format when the count is
     * positive.
     */
    public void bindVote(MessageDetail m, Context context,
                         View.OnClickListener clickListener) {
        String msgType = m.getType();
        boolean hasOptions = likeButton.getVisibility() == View.VISIBLE;
        if (hasOptions) {
            optionsView.setVisibility(View.VISIBLE);
        } else {
            optionsView.setVisibility(View.GONE);
        }
        // For 1032 the vote icon is always hidden, and the vote text is made non-clickable
        // whenever it is shown.
        if ("1032".equals(msgType)) {
            String questionnaireJsonString = m.getExtension();
            voteIconView.setVisibility(View.GONE);
            if (StringUtils.isBlank(questionnaireJsonString)) {
                voteTitleView.setVisibility(View.GONE);
            } else {
                QuestionnaireResult.Questionnaire questionnaire =
                        QuestionnaireResult.Questionnaire.fromJson(questionnaireJsonString);
                if (questionnaire == null) {
                    voteTitleView.setVisibility(View.GONE);
                } else {
                    if (questionnaire.getJoinFlag()) {
                        optionsView.setVisibility(View.VISIBLE);
                        voteTitleView.setVisibility(View.VISIBLE);
                        voteTitleView.setText(context.getString(R.string.already_encourage));
                        voteTitleView.setClickable(false);
                    } else {
                        voteTitleView.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Example: readCount 3 on a 1020 card gives enroll_count_fmt with 3, on a 1040 card
            // meeting_join_fmt, and on any other type read_msg_count_fmt. A count of 0 or less
            // hides the icon and the text but leaves the row as the like button decided.
            int readCount = m.getReadCount();

            if (readCount > 0) {
                optionsView.setVisibility(View.VISIBLE);
                voteIconView.setVisibility(View.GONE);

                voteTitleView.setVisibility(View.VISIBLE);

                // With a null listener, neither the tag nor the listener is set, so a recycled
                // view keeps those from its previous bind.
                if (clickListener != null) {
                    voteTitleView.setTag(m);
                    voteTitleView.setOnClickListener(clickListener);
                }
                if ("1020".equals(msgType)) {
                    voteTitleView.setText(context.getString(R.string.enroll_count_fmt, readCount));
                } else if ("1040".equals(msgType)) {
                    voteTitleView.setText(context.getString(R.string.meeting_join_fmt, readCount));
                } else {
                    voteTitleView.setText(context.getString(R.string.read_msg_count_fmt, readCount));
                }
            } else {
                voteIconView.setVisibility(View.GONE);
                voteTitleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the link row only for 1003, 1004, 1018 and 1013, the types bindText skips. The title
     * is the content for 1003 and 1004 and the message title for 1018 and 1013. A blank title
     * hides the row even for these types.
     */
    public void bindLink(MessageDetail m, View.OnClickListener clickListener) {
        final String messageType = m.getType();
        boolean link = "1003".equals(messageType) || "1004".equals(messageType)
                || "1018".equals(messageType)
                || "1013".equals(messageType);
        String title = m.getContent();
        if ("1018".equals(messageType)
                || "1013".equals(messageType)) {
            title = m.getTitle();
        }
        if (link && !StringUtils.isBlank(title) && title.length() > 0) {
            View linkView = getLinkView(true, clickListener);
            linkView.setVisibility(View.VISIBLE);
            // The message is the link row's tag, so the listener attached at inflation can read
            // which card was tapped.
            linkView.setTag(m);
            linkTitleView.setText(title);
        } else {
            View linkView = getLinkView(false, clickListener);
            if (linkView != null) {
                linkView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With play true, attachments of type video go to the video view and the rest go to the
     * attachments list. With play false, every attachment, videos included, goes to the list and
     * any video view is hidden. Example: with play true and attachments [video, file], the file is
     * listed and the video is bound to the video view. With play false both are listed.
     */
    public void bindAttachments(MessageDetail m,
                                AttachmentsView.AttachmentInfoProvider provider,
                                ArrayList<View> recycledAttachmentViews,
                                AttachmentsView.AttachmentClickListener clickListener,
                                boolean play,
                                VideoView.OnVideoClickListener onVideoClickListener) {
        ArrayList<DataHelper.Attachment> attachments = m.getAttachments();
        ArrayList<DataHelper.Attachment> files = null;
        ArrayList<DataHelper.Attachment> videos = null;
        // The videos and files lists are created only when an attachment falls into them, so
        // either can stay null. The null-or-empty checks below rely on that.
        if (play) {
            if (attachments != null && !attachments.isEmpty()) {
                for (DataHelper.Attachment attachment : attachments) {
                    String type = attachment.getType();
                    if ("video".equals(type)) {
                        if (videos == null) {
                            videos = new ArrayList<DataHelper.Attachment>();
                        }
                        videos.add(attachment);
                        continue;
                    }
                    if (files == null) {
                        files = new ArrayList<DataHelper.Attachment>();
                    }
                    files.add(attachment);
                }
            }
        } else {
            files = attachments;
        }

        AttachmentsView attachmentsView;
        if (files != null && !files.isEmpty()) {
            attachmentsView = getAttachmentsView(true, recycledAttachmentViews);
            attachmentsView.setProvider(provider);
            attachmentsView.setClickListener(clickListener);
            attachmentsView.setItems(m, files);
            attachmentsView.setVisibility(View.VISIBLE);
        } else {
            attachmentsView = getAttachmentsView(false, null);
            if (attachmentsView != null) {
                attachmentsView.setVisibility(View.GONE);
            }
        }

        VideoView videoView;
        if (videos != null && !videos.isEmpty()) {
            videoView = getVideoView(true);
            if (videoView != null) {
                videoView.bind(videos, onVideoClickListener, m.getType());
                videoView.setVisibility(View.VISIBLE);
            }
        } else {
            videoView = getVideoView(false);
            if (videoView != null) {
                videoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * showTotalCount chooses between the two image sections. False fills the grid view and always
     * hides the single image view. True hides the grid and fills the single image view. In both
     * modes a null or empty image list hides the chosen section too.
     */
    public void bindImages(MessageDetail m,
                           ImagesView.ImagesViewListener imagesViewListener,
                           ImageLoadingListener imageLoadingListener,
                           ArrayList<String> imageUrls,
                           boolean showTotalCount,
                           ArrayList<String> expandedKeys) {
        if (!showTotalCount) {
            ArrayList<DataHelper.Attachment> images = m.getImages();
            if (images != null && !images.isEmpty()) {
                ImagesView imagesView = getImagesView(true);
                // Null expandedKeys leaves the grid's previous keys in place instead of clearing
                // them.
                if (expandedKeys != null) {
                    imagesView.setExpandedKeys(expandedKeys);
                }
                imagesView.setListener(imagesViewListener);
                imagesView.setImages(images, imageLoadingListener, imageUrls, m.getMsgId());
                imagesView.setTag(m);
                imagesView.setVisibility(View.VISIBLE);
            } else {
                ImagesView imagesView = getImagesView(false);
                if (imagesView != null) {
                    imagesView.setVisibility(View.GONE);
                }
            }


            SingleImageView imagesView = getSingleImageView(false);
            if (imagesView != null) {
                imagesView.setVisibility(View.GONE);
            }
        } else {
            ImagesView imagesView = getImagesView(false);
            if (imagesView != null) {
                imagesView.setVisibility(View.GONE);
            }
            ArrayList<DataHelper.Attachment> images = m.getImages();
            if (images != null && !images.isEmpty()) {
                SingleImageView singleImageView = getSingleImageView(true);
                if (singleImageView != null) {
                    singleImageView.setVisibility(View.VISIBLE);
                    singleImageView.showImages(images, imageLoadingListener, imageUrls);
                }
            } else {
                SingleImageView imageView = getSingleImageView(false);
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the praise line when the message has praises. The hide path is the only place
     * visibility is set here. bindReplies reads this view's visibility to pick its margin, so
     * praise should be bound before replies.
     */
    public void bindPraise(MessageDetail m,
                           PraiseShowView.PraiseItemProvider praiseItemProvider,
                           PraiseShowView.PraiseSpan.OnPraiseClickListener onPraiseClickListener) {
        ArrayList<MessageDetail.Praise> praises = m.getPraises();
        if (praises != null && !praises.isEmpty()) {
            PraiseShowView praiseView = getPraiseView(true);
            if (praiseView != null) {
                praiseView.bindPraises(praises, praiseItemProvider, onPraiseClickListener);
            }
        } else {
            PraiseShowView praiseView = getPraiseView(false);
            if (praiseView != null) {
                praiseView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only type 1007 with a non-blank extension shows the question view. It passes the message id,
     * the raw questionnaire string and the local status. Because getQuestionView always inflates,
     * even the hide paths inflate the stub on first use.
     */
    public void bindQuestion(MessageDetail m,
                             QuestionView.OnOptionSelectedListener onOptionSelectedListener) {
        String type = m.getType();
        final boolean showQuestion = "1007".equals(type);
        if (showQuestion) {
            String questionnaireStr = m.getExtension();
            if (StringUtils.isBlank(questionnaireStr)) {
                QuestionView questionView = getQuestionView();
                if (questionView != null) {
                    questionView.setVisibility(View.GONE);
                }
            } else {
                QuestionView questionView = getQuestionView();
                questionView.setVisibility(View.VISIBLE);
                questionView.bindQuestion(m.getMsgId(), questionnaireStr,
                        onOptionSelectedListener,
                        m.getLocalStatus());
            }
        } else {
            QuestionView questionView = getQuestionView();
            if (questionView != null) {
                questionView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Binds the reply list and decides whether its expand control appears. The provider and all
     * listeners are set on every bind, because the same view is reused for different messages.
     */
    public void bindReplies(MessageDetail m,
                            ReplyListView.TextProvider textProvider,
                            ArrayList<View> recycledReplyViews,
                            ReplyListView.ItemClickListener itemClickListener,
                            ReplyListView.ExpandListener expandListener,
                            ReplyListView.ItemLongClickListener itemLongClickListener,
                            int paddingTopUnVote, OnAtClickListener atClickListener) {

        ArrayList<MessageDetail.Reply> replies = m.getReplies();
        if (replies != null && !replies.isEmpty()) {
            ReplyListView repliesView = getReplyListView(true, recycledReplyViews);
            repliesView.setTag(R.id.tag_convert_view, rootView);
            repliesView.setTextProvider(textProvider);
            repliesView.setExpandVisible(true);
            repliesView.setItemClickListener(itemClickListener);
            repliesView.setReplyListener(atClickListener);
            repliesView.setItemLongClickListener(itemLongClickListener);
            repliesView.setExpandListener(expandListener);
            // getRepliesFlag is read as bits. Bit value 1 enables the expand control and bit value
            // 2 chooses the expanded state. Example: flag 3 shows the collapse text with max count
            // 200, flag 1 shows the expand text with max count 7, and flag 0 or 2 hides the
            // control. Without an expand listener the flag is not read.
            boolean expandVisible = true;
            if (expandListener != null) {
                int replyListExpandedState = m.getRepliesFlag();
                if ((replyListExpandedState & 1) != 0) {
                    if ((replyListExpandedState & 2) != 0) {
                        // höchstes maxCount
                        repliesView.setExpandText(R.string.reply_list_collapse);
                        repliesView.setMaxCount(200);
                    } else {
                        // standard maxCount
                        repliesView.setExpandText(R.string.reply_list_expand);
                        repliesView.setMaxCount(7);
                    }
                } else {
                    expandVisible = false;
                }
            } else {
                expandVisible = false;
            }
            // The computed expand visibility is applied after bind so it is set last. With no
            // expand listener, the true set above is not overridden here.
            repliesView.bind(m, replies);
            if (expandListener != null) {
                repliesView.setExpandVisible(expandVisible);
            }
            repliesView.setVisibility(View.VISIBLE);
            // The top margin is paddingTopUnVote only when the praise view is inflated and
            // visible, and 0 otherwise. Example: praises shown and paddingTopUnVote 12 give a 12
            // px margin, while no praises give 0. The layout params are reapplied only when the
            // margin actually changes.
            if (praiseView == null
                    || praiseView.getVisibility() != View.VISIBLE) {
                paddingTopUnVote = 0;
            }
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) repliesView.getLayoutParams();
            if (layoutParams.topMargin != paddingTopUnVote) {
                layoutParams.topMargin = paddingTopUnVote;
                repliesView.setLayoutParams(layoutParams);
            }
        } else {
            ReplyListView repliesView = getReplyListView(false, null);
            if (repliesView != null) {
                // The list is bound with nulls before it is hidden, so it no longer holds the
                // previous message.
                repliesView.bind(null, null);
                repliesView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The teacher design section shows only for a non-null type 1031 message when contribute is
     * true, and needPaddingTop is passed to bindLogs. The listeners matter only on first
     * inflation.
     */
    public void bindTeacherDesign(MessageDetail m, TopicClickListener topicClickListener,
                                  OnAtClickListener atClickListener,
                                  PlanLogView.OnPlanActionListener actionListener,
                                  int needPaddingTop, boolean contribute) {
        if (m != null && contribute && "1031".equals(m.getType())) {
            TeacherDesignView view = getTeacherDesignView(true, topicClickListener, atClickListener, actionListener);
            if (view != null) {
                view.bindLogs(m, needPaddingTop);
            }
        } else {
            TeacherDesignView view = getTeacherDesignView(false, topicClickListener, atClickListener, actionListener);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The like button is selected when any praise's person id equals userId. The loop stops at the
     * first match. A null or empty praise list leaves it unselected.
     */
    public void bindLikeState(MessageDetail data, String userId) {
        boolean like = false;

        ArrayList<MessageDetail.Praise> praises = data.getPraises();
        if (praises != null && !praises.isEmpty()) {
            for (MessageDetail.Praise praise : praises) {
                if (StringUtils.equalsNullSafe(praise.getPersonId(), userId)) {
                    like = true;
                    break;
                }
            }
        }

        likeButton.setSelected(like);
    }

    /**
     * Category 5 and types 1001, 1039 and 1033 never show the category label. Other messages show
     * it only when both the category id and name are non-blank, and the message becomes the
     * label's tag for the click listener.
     */
    public void bindCategory(MessageDetail data, String messageCategory, View.OnClickListener onClickListener) {
        boolean showOnlyTitle = "5".equals(messageCategory) || "1001".equals(data.getType()) || "1039".equals(data.getType()) || "1033".equals(data.getType());
        if (!showOnlyTitle) {
            TextView titleView = getCategoryNameView(true, onClickListener);
            if (titleView != null) {
                if (StringUtils.isBlank(data.getCategoryId())) {
                    // 没有分类
                    titleView.setVisibility(View.GONE);
                } else {
                    String txt = data.getCategoryName();
                    if (StringUtils.isBlank(txt)) {
                        titleView.setVisibility(View.GONE);
                    } else {
                        titleView.setVisibility(View.VISIBLE);
                        titleView.setText(StringUtils.nullToEmpty(txt));
                        titleView.setTag(data);
                    }
                }
            }
        } else {
            TextView titleView = getCategoryNameView(false, onClickListener);
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Types 1001 and 1039 show the approval view unless the local status is -14, -12 or -13. The
     * approval, type, id, current user, system replies and listener are all passed to setData.
     * Visibility on that path is not set here.
     */
    public void bindApproval(MessageDetail m, String userId, ApprovalView.ApprovalActionListener approvalActionListener) {
        int status = m.getLocalStatus();
        boolean showApproval = "1001".equals(m.getType()) || "1039".equals(m.getType());
        if (showApproval && status != -14
                && status != -12
                && status != -13) {
            ApprovalView approvalView = getApprovalView(true);
            if (approvalView != null) {
                approvalView.setData(m.getApproval(), m.getType(), m.getMsgId(), userId, m.getSysReplys(), approvalActionListener);
            }
        } else {
            ApprovalView approvalView = getApprovalView(false);
            if (approvalView != null) {
                approvalView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a clickable column line: the group name for category 10, or the category name for
     * category 5, falling back to the converted business name. Any other category, or a blank
     * chosen name, hides the line.
     */
    public void bindColumnName(MessageDetail m, String messageCategory,
                               GroupNameSpan.GroupNameListener groupNameListener,
                               CategoryNameSpan.CategoryNameListener categoryNameListener
    ) {
        if (columnNameView != null) {
            boolean teacher = "10".equals(messageCategory);
            boolean student = "5".equals(messageCategory);
            if (!teacher && !student) {
                columnNameView.setVisibility(View.GONE);
            } else {
                String groupName = m.getGroupName();
                // noGroupName is false only for category 10 with a non-blank group name.
                // noCategoryName is false only for category 5 with a non-blank name. Since the two
                // categories exclude each other, at most one part is appended.
                boolean noGroupName = !(teacher && !StringUtils.isBlank(groupName));

                String categoryName = m.getCategoryName();
                if (StringUtils.isBlank(categoryName)) {
                    categoryName = m.getConvertBusinessName();
                }
                boolean noCategoryName = student && !StringUtils.isBlank(categoryName) ? false : true;

                if (noGroupName && noCategoryName) {
                    columnNameView.setVisibility(View.GONE);
                } else {
                    StringBuilder sbDescription = new StringBuilder();

                    if (!noGroupName) {
                        sbDescription.append(groupName).append(" ");
                    }

                    if (!noCategoryName) {
                        sbDescription.append(categoryName).append(" ");
                    }

                    // Each appended part ends with a space, and this path always appends one part,
                    // so this strips the trailing space. Example: group name ABC becomes "ABC "
                    // and then "ABC".
                    sbDescription.deleteCharAt(sbDescription.length() - 1);

                    SpannableStringBuilder ssb = new SpannableStringBuilder(sbDescription.toString());
                    if (!noGroupName) {
                        // The span covers the whole group name, and a click on it reports the
                        // message's group number rather than the name.
                        ssb.setSpan(new GroupNameSpan(m.getGroupNumber(), groupName),
                                0, groupName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (!noCategoryName) {
                        ssb.setSpan(new CategoryNameSpan(m), 0,
                                categoryName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    columnNameView.setVisibility(View.VISIBLE);
                    columnNameView.setText(ssb);

                    // The listeners are stored as tags so the static spans can find them through
                    // the clicked widget at click time. A null listener leaves any earlier tag in
                    // place.
                    if (groupNameListener != null) {
                        columnNameView.setTag(R.id.tag_on_group_name_listener, groupNameListener);
                    }

                    if (categoryNameListener != null) {
                        columnNameView.setTag(R.id.tag_on_category_name_listener, categoryNameListener);
                    }

                    // The movement method is installed only once, so the ClickableSpans receive
                    // taps from then on.
                    if (columnNameView.getMovementMethod() == null) {
                        columnNameView.setMovementMethod(LinkMovementHelper.getInstance());
                    }
                }
            }
        }
    }

    /**
     * The behavior list comes from the message, parsed from its JSON behavior string with Gson on
     * first use and cached on the message. A parse error is swallowed and leaves items null, so
     * the section is hidden and parsing is retried on the next bind.
     */
    public void bindActionItems(MessageDetail m, ArrayList<View> mRecycledViews,
                                View.OnClickListener onClickListener) {
        // 处理 action items
        List<BehaviorEntry> items = m.getBehaviorList();

        if (items == null) {
            String jsonBehaviorString = m.getBehavior();
            if (jsonBehaviorString != null && jsonBehaviorString.length() > 0) {
                try {
                    if (actionItemsType == null) {
                        actionItemsType = new TypeToken<List<BehaviorEntry>>() {
                        }.getType();
                    }
                    final Gson gson = GsonProvider.getGson();
                    items = gson.fromJson(jsonBehaviorString, actionItemsType);
                    m.setBehaviorList(items);
                } catch (Exception ignored) {
                }
            }
        }

        if (items != null && !items.isEmpty()) {
            CardActionItemsView actionItemsView = getActionItemsView(true, mRecycledViews);
            if (actionItemsView != null) {
                // Old items are removed first because the view is reused across messages. Each new
                // item keeps its BehaviorEntry under tag_obj for the shared click listener. Null
                // entries are skipped, so a list of only nulls leaves no children and hides the
                // section.
                actionItemsView.removeAllItems();
                for (BehaviorEntry e : items) {
                    if (e != null) {
                        View view = actionItemsView.addItem(e.getName(), onClickListener);
                        view.setTag(R.id.tag_obj, e);
                    }
                }

                if (actionItemsView.getChildCount() > 0) {
                    actionItemsView.setVisibility(View.VISIBLE);
                } else {
                    actionItemsView.setVisibility(View.GONE);
                }
            }
        } else {
            CardActionItemsView view = getActionItemsView(false, null);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The rating is hidden when show is false or the message type is blank. Otherwise the bar
     * shows the score and the options row is forced visible. A score equal to 0 turns the count
     * text into a link-colored evaluate prompt that carries the message as its tag. Any other
     * score shows the review count and disables clicks.
     */
    public void bindRating(MessageDetail m, boolean show, Context mContext, View.OnClickListener onClickListener) {
        if (!show || StringUtils.isBlank(m.getType())) {
            ratingBar.setVisibility(View.GONE);
            ratingCountView.setVisibility(View.GONE);
        } else {
            ratingBar.setRating(m.getScore());
            ratingBar.setVisibility(View.VISIBLE);
            ratingCountView.setVisibility(View.VISIBLE);
            if (optionsView != null && optionsView.getVisibility() == View.GONE) {
                optionsView.setVisibility(View.VISIBLE);
            }
            if (m.getScore() == 0) {
                ratingCountView.setText(mContext.getString(R.string.evaluate));
                ratingCountView.setTextColor(mContext.getResources().getColor(R.color.link_text));
                if (onClickListener != null) {
                    // With a null listener the prompt keeps the listener from an earlier bind, if
                    // any.
                    ratingCountView.setOnClickListener(onClickListener);
                }
                ratingCountView.setTag(m);
            } else {
                ratingCountView.setText(mContext.getString(R.string.review_count_fmt, m.getReviewCount()));
                ratingCountView.setTextColor(mContext.getResources().getColor(R.color.second_text_color));
                ratingCountView.setClickable(false);
            }
        }
    }

    /**
     * Shows a prefix line that is built once per message and cached with setBusinessName. Any
     * non-null cached value, even an empty one, skips the rebuild.
     */
    public void bindBusinessName(MessageDetail m, boolean show,
                                 String groupName, View.OnClickListener onClickListener) {
        if (businessNameView != null) {
            if (!show) {
                businessNameView.setVisibility(View.GONE);
            } else {
                String text = m.getBusinessName();
                if (text == null) {
                    // A null groupName argument falls back to the message's converted business
                    // name.
                    if (groupName == null) {
                        groupName = m.getConvertBusinessName();
                    }
                    String messageType = m.getType();
                    // Types 1002 and 1003 join the title and the group name with no separator.
                    // Example: title Notice and group Class A give NoticeClass A. Types 1039, 1001
                    // and 1033 use the trimmed title, and a blank title falls back to the group
                    // name.
                    if ("1002".equals(messageType) || "1003".equals(messageType)) {
                        text = String.format("%s%s", StringUtils.nullToEmpty(m.getTitle()), groupName != null ? groupName : "");
                    } else if ("1039".equals(messageType)
                            || "1001".equals(messageType)
                            || "1033".equals(messageType)) {
                        text = m.getTitle();
                        if (text != null) {
                            text = text.trim();
                            if (!(text.length() > 0)) {
                                text = null;
                            }
                        }
                    }
                    if (text == null) {
                        text = groupName;
                    }
                    if (text != null) {
                        text = text.trim();
                        // When the sender name is not blank and the text is non-empty, a middle
                        // dot is appended. Example: NoticeClass A becomes NoticeClass A·.
                        if (!StringUtils.isBlank(m.getFromUserName()) && text.length() > 0) {
                            text = String.format("%s·", text);
                        }
                    }
                    // Null becomes an empty string so the cache check above finds a stored value
                    // on the next bind.
                    if (text == null) {
                        text = "";
                    }
                    m.setBusinessName(text);
                }

                businessNameView.setVisibility(View.VISIBLE);
                businessNameView.setText(text);

                businessNameView.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Only type 1040 with at least one address date shows the meeting time, and only the first
     * entry is bound.
     */
    public void bindMeetingTime(MessageDetail m) {
        boolean support = "1040".equals(m.getType())
                && m.getAddressDates() != null && !m.getAddressDates().isEmpty();
        if (support) {
            MeetingTimeView view = getMeetingTimeView(true);
            if (view != null) {
                view.bind(m.getAddressDates().get(0));
            }
        } else {
            MeetingTimeView view = getMeetingTimeView(false);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Types 1007 and 1013 read a join count from questionnaire JSON, taken from the extension for
     * 1007 and from the content for 1013. A positive count shows the icon and the formatted text,
     * stores the message as the tag and forces the options row visible.
     */
    public void bindJoinCount(MessageDetail m, Context mContext, View.OnClickListener clickListener) {
        boolean support = "1007".equals(m.getType()) || "1013".equals(m.getType());
        if (support) {
            String questionnaireJsonString = m.getExtension();
            if ("1013".equals(m.getType())) {
                questionnaireJsonString = m.getContent();
            }
            int readCount = 0;
            if (!StringUtils.isBlank(questionnaireJsonString)) {
                QuestionnaireResult.Questionnaire questionnaire =
                        QuestionnaireResult.Questionnaire.fromJson(questionnaireJsonString);
                if (questionnaire != null) {
                    readCount = questionnaire.getJoinCount();
                }
            }
            if (readCount > 0) {
                optionsView.setVisibility(View.VISIBLE);
                voteIconView.setVisibility(View.VISIBLE);

                voteTitleView.setVisibility(View.VISIBLE);
                voteTitleView.setText(mContext.getString(R.string.join_title_fmt, readCount));
                voteTitleView.setOnClickListener(clickListener);
                voteTitleView.setTag(m);
            } else {
                // The options row is hidden only when the like button is also gone, so a visible
                // like button keeps the row.
                if (likeButton.getVisibility() == View.GONE) {
                    optionsView.setVisibility(View.GONE);
                }
                voteIconView.setVisibility(View.GONE);
                voteTitleView.setVisibility(View.GONE);
                voteTitleView.setClickable(false);
            }
        } else {
            // For other types the vote text is hidden unconditionally, so calling this after
            // bindVote removes any read count bindVote set.
            if (likeButton.getVisibility() == View.GONE) {
                optionsView.setVisibility(View.GONE);
            }
            voteIconView.setVisibility(View.GONE);
            voteTitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Types 1006, 1020 and 1040 show a separate title line when the title is not blank. A blank
     * title or any other type hides the line without inflating it.
     */
    public void bindTitleText(MessageDetail data) {
        String msgType = data.getType();
        boolean support = "1006".equals(msgType)
                || "1020".equals(msgType)
                || "1040".equals(msgType);
        if (support) {
            String title = data.getTitle();
            if (StringUtils.isBlank(title)) {
                TextView view = getTitleView(false);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            } else {
                TextView view = getTitleView(true);
                view.setVisibility(View.VISIBLE);
                view.setText(title);
            }
        } else {
            TextView view = getTitleView(false);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Type 1037 only. The compact view binds itself from the whole message, and visibility on that
     * path is not set here.
     */
    public void bindCompactInfo(MessageDetail m) {
        if (m != null && "1037".equals(m.getType())) {
            CompactInfoView view = getCompactInfoView(true);
            if (view != null) {
                view.bind(m);
            }
        } else {
            CompactInfoView view = getCompactInfoView(false);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For type 1005 the category is parsed from the extension JSON once and cached on the message.
     * A null result, from a blank extension or a failed parse, hides the section. Because null is
     * what gets stored, the parse is repeated on later binds.
     */
    public void bindEncourage(MessageDetail m) {
        if ("1005".equals(m.getType())) {
            CategoryResponse.CategoryInfo categoryInfo = m.getCategory();
            if (categoryInfo == null) {
                String jsonString = m.getExtension();
                if (StringUtils.isBlank(jsonString)) {
                    categoryInfo = null;
                } else {
                    categoryInfo = CategoryResponse.CategoryInfo.fromJson(jsonString);
                    m.setCategory(categoryInfo);
                }
            }
            if (categoryInfo == null) {
                View view = getEncourageView(false);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            } else {
                View view = getEncourageView(true);
                view.setVisibility(View.VISIBLE);
                String logo = categoryInfo.getLogo();
                encourageName.setText(StringUtils.nullToEmpty(categoryInfo.getName()));
                // The badge loads the category logo through ImageDisplay.showEvaluation, while the
                // icon uses a fixed drawable.
                ImageDisplay.showEvaluation(encourageBadge, logo);
                // 不要显示类别logo
                encourageIcon.setImageResource(R.drawable.ic_evaluation);
            }
        } else {
            View view = getEncourageView(false);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clickable span holding one message. On click it reads the listener from the widget's
     * tag_on_category_name_listener tag, which bindColumnName sets, and does nothing if the
     * listener or the message is null. updateDrawState is empty, so the span keeps the surrounding
     * text style instead of the default underline and link color.
     */
    public static final class CategoryNameSpan extends ClickableSpan {
        private MessageDetail m;

        public CategoryNameSpan(MessageDetail m) {
            this.m = m;
        }

        @Override
        public final void onClick(View widget) {
            CategoryNameListener listener = (CategoryNameListener) widget.getTag(R.id.tag_on_category_name_listener);
            if (listener != null && m != null) {
                listener.onCategoryClick(m);
            }
        }

        @Override
        public final void updateDrawState(TextPaint ds) {
        }

        /**
         * Callback that receives the message whose category name was tapped.
         */
        public interface CategoryNameListener {
            void onCategoryClick(MessageDetail m);
        }
    }

    /**
     * Same pattern as CategoryNameSpan, but the listener comes from tag_on_group_name_listener and
     * receives the group number given at construction.
     */
    public static final class GroupNameSpan extends ClickableSpan {
        private String groupNumber;
        private String groupName;

        public GroupNameSpan(String groupNumber, String name) {
            this.groupNumber = groupNumber;
            this.groupName = name;
        }

        @Override
        public final void onClick(View widget) {
            GroupNameListener listener = (GroupNameListener) widget.getTag(R.id.tag_on_group_name_listener);
            if (listener != null) {
                String groupNumber = this.groupNumber;
                listener.onGroupNameClick(groupNumber);
            }
        }

        @Override
        public final void updateDrawState(TextPaint ds) {
        }

        /**
         * Callback that receives the group number of the tapped group name.
         */
        public interface GroupNameListener {
            void onGroupNameClick(String groupNumber);
        }
    }
}
