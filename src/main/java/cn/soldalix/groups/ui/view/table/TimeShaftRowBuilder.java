/*
 * Builds a body row with one left-aligned, vertically centred cell that shows the name of a
 * CourseRow. The constructor takes height, text colour, background and text size from app
 * resources. Because getCellHeight is not overridden, the cell height is that resource height.
 */
package cn.soldalix.groups.ui.view.table;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.TextView;

import cn.soldalix.groups.logic.transport.data.CourseTableResponse;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public final class TimeShaftRowBuilder extends GenericRowBuilder {
    public TimeShaftRowBuilder(Context context, ArrayList iteminfo, int[] widths) {
        // widths needs at least as many entries as iteminfo; TimeTableViewInfo passes a one-item
        // list, so only widths[0] is read.
        super(context, iteminfo, widths);

        Resources r = context.getResources();
        this.setRowHeight(r.getDimensionPixelOffset(R.dimen.time_shaft_height));
        this.setTextColor(r.getColor(R.color.second_text_color));
        this.setRowBackground(r.getColor(R.color.white));
        this.setTextSize(r.getDimensionPixelSize(R.dimen.ts_26));
    }

    @Override
    protected final int getGravity() {
        return Gravity.CENTER_VERTICAL | Gravity.LEFT;
    }

    @Override
    protected final void bindCell(Object iteminfo, TextView cell) {
        // Every item must be a CourseTableResponse.CourseRow, or the cast throws
        // ClassCastException.
        CourseTableResponse.CourseRow rowInfo = (CourseTableResponse.CourseRow)iteminfo;
        cell.setText(rowInfo.getName());
    }
}
