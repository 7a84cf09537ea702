/*
 * Shows the approval block of a message: a one-pixel divider, then the actions for the approval,
 * then the replies. When the viewer (ownerId) is the person the approval names, clickable options
 * are shown. Type "1001" gets agree, disagree and next step, and any other type gets a single
 * completed option. Otherwise a single read-only line names that person. Clicking an option sends
 * its view id of 0, 1 or 2 to the matching listener method, together with the message id and the
 * type. setData rebuilds the contents on every call and reuses earlier inflated rows from two
 * pools.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 审批操作选项及回复列表
 */
public class ApprovalView extends LinearLayout implements View.OnClickListener {

    public interface ApprovalActionListener {

        void onAgree(String msgId, String approvalType);

        void onDisagree(String msgId, String approvalType);

        void onNextStep(String msgId, String approvalType);
    }

    private MessageDetail.Approval approval;

    private String sourceId;

    private String ownerId;

    private String approvalType;

    private Context context;

    private int linkColor;

    /**
     * A pool of approval_item_list rows. The read-only line takes the first entry without removing
     * it, while addOption removes the entry it uses.
     */
    private ArrayList<View> recycledViews;

    /**
     * A pool of reply rows. A row is taken from here when one is available, otherwise a new one is
     * inflated.
     */
    private ArrayList<View> replyViews;

    private ApprovalActionListener listener;

    public ApprovalView(Context context) {
        super(context);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    public ApprovalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Hides the whole view when there is neither an approval nor any reply. In that case the
     * listener, message id and type keep their earlier values.
     */
    public final void setData(MessageDetail.Approval l, String approvalType, String msgId, String ownerId, ArrayList<MessageDetail.Reply> replies, ApprovalActionListener listener) {
        this.approval = l;
        this.ownerId = ownerId;
        // Every child is detached first, so pooled rows can be added again; adding a view that
        // still has a parent throws IllegalStateException.
        removeAllViews();
        if (l == null && (replies == null || replies.isEmpty())) {
            setVisibility(View.GONE);
        } else {
            this.listener = listener;
            this.sourceId = msgId;
            this.approvalType = approvalType;
            setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(context);

            if(l != null){

                ImageView dividerView = new ImageView(context);
                LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
                dividerView.setLayoutParams(llp);
                dividerView.setBackgroundResource(R.color.bg_list_divider);
                addView(dividerView);

                // Decides between the read-only line and the clickable options by comparing the
                // approval's person with ownerId.
                if (!StringUtils.equalsNullSafe(l.getPersonId(), ownerId)) {
                    View v;
                    if (recycledViews != null && !recycledViews.isEmpty()) {
                        v = recycledViews.get(0);
                    } else {
                        v = inflater.inflate(R.layout.approval_item_list, this, false);

                        if (recycledViews == null) {
                            recycledViews = new ArrayList<View>();
                        }
                        recycledViews.add(v);
                    }
                    TextView tv = (TextView) v.findViewById(R.id.key);
                    // "1001" chooses the approval wording; any other type uses the work wording.
                    if ("1001".equals(approvalType)) {
                        tv.setText(context.getString(R.string.approval_content_fmt, l.getPersonName()));
                    } else {
                        tv.setText(context.getString(R.string.work_content_fmt, l.getPersonName()));
                    }
                    addView(v);

                } else {
                    if ("1001".equals(approvalType)) {
                        addOption(inflater, 0, context.getString(R.string.approval_agree));
                        addOption(inflater, 1, context.getString(R.string.approval_disagree));
                        addOption(inflater, 2, context.getString(R.string.approval_next_step_person));
                    } else {
                        addOption(inflater, 0, context.getString(R.string.work_completed));
                    }
                }
            }

            if (replies != null && !replies.isEmpty()) {
                removeReplyViews();
                linkColor = context.getResources().getColor(R.color.link_text);
                View v;
                String content;
                int i = 0;
                for (MessageDetail.Reply reply : replies) {
                    // Blank replies are skipped and do not advance i, so the first non-blank reply
                    // is the one that gets the top margin.
                    if(StringUtils.isBlank(reply.getContent())){
                        continue;
                    }

                    if (replyViews != null && !replyViews.isEmpty()) {
                        v = replyViews.remove(0);
                    } else {
                        v = inflater.inflate(R.layout.reply_list_text_item, this, false);
                    }
                    // The first reply is spaced away from the approval section, but only when that
                    // section exists.
                    if (i == 0 && l != null) {
                        // The cast holds because inflating with this LinearLayout as parent gives
                        // LinearLayout.LayoutParams, which extend MarginLayoutParams.
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                        params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.card_margin_top);
                        v.setLayoutParams(params);
                    }
                    addView(v);
                    i++;
                    // The reply layout's root view must be a TextView.
                    TextView tv = (TextView) v;
                    content = reply.getContent();
                    // 全角冒号前的部分以链接色显示
                    if (!StringUtils.isBlank(content) && content.contains("\uff1a")) {
                        SpannableStringBuilder builder = new SpannableStringBuilder(content);
                        // For example, for "Tom：ok" the index is 3, so characters 0 to 2 ("Tom")
                        // get the link colour.
                        int index = content.indexOf("\uff1a");
                        builder.setSpan(new ForegroundColorSpan(linkColor), 0, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tv.setText(builder);
                    } else {
                        tv.setText(StringUtils.nullToEmpty(reply.getContent()));
                    }
                }
            }
        }
    }

    private void removeReplyViews() {
        if(replyViews == null || replyViews.isEmpty()){
            return;
        }
        for (View view : replyViews) {
            removeView(view);
        }
    }

    /**
     * The id given here (0, 1 or 2) is what onClick uses to choose the callback. The message id is
     * kept as the tag.
     */
    private void addOption(LayoutInflater inflater, int id, String value) {
        View v;
        if (recycledViews != null && !recycledViews.isEmpty()) {
            v = recycledViews.remove(0);
        } else {
            v = inflater.inflate(R.layout.approval_item_list, this, false);
        }
        TextView tv = (TextView) v.findViewById(R.id.key);
        KeyboardUtils.prepareTextView(tv);
        tv.setText(value);
        v.setId(id);
        v.setTag(sourceId);
        v.setOnClickListener(this);
        addView(v);
    }

    /**
     * Clicks on views with any id other than 0, 1 or 2 are ignored.
     */
    public void onClick(View v) {
        int id = v.getId();
        if(id == 0){
            if (listener != null) {
                listener.onAgree(sourceId,approvalType);
            }

        } else if (id == 1) {
            if (listener != null) {
                listener.onDisagree(sourceId,approvalType);
            }
        } else if (id == 2) {
            if (listener != null) {
                listener.onNextStep(sourceId,approvalType);
            }
        }
    }
}
