/*
 * Builds a row of CourseCell cells that show course text, scale their height with column width and
 * report clicks to an optional listener. bindCell stores each CourseCell as the view tag and
 * registers this builder as the click handler. onClick reads the tag back and forwards the cell
 * and its TextView to the listener.
 */
package cn.soldalix.groups.ui.view.table;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.logic.transport.data.CourseTableResponse;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public final class TimeTableRowBuilder extends GenericRowBuilder implements View.OnClickListener {
    private TimeTableViewInfo.OnCellClickListener cellClickListener;
    public TimeTableRowBuilder(Context context, ArrayList<CourseTableResponse.CourseCell> iteminfo, int[] widths, TimeTableViewInfo.OnCellClickListener l) {
        super(context, iteminfo, widths);
        this.cellClickListener = l;
    }

    @Override
    protected final void bindCell(Object iteminfo, TextView cell) {
        CourseTableResponse.CourseCell cellInfo = (CourseTableResponse.CourseCell)iteminfo;
        cell.setText(cellInfo.getCourse());
        // With no listener, no tag or click handler is set; cells stay clickable from buildRow but
        // do nothing.
        if(cellClickListener != null) {
            cell.setTag(cellInfo);
            cell.setOnClickListener(this);
        }
    }

    @Override
    protected final int getCellHeight(int childColumnWidth) {
        Resources r = context.getResources();
        // Multiplying before dividing keeps integer precision: with width 100, column height 120
        // and table width 150, the result is 12000 / 150 = 80. A zero time_table_width dimension
        // makes this throw ArithmeticException.
        return childColumnWidth * r.getDimensionPixelOffset(R.dimen.time_table_column_height) / r.getDimensionPixelOffset(R.dimen.time_table_width);
    }

    @Override
    public final void onClick(View v) {
        CourseTableResponse.CourseCell cellInfo = (CourseTableResponse.CourseCell)v.getTag();
        // Views without a CourseCell tag are ignored.
        if(cellClickListener != null && cellInfo != null) {
            cellClickListener.onCellClick(cellInfo, (TextView)v);
        }
    }
}
