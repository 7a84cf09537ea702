/*
 * Displays a plan message with its headline text at the top and, under some conditions, a list of
 * per-day log rows in childContainer. bindPlan formats the headline and caches it on the
 * MessageDetail. It then loads the plan's time events, from the plan or through
 * TimeEvent.queryByMessage, and finds the start and end times. When the end is no later than the
 * current week's end, it builds or reuses the synthesized log list, and renderLogs turns that list
 * into rows. Logs without a message id become tappable action rows, while the others show
 * formatted content. The view must be inflated from a layout holding plan_content and child_view,
 * and setListeners should be called before bindPlan, because binding copies the listeners into
 * view tags.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.SuppressLint;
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
import cn.soldalix.groups.logic.provider.DataHelper.TimeEvent;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.util.LinkMovementHelper;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 计划日志显示层
 * 
 *
 */
public class PlanLogView extends LinearLayout implements View.OnClickListener {

    private MessageDetail plan;
    private TextView planContentView;
    private LinearLayout childContainer;
    private OnPlanActionListener listener;
    /**
     * Holds the action rows and the text rows produced by the last renderLogs. The next render
     * reuses them from the front, and any it does not use are dropped when the pools are replaced.
     */
    private ArrayList<View> recycledActionViews;
    private ArrayList<View> recycledTextViews;

