/*
 * Mutable holder for a titled time span with an int type that defaults to 0. Nothing checks that
 * the start comes before the end. The setters store the given Date objects without copying them,
 * so changing a Date later also changes this range.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.Date;

/**
 * 时间段信息
 */
@SuppressWarnings("unused")
public final class DateRangeInfo {

    public final String getTitle() {
        return title;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public final Date getStartDate() {
        return startDate;
    }

    public final void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    private String title;

    public final Date getEndDate() {
        return endDate;
    }

    private Date endDate;

    private Date startDate;

    public final int getType() {
        return type;
    }

    private int type;
}
