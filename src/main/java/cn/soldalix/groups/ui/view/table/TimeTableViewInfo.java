/*
 * Specialises the table for a weekly timetable: TimeTableRowBuilder builds the body rows, and
 * addRow inserts a one-cell time row between them. The column for today's weekday is computed once
 * in the constructor and highlighted in both the header text and the body cells. A cell click
 * listener set through setOnCellClickListener reaches only rows added after it is set, since each
 * builder receives the listener when it is created.
 */
package cn.soldalix.groups.ui.view.table;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.soldalix.groups.logic.transport.data.CourseTableResponse;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TimeTableViewInfo extends TableViewInfo<CourseTableResponse.CourseCell> {

    /**
     * 课程表单元格点击事件监听
     */
    public interface OnCellClickListener {
        public void onCellClick(CourseTableResponse.CourseCell cell, TextView cellView);
    }


    private int todayIndex;

    protected OnCellClickListener cellClickListener;

    public TimeTableViewInfo(Context context, AttributeSet attrs) {
        super(context, attrs);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // 周一为0，周日为6
        todayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        // Sunday's -1 becomes 6, so the index stays within 0..6.
        if(todayIndex < 0)
            todayIndex = 6;
    }

    @Override
    protected final GenericRowBuilder createRowBuilder(Context context, ArrayList<CourseTableResponse.CourseCell> iteminfo, int[] widths) {
        // Takes the listener field as it is now; a later setOnCellClickListener does not change
        // rows already built.
        return new TimeTableRowBuilder(context, iteminfo, widths, cellClickListener);
    }

    /**
     * A null row is ignored; otherwise the row is wrapped in a one-item list and appended to the
     * body with the widths from setHeaders.
     */
    public final void addRow(CourseTableResponse.CourseRow row) {
        if (row != null) {
            ArrayList<CourseTableResponse.CourseRow> rows = new ArrayList<CourseTableResponse.CourseRow>();
            rows.add(row);
            TimeShaftRowBuilder timeShaftRowBuilder = new TimeShaftRowBuilder(getContext(), rows, getColumnWidths());
            getBodyTable().addView(timeShaftRowBuilder.buildRow());
        }
    }

    /**
     * 设置课程表单元格点击监听
     *
     * @param l 监听
     */
    public final void setOnCellClickListener(OnCellClickListener l) {
        cellClickListener = l;
    }

    @Override
    protected final void onRowBuilt(GenericRowBuilder builder) {
        super.onRowBuilt(builder);

        Resources r = getContext().getResources();
        // These run after the addRows defaults, so every cell except today's gets the
        // time_table_row_bg background, and today's cell is drawn white on encourage_text_color.
        builder.setBackground(r.getColor(R.color.time_table_row_bg));
        builder.setSelectedIndex(this.todayIndex);
        builder.setSelectedTextColor(r.getColor(R.color.white));
        builder.setSelectedBackground(r.getColor(R.color.encourage_text_color));
    }

    @Override
    protected final void onHeaderBuilt(HeaderRowBuilder builder) {
        super.onHeaderBuilt(builder);
        builder.setHighlightIndex(this.todayIndex);
    }
}
