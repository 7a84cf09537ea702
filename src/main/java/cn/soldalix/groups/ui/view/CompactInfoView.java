/*
 * Shows a short vertical list of labelled lines (name, money amount, date) read from the JSON in a
 * message's extension field. bind first moves every child row into a recycle list, then parses the
 * JSON into a MoneyRecord, hides itself when the field is blank or cannot be parsed, and calls
 * appendLine for each present value in a fixed order. appendLine formats the value with a per-type
 * string resource, takes a recycled row or inflates a new one, and bolds the label part before
 * adding the row.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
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
import cn.soldalix.groups.logic.transport.data.MoneyRecord;
import cn.soldalix.groups.util.LinkMovementHelper;
import cn.soldalix.groups.util.TimeFormatUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Date;

/**
 * 迷你的信息展示
 */
@SuppressWarnings("UnusedDeclaration")
public class CompactInfoView extends LinearLayout {
    /**
     * Created on the first inflation and kept for later rows.
     */
    private LayoutInflater inflater;
    /**
     * Rows detached by bind; appendLine takes them from the front before inflating any new row.
     */
    private ArrayList<View> recycledViews;

    public CompactInfoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CompactInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public CompactInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CompactInfoView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setOrientation(VERTICAL);
    }

    /**
     * type 0 formats a name, 1 a money amount and 2 a date; any other type leaves str null.
     */
    private void appendLine(Context context, String text, int type) {
        String str = null;
        switch (type) {
            case 0:
                str = context.getString(R.string.compact_name_fmt, text);
                break;

            case 1:
                str = context.getString(R.string.compact_money_fmt, text);
                break;

            case 2:
                str = context.getString(R.string.compact_date_fmt, text);
                break;

        }

        if (StringUtils.isBlank(str)) {
            return;
        }

        View v;
        if (recycledViews != null && !recycledViews.isEmpty()) {
            v = recycledViews.remove(0);
        } else {
            LayoutInflater inflater = this.inflater;
            if (inflater == null) {
                inflater = LayoutInflater.from(getContext());
                this.inflater = inflater;
            }
            v = inflater.inflate(R.layout.plan_log_text, this, false);
        }
        TextView tv = (TextView) v.findViewById(R.id.log_content);
        // Recycled rows keep their old spacing, so non-date rows are reset to no extra spacing and
        // a multiplier of 1, while date rows add the compact_time_height dimension.
        if (type == 2) {
            tv.setLineSpacing(getResources().getDimension(R.dimen.compact_time_height), 0f);
        } else {
            tv.setLineSpacing(0f, 1f);
        }
        tv.setMovementMethod(LinkMovementHelper.getInstance());
        // Bold runs from the start through the full-width colon. Example: for "Name：A" indexOf
        // gives 4, pos is 5 and the first five characters are bold; with no colon indexOf returns
        // -1, pos is 0 and no span is set.
        int pos = str.indexOf("：") + 1;
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(str);
        if (pos > 0) {
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            stringBuilder.setSpan(styleSpan, 0, pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(stringBuilder);
        addView(v);
    }

    public final void bind(MessageDetail msg) {
        // Removing at index 0 until none remain detaches each row in order so the appendLine calls
        // below can reuse it.
        while (getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewAt(0);
            if (recycledViews == null) {
                recycledViews = new ArrayList<View>();
            }
            recycledViews.add(child);
        }

        String jsonStr = msg.getExtensionType();
        if (StringUtils.isBlank(jsonStr)) {
            setVisibility(GONE);
            return;
        }
        // A null record hides the whole view; its rows were already detached above, so nothing
        // from an earlier binding stays on screen.
        MoneyRecord record = MoneyRecord.fromJson(jsonStr);
        if (record == null) {
            setVisibility(GONE);
            return;
        } else {
            setVisibility(VISIBLE);
        }

        Context context = getContext();
        if (!StringUtils.isBlank(record.getName())) {
            appendLine(context, record.getName(), 0);
        }
        if (record.getMoney() != null) {
            appendLine(context, String.valueOf(record.getMoney()), 1);
        }
        if (!StringUtils.isBlank(record.getTime())) {
            // A time string that does not parse yields null and the date line is left out rather
            // than shown raw.
            Date t = TimeFormatUtil.parseGmtTime(record.getTime());
            if (t != null) {
                appendLine(getContext(), TimeFormatUtil.formatDate(t), 2);
            }
        }
    }
}
