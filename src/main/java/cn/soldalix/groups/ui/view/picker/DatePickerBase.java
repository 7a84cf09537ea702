package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.OnWheelChangedListener;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date with year, month and day wheels, and by default a time with hour and minute
 * wheels. The day wheel follows the length of the chosen month. With dates after now turned off
 * (setDateEnabled(false)), a later choice is moved back to now.
 */
public class DatePickerBase extends PickerBase implements OnWheelChangedListener {

    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private WheelNumTextView yearWheel;
    private WheelNumTextView monthWheel;
    private WheelNumTextView dayWheel;
    private WheelNumTextView hourWheel;
    private WheelNumTextView minuteWheel;

    private boolean futureEnabled = true;
    /**
     * Set while the wheels are moved by code, so their changes are not handled again.
     */
    private boolean updating;

    public DatePickerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        addHeader();
        LinearLayout row = addWheelRow();
        yearWheel = addWheel(row, new NumberAdapter(MIN_YEAR, MAX_YEAR, getResources().getString(R.string.year_fmt)), this);
        monthWheel = addWheel(row, new NumberAdapter(1, 12, getResources().getString(R.string.date_fmt_mm)), this);
        dayWheel = addWheel(row, new NumberAdapter(1, 31, "%1$d日"), this);
        hourWheel = addWheel(row, new NumberAdapter(0, 23, "%1$02d时"), this);
        minuteWheel = addWheel(row, new NumberAdapter(0, 59, "%1$02d分"), this);
        initPicker();
        setDate(new Date());
    }

    /**
     * Shows the date; a year outside 1900..2100 is shown as the nearest end.
     */
    public final void setDate(Date date) {
        if (date == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        updating = true;
        int year = Math.max(MIN_YEAR, Math.min(MAX_YEAR, calendar.get(Calendar.YEAR)));
        yearWheel.setCurrentItem(year - MIN_YEAR);
        monthWheel.setCurrentItem(calendar.get(Calendar.MONTH));
        updateDays();
        dayWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        hourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        minuteWheel.setCurrentItem(calendar.get(Calendar.MINUTE));
        updating = false;
        clampToNow();
    }

    /**
     * The chosen date, to the minute; at 0:00 when the time wheels are hidden.
     */
    public final Date getDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        boolean withTime = hourWheel.getVisibility() == View.VISIBLE;
        calendar.set(MIN_YEAR + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(),
                dayWheel.getCurrentItem() + 1,
                withTime ? hourWheel.getCurrentItem() : 0,
                withTime ? minuteWheel.getCurrentItem() : 0);
        return calendar.getTime();
    }

    public final void setShowTime(boolean showTime) {
        int visibility = showTime ? View.VISIBLE : View.GONE;
        hourWheel.setVisibility(visibility);
        minuteWheel.setVisibility(visibility);
    }

    /**
     * false allows no date after now, e.g. for a birthday.
     */
    public final void setDateEnabled(boolean futureEnabled) {
        this.futureEnabled = futureEnabled;
        clampToNow();
    }

    @Override
    public void onWheelChanged(WheelNumTextView wheel, int oldValue) {
        if (updating) {
            return;
        }
        if (wheel == yearWheel || wheel == monthWheel) {
            updating = true;
            updateDays();
            updating = false;
        }
        clampToNow();
    }

    private void updateDays() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(MIN_YEAR + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int current = dayWheel.getCurrentItem();
        dayWheel.setAdapter(new NumberAdapter(1, days, "%1$d日"));
        dayWheel.setCurrentItem(Math.min(current, days - 1));
    }

    private void clampToNow() {
        if (!futureEnabled) {
            Date now = new Date();
            if (getDate().after(now)) {
                setDate(now);
            }
        }
    }
}
