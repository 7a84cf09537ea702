/*
 * Builds one TextView per note of a meeting message and rebuilds all rows on every bind. Each
 * note's display text is built once and cached on the note: an optional bold title, a full-width
 * colon, then the content, ellipsized with faces. Rows carry the topic and mention listeners as
 * tags for LinkMovementHelper, and the note itself as the plain tag so a tap can report its
 * message id. setListeners has to come before bindMeeting, because rows copy the listener fields
 * when they are created.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.util.LinkMovementHelper;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 会议纪要: the notes written for a meeting card, one text row each with its faces, mentions and
 * topics. Tapping a row reports the note's message id.
 */
public class MeetingNoteView extends LinearLayout implements View.OnClickListener {

    public interface OnMeetingNoteListener {

        void onNoteClick(String messageId);
    }

    /**
     * The listeners are set by setListeners and copied onto rows at bind time, so a later change
     * only reaches rows built after it.
     */
    private TopicUtils.TopicSpan.TopicClickListener topicListener;
    private MentionUtils.AtMentionSpan.OnAtClickListener atListener;
    private OnMeetingNoteListener listener;

    public MeetingNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public final void setListeners(TopicUtils.TopicSpan.TopicClickListener topicListener,
                                   MentionUtils.AtMentionSpan.OnAtClickListener atListener,
                                   OnMeetingNoteListener listener) {
        this.topicListener = topicListener;
        this.atListener = atListener;
        this.listener = listener;
    }

    /**
     * Shows the meeting's notes; hidden when it has none. faceSize is the size of the faces in
     * the note texts.
     */
    public final void bindMeeting(MessageDetail meeting, String groupId, int faceSize) {
        // Old rows are removed first, so rebinding a reused view never keeps another meeting's
        // notes.
        removeAllViews();
        // A null meeting is treated like one without notes, and the view hides.
        ArrayList<MessageDetail.LogEntry> notes = meeting != null ? meeting.getLogs() : null;
        if (notes == null || notes.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        for (MessageDetail.LogEntry note : notes) {
            CharSequence text = note.getParsedContent();
            // The display text is built once and kept on the note.
            if (text == null) {
                String title = note.getTitle();
                String content = StringUtils.nullToEmpty(note.getContent());
                // A title "Plan" with content "A" gives "Plan：A". A blank title leaves just the
                // content, and null content becomes empty.
                String raw = StringUtils.isBlank(title) ? content : title + "\uff1a" + content;
                text = Utility.ellipsizeText(getContext(), raw, faceSize);
                if (!StringUtils.isBlank(title)) {
                    // For title "Plan" the bold span covers indices 0 to 5, which is "Plan" plus
                    // its colon.
                    SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                    // Bold title with the full-width colon after it.
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text = ssb;
                }
                // Once cached, a note is not rebuilt, so a later bind with another faceSize keeps
                // the first face size.
                note.setParsedContent(text);
            }
            TextView row = new TextView(getContext());
            row.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_30));
            row.setTextColor(getResources().getColor(R.color.first_text_color));
            // LinkMovementHelper makes the topic and mention spans clickable, and the tags set
            // below carry their listeners.
            row.setMovementMethod(LinkMovementHelper.getInstance());
            row.setTag(R.id.tag_on_topic_click_listener, topicListener);
            row.setTag(R.id.tag_on_at_click_listener, atListener);
            // The note is stored as the plain tag and read back in onClick.
            row.setTag(note);
            row.setOnClickListener(this);
            row.setText(text);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // A tap does nothing without a listener, a note tag, or a non-blank message id.
        if (listener != null && tag instanceof MessageDetail.LogEntry) {
            String msgId = ((MessageDetail.LogEntry) tag).getMsgId();
            if (!StringUtils.isBlank(msgId)) {
                listener.onNoteClick(msgId);
            }
        }
    }
}