    private TopicUtils.TopicSpan.TopicClickListener topicListener;
    private MentionUtils.AtMentionSpan.OnAtClickListener atListener;
    /**
     * The text size passed to Utility.ellipsizeText when the plan and log texts are formatted.
     */
    private int textSize;
    public PlanLogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public PlanLogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public PlanLogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    @SuppressLint("NewApi")
	public PlanLogView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(VERTICAL);
	}

    /**
     * Adds placeholder entries, one per day, for at most five consecutive days starting at
     * startTime, and stops at the first day later than now. For a non-sender, an empty input
     * yields an empty list and a non-empty input comes back unchanged. For a sender with no logs,
     * the result holds only placeholders. For a sender with logs, placeholders are added only for
     * days whose time matches no existing entry, and they are appended to the list passed in.
     * Placeholders have no msgId, so renderLogs shows them as action rows.
     */
    private static ArrayList<MessageDetail.LogEntry> buildWeekLogs(Context context, ArrayList<MessageDetail.LogEntry> logs, Date startTime, boolean isSender) {
        ArrayList<MessageDetail.LogEntry> weekLogs = new ArrayList<MessageDetail.LogEntry>();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTime);

        String[] weekArray = context.getResources().getStringArray(R.array.week_array);

        MessageDetail.LogEntry emptyLog;
        Date currentTime = new Date();
        if (logs == null || logs.isEmpty()) {
            if (!isSender) {
                logs = weekLogs;
            } else {
                for (int i = 1; i <= 5; i++) {
                    // The calendar keeps the time of day of startTime. Each step therefore
                    // compares that same clock time on successive days against now.
                    if (calendar.getTime().after(currentTime)) {
                        break;
                    }
                    // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and (x + 5) % 7
                    // maps Monday to 0, Saturday to 5 and Sunday to 6. For example, Wednesday is
                    // (4 + 5) % 7 = 2. Indexes beyond week_array are skipped.
                    int day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    if (day < weekArray.length) {
                        emptyLog = new MessageDetail.LogEntry();
                        emptyLog.setTitle(context.getString(R.string.week_log_title_fmt, weekArray[day]));
                        emptyLog.setTime(TimeFormatUtil.formatFullTime(calendar.getTime()));
                        weekLogs.add(emptyLog);
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                logs = weekLogs;
            }
        } else {
            if (isSender) {
                for (int i = 1; i <= 5; i++) {
                    if (calendar.getTime().after(currentTime)) {
                        break;
                    }
                    String time = TimeFormatUtil.formatFullTime(calendar.getTime());
                    MessageDetail.LogEntry logEntry = null;
                    for (MessageDetail.LogEntry temp : logs) {
                        // A log counts for a day only if its time string equals, ignoring case,
                        // the formatFullTime text of that day's instant.
                        if (StringUtils.equalsIgnoreCaseNullSafe(time, temp.getTime())) {
                            logEntry = temp;
                            break;
                        }
                    }

                    int day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    if (logEntry == null && day < weekArray.length) {
                        // 补空
                        emptyLog = new MessageDetail.LogEntry();
                        emptyLog.setTitle(context.getString(R.string.week_log_title_fmt, weekArray[day]));
                        emptyLog.setTime(TimeFormatUtil.formatFullTime(calendar.getTime()));
                        weekLogs.add(emptyLog);
                    }
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                if (!weekLogs.isEmpty()) {
                    logs.addAll(weekLogs);
                }
                
            }
        }
        return logs;
    }

    /**
     * Turns the entries into rows in order, reusing pooled rows first. The rows built in this pass
     * become the pools for the next pass.
     */
    private void renderLogs(ArrayList<MessageDetail.LogEntry> logs) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ArrayList<View> actionViews = new ArrayList<View>();
        ArrayList<View> textViews = new ArrayList<View>();
        int index = 0;
        for (MessageDetail.LogEntry log : logs) {
            if (StringUtils.isBlank(log.getMsgId())) {
                View view ;
                if (recycledActionViews == null || recycledActionViews.isEmpty()) {
                    view = inflater.inflate(R.layout.card_action_item, childContainer, false);
                } else {
                    view = recycledActionViews.remove(0);
                }
                View item = view.findViewById(R.id.action_item);
                item.setTag(log);
                item.setOnClickListener(this);
                final TextView key = (TextView) view.findViewById(R.id.key);
                key.setText(StringUtils.nullToEmpty(log.getTitle()));
                childContainer.addView(view);
                // index counts consecutive action rows since the last text row, and the first row
                // of each run gets its own background. For example, the sequence action, action,
                // text, action gives first, other, text, first.
                if (index <= 0) {
                    item.setBackgroundResource(R.drawable.bg_card_action_item);
                } else {
                    item.setBackgroundResource(R.drawable.bg_pref_item_divider);
                }
                actionViews.add(view);
                index++;
            } else {
                View view ;
                if (recycledTextViews == null || recycledTextViews.isEmpty()) {
                    view = inflater.inflate(R.layout.plan_log_text, childContainer, false);
                } else {
                    view = recycledTextViews.remove(0);
                }
                final TextView textView = (TextView) view.findViewById(R.id.log_content);
                // The topic and mention listeners are stored under fixed tag keys so they travel
                // with the TextView alongside its movement method.
                textView.setMovementMethod(LinkMovementHelper.getInstance());
                textView.setTag(R.id.tag_on_topic_click_listener, topicListener);
                textView.setTag(R.id.tag_on_at_click_listener, atListener);
                textView.setTag(log);
                textView.setOnClickListener(this);
                CharSequence text = log.getParsedContent();

                // The formatted text is cached on the entry, so later binds skip the formatting
                // and ellipsizing steps.
                if (text == null) {
                    // 处理替换内容
                    String title = log.getTitle();
                    if (StringUtils.isBlank(title)) {
                        title = log.getContent();
                    } else {
                        // Title and content are joined by a single fullwidth colon, so the title
                        // plus its separator is title.length() + 1 characters long.
                        title += "\uff1a" + log.getContent();
                    }

                    text = TextFormatter.format(getContext(), title);
                    text = Utility.ellipsizeText(getContext(), text, textSize);
                    if (!StringUtils.isBlank(log.getTitle())) {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                        // The bold span covers the title and the colon. For example, the title
                        // "Plan" bolds characters 0 to 5. This relies on formatting and
                        // ellipsizing leaving at least that many leading characters in place.
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, log.getTitle().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        text = ssb;
                    }
                    log.setParsedContent(text);
                }
                textView.setText(text);
                textViews.add(view);
                childContainer.addView(view);
                // A text row ends the current run of action rows, so the next action row counts as
                // the first of a new run.
                if (index > 0) {
                    index = 0;
                }
            }
        }

        this.recycledActionViews = actionViews;
        this.recycledTextViews = textViews;
    }

    public final void bindPlan(MessageDetail plan, int textSize, String userId) {
        // A null plan hides the view and leaves the previous rows and listeners as they were.
        if (plan == null) {
            setVisibility(GONE);
            return;
        }
        this.plan = plan;
        this.textSize = textSize;
        setVisibility(VISIBLE);

        CharSequence text = plan.getDisplayText();
        // The display text is built once per MessageDetail, using the same title-colon-content and
        // bold-title scheme as renderLogs, and is cached with setDisplayText.
        if (text == null) {
            // 处理替换内容
            String title = plan.getTitle();
            if (StringUtils.isBlank(title)) {
                title = plan.getContent();
            } else {
                title += "\uff1a" + plan.getContent();
            }

            text = TextFormatter.format(getContext(), title);

            text = Utility.ellipsizeText(getContext(), text, textSize);
            if (!StringUtils.isBlank(plan.getTitle())) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, plan.getTitle().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text = ssb;
            }
            plan.setDisplayText(text);
        }

        planContentView.setTag(plan);
        planContentView.setOnClickListener(this);
        planContentView.setMovementMethod(LinkMovementHelper.getInstance());
        planContentView.setTag(R.id.tag_on_topic_click_listener, topicListener);
        planContentView.setTag(R.id.tag_on_at_click_listener, atListener);
        planContentView.setText(text);
        // Detaches the rows from any earlier bind before they are reused. renderLogs calls addView
        // on pooled rows, and those rows must have no parent at that point. If there are no times
        // or no qualifying end, the container stays empty.
        childContainer.removeAllViews();

        ArrayList<TimeEvent> times = plan.getTimes();
        if (times == null || times.isEmpty()) {
            // Events fetched here are stored on the plan, so later binds of the same plan skip the
            // query.
            times = TimeEvent.queryByMessage(getContext(),
                    userId, plan.getMsgId());
            if (times == null || times.isEmpty()) {
                return;
            }

            plan.setTimes(times);
        }

        Date start = null;
        Date end = null;
        // When several events share a type, the last one with a non-blank time wins.
        for (TimeEvent event : times) {
            if ("end".equals(event.getType()) &&
                    !StringUtils.isBlank(event.getTime())) {
                end = TimeFormatUtil.parseGmtTime(event.getTime());
            }

            if ("start".equals(event.getType()) &&
                    !StringUtils.isBlank(event.getTime())) {
                start = TimeFormatUtil.parseGmtTime(event.getTime());
            }
        }

        if (end != null) {
            Date todayLastTime = TimeFormatUtil.getWeekEnd(new Date());
            // Logs are shown only when the end time is at or before TimeFormatUtil.getWeekEnd of
            // now. A later or missing end leaves only the headline.
            if (end.equals(todayLastTime) || end.before(todayLastTime)) {
                // 结束时间不晚于本周末时生成日志
                ArrayList<MessageDetail.LogEntry> logs = plan.getSynthetizedLogs();
                // The synthesized list is cached on the plan, and buildWeekLogs runs only while
                // that cache is empty. The viewer counts as the sender when userId equals the
                // plan's from-user id.
                if (logs == null || logs.isEmpty()) {
                    logs = buildWeekLogs(getContext(), plan.getLogs(), start, StringUtils.isEqual(userId, plan.getFromUserId()));
                }
                plan.setSynthetizedLogs(logs);
                renderLogs(logs);
            }
        }
    }

    public final void setListeners(TopicUtils.TopicSpan.TopicClickListener topicListener,
                                   MentionUtils.AtMentionSpan.OnAtClickListener atListener, OnPlanActionListener listener) {
        this.topicListener = topicListener;
        this.atListener = atListener;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.plan_content: {
                if (listener != null) {
                    // The headline's tag holds the bound plan. Clicks are ignored for three local
                    // status values and passed on for any other value.
                    MessageDetail plan = (MessageDetail) v.getTag();
                    if (plan != null) {
                        // 这些本地状态不响应点击
                        switch (plan.getLocalStatus()) {
                            case -14:
                            case -12:
                            case -13:
                                break;
                            default:
                                listener.onContentClick(plan.getMsgId());
                                break;
                        }
                    }
                }
                break;
            }
            case R.id.action_item: {
                if (listener != null) {
                    MessageDetail.LogEntry temp = (MessageDetail.LogEntry) v.getTag();
                    if (temp != null) {
                        // The message id comes from the plan of the latest bindPlan, not from the
                        // tag. The tag holds only the log entry.
                        listener.onActionItemClick(temp, plan.getMsgId());
                    }
                }
                break;
            }
            case R.id.log_content: {
                if (listener != null) {
                    MessageDetail.LogEntry temp = (MessageDetail.LogEntry) v.getTag();
                    if (temp != null) {
                        // 这些本地状态不响应点击
                        switch (temp.getLocalStatus()) {
                            case -14:
                            case -12:
                            case -13:
                                break;
                            default:
                                listener.onLogClick(temp.getMsgId());
                                break;
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // bindPlan needs both of these views, so this view has to come from a layout that contains
        // these ids.
        planContentView = (TextView) findViewById(R.id.plan_content);
        childContainer = (LinearLayout) findViewById(R.id.child_view);
    }

    public static interface OnPlanActionListener {
        void onActionItemClick(MessageDetail.LogEntry temp, String messageId);
        void onLogClick(String messageId);
        void onContentClick(String messageId);
    }
}
