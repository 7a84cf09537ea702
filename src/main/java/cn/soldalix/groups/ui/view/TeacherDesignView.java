/*
 * Shows the log entries of a MessageDetail as a vertical list of text rows, reusing the row views
 * removed on the previous bind. bindLogs recycles the current rows, then fills one row per entry;
 * each entry's text is formatted once and cached on the entry, so later binds reuse it.
 * setListeners should be called before bindLogs, because each row copies the topic and at
 * listeners into its tags at bind time. Taps on a row go to the log listener unless the entry has
 * a local status of -12, -13 or -14.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.MessageDetail.LogEntry;
import cn.soldalix.groups.util.LinkMovementHelper;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public class TeacherDesignView extends LinearLayout implements View.OnClickListener {
	
	private ArrayList<View> recycledViews;
	private LayoutInflater inflater;
	private TopicUtils.TopicSpan.TopicClickListener topicClickListener;
	private MentionUtils.AtMentionSpan.OnAtClickListener atListener;
	private PlanLogView.OnPlanActionListener logClickListener;
	/**
	 * Passed to Utility.ellipsizeText as its third argument during formatting.
	 */
	private int roleType;
    
	public TeacherDesignView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	public TeacherDesignView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	public TeacherDesignView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(LinearLayout.VERTICAL);
	}
	
    public TeacherDesignView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(LinearLayout.VERTICAL);
    }
	
	public final void bindLogs(MessageDetail messageDetail, int type) {
		// Moves each current row into recycledViews, always taking index 0, so those rows can be
		// reused below.
		while (getChildCount() > 0) {
			View view = getChildAt(0);
			removeViewAt(0);
			if (recycledViews == null) {
				recycledViews = new ArrayList<View>();
			}
			recycledViews.add(view);
		}
		roleType = type;
		ArrayList<LogEntry> logs = messageDetail.getLogs();
		if (logs == null || logs.isEmpty()) {
			setVisibility(View.GONE);
			return;
		}
		setVisibility(View.VISIBLE);
		for (LogEntry log : logs) {
			View view;
			if (recycledViews != null && !recycledViews.isEmpty()) {
				view = recycledViews.remove(0);
			} else {
				if (inflater == null) {
					inflater = LayoutInflater.from(getContext());
				}
				view = inflater.inflate(R.layout.plan_log_text, this, false);
			}
			
			TextView subject = (TextView) view.findViewById(R.id.log_content);
			subject.setMovementMethod(LinkMovementHelper.getInstance());
            subject.setTag(R.id.tag_on_topic_click_listener, topicClickListener);
            subject.setTag(R.id.tag_on_at_click_listener, atListener);
			subject.setTag(log);
			subject.setOnClickListener(this);
			
			// Parsed content is cached on the entry. When it is present, formatting and the role
			// type are skipped, so a later bind with another type keeps the earlier text.
			CharSequence content = log.getParsedContent();
			if (content == null) {
				String title = log.getTitle();
				String contentString;
				if (StringUtils.isBlank(title)) {
					contentString = log.getContent();
				} else {
					// Joins the title and the content with a full-width colon; for example, title
					// Plan gives Plan：text.
					contentString = title + "\uff1a" + log.getContent();
				}
				content = TextFormatter.format(getContext(), contentString);
				content = Utility.ellipsizeText(getContext(), content, roleType);
				if (!StringUtils.isBlank(title)) {
					SpannableStringBuilder builder = new SpannableStringBuilder(content);
					content = builder;
					// Bolds the title plus the colon. For example, a title of length 4 bolds
					// characters 0 to 5 exclusive.
					builder.setSpan(new StyleSpan(Typeface.BOLD), 0, 1 + title.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				log.setParsedContent(content);
			}
			subject.setText(content);

			addView(view);
		}
	};
	
	
	/**
	 * 设置点击事件
	 * @param topicListener 话题点击监听器
	 * @param atListener @点击监听器
	 * @param clickListener  列表点击事件
	 */
	public final void setListeners(TopicUtils.TopicSpan.TopicClickListener topicListener,
			MentionUtils.AtMentionSpan.OnAtClickListener atListener, PlanLogView.OnPlanActionListener clickListener) {
		topicClickListener = topicListener;
		this.atListener = atListener;
		logClickListener = clickListener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.log_content:
			if (logClickListener == null) {
				return;
			}
			LogEntry log = (LogEntry) v.getTag();
			if (log != null) {
				// Entries with local status -12, -13 or -14 are not passed on; any other status
				// reports the entry's message id.
				switch (log.getLocalStatus()) {
				case -14:
				case -12:
				case -13:
					break;
				default:
					logClickListener.onLogClick(log.getMsgId());
				}
			}
			break;
		}
	}

}
