/*
 * Shows a meeting's time span and its address as two lines created once in the constructor. bind
 * formats the start and end time strings and joins them with week_interval_fmt when both are
 * present. Any line left blank is hidden, and a null date hides the whole view.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.Date;

/**
 * 会议时间地点: the start and end time of a meeting card and its address, one line each.
 */
public class MeetingTimeView extends LinearLayout {

    private final TextView timeView;
    private final TextView addressView;

    public MeetingTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Creation order sets screen order, with time above address.
        timeView = createLine(context);
        addressView = createLine(context);
    }

    private TextView createLine(Context context) {
        TextView line = new TextView(context);
        line.setTextColor(getResources().getColor(R.color.second_text_color));
        line.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_26));
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return line;
    }

    /**
     * Hidden for null; a line whose value is missing is hidden.
     */
    public final void bind(MessageDetail.AddressDate date) {
        if (date == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        String start = formatTime(date.getStartTime());
        String end = formatTime(date.getEndTime());
        String time;
        // With both times the format joins them. With one, that one is shown alone. With neither,
        // time is null and its line hides.
        if (start != null && end != null) {
            time = getContext().getString(R.string.week_interval_fmt, start, end);
        } else {
            time = start != null ? start : end;
        }
        setLine(timeView, time);
        setLine(addressView, date.getAddress());
    }

    /**
     * Times are stored as full time strings; one that does not parse is shown as it is.
     */
    private String formatTime(String time) {
        // Blank input gives null, which bind treats as a missing time.
        if (StringUtils.isBlank(time)) {
            return null;
        }
        Date date = TimeFormatUtil.parseGmtTime(time);
        // A parsed time is shown in the smart date-time format. An unparsable string is kept as
        // raw text rather than dropped.
        return date != null ? TimeFormatUtil.formatSmartDateTime(getContext(), date.getTime()) : time;
    }

    private static void setLine(TextView line, String text) {
        // Visibility is set in both branches because the lines are reused across binds, and a
        // hidden line would otherwise stay hidden.
        if (StringUtils.isBlank(text)) {
            line.setVisibility(GONE);
        } else {
            line.setText(text);
            line.setVisibility(VISIBLE);
        }
    }
}
