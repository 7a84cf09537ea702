package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.soldalix.groups.logic.transport.data.DateRangeInfo;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.OnWheelChangedListener;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;
import cn.soldalix.groups.util.TimeFormatUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks a time range: a day, a week (Monday to Sunday) or a month. The first wheel holds the kind
 * of range (its index is the range type: 0 day, 1 week, 2 month), the second the ranges from the
 * one holding the picker's date onwards.
 */
public class DayWeekMonthPicker extends PickerBase implements OnWheelChangedListener {

    private static final int TYPE_DAY = 0;
    private static final int TYPE_WEEK = 1;
    private static final int TYPE_MONTH = 2;

    private static final String[] TYPE_NAMES = {"日", "周", "月"};
    /**
     * How many ranges of each type are offered, the current one first.
     */
    private static final int[] RANGE_COUNTS = {60, 26, 12};

    private WheelNumTextView typeWheel;
    private WheelNumTextView rangeWheel;

    /**
     * The picker's date as yyyy-MM-dd, the form TimeFormatUtil counts ranges from.
     */
    private String baseDay;
    private int baseYear;

    public DayWeekMonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        addHeader();
        LinearLayout row = addWheelRow();
        typeWheel = addWheel(row, new WheelAdapter() {
            @Override
            public int getCount() {
                return TYPE_NAMES.length;
            }

            @Override
            public String getItem(int index) {
                return TYPE_NAMES[index];
            }

            @Override
            public int getLength() {
                return 2;
            }
        }, this);
        rangeWheel = addWheel(row, null, null);
        ((LinearLayout.LayoutParams) rangeWheel.getLayoutParams()).weight = 3f;
        initPicker();
        init();
    }

    /**
     * Starts on today's week.
     */
    public final void init() {
        typeWheel.setCurrentItem(TYPE_WEEK);
        setDate(new Date());
    }

    /**
     * The date the offered ranges start from; the range wheel goes back to its first range.
     */
    public final void setDate(Date date) {
        if (date == null) {
            return;
        }
        baseDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        baseYear = calendar.get(Calendar.YEAR);
        updateRanges();
    }

    /**
     * indexes[0] for the type wheel, indexes[1] (if given) for the range wheel.
     */
    public final void setSelectedIndexes(int[] indexes) {
        if (indexes == null || indexes.length == 0) {
            return;
        }
        typeWheel.setCurrentItem(indexes[0]);
        updateRanges();
        if (indexes.length > 1) {
            rangeWheel.setCurrentItem(indexes[1]);
        }
    }

    /**
     * Shows the range of the type and start given, if it is among the ones offered.
     */
    public final void setRange(DateRangeInfo range) {
        if (range == null || range.getStartDate() == null) {
            return;
        }
        int type = Math.max(TYPE_DAY, Math.min(TYPE_MONTH, range.getType()));
        typeWheel.setCurrentItem(type);
        updateRanges();
        String start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(range.getStartDate());
        int offset;
        if (type == TYPE_DAY) {
            offset = TimeFormatUtil.getDayDiff(baseDay, start);
        } else if (type == TYPE_WEEK) {
            offset = TimeFormatUtil.getWeekDiff(baseDay, start);
        } else {
            offset = TimeFormatUtil.getMonthDiff(baseDay, start);
        }
        rangeWheel.setCurrentItem(offset);
    }

    /**
     * The chosen range with its title, start, end and type.
     */
    public final DateRangeInfo getRange() {
        if (baseDay == null) {
            return null;
        }
        int type = typeWheel.getCurrentItem();
        DateRangeInfo range = getRangeAt(type, rangeWheel.getCurrentItem());
        range.setType(type);
        return range;
    }

    private DateRangeInfo getRangeAt(int type, int offset) {
        if (type == TYPE_DAY) {
            return TimeFormatUtil.getDayInfo(getContext(), baseDay, offset, baseYear);
        } else if (type == TYPE_WEEK) {
            return TimeFormatUtil.getWeekInfo(getContext(), baseDay, offset);
        }
        return TimeFormatUtil.getMonthInfo(getContext(), baseDay, offset, baseYear);
    }

    @Override
    public void onWheelChanged(WheelNumTextView wheel, int oldValue) {
        if (wheel == typeWheel) {
            updateRanges();
        }
    }

    private void updateRanges() {
        if (baseDay == null) {
            return;
        }
        rangeWheel.setCurrentItem(0);
        rangeWheel.setAdapter(new RangeAdapter(typeWheel.getCurrentItem()));
    }

    /**
     * The titles of the ranges of one type, made when first shown.
     */
    private final class RangeAdapter implements WheelAdapter {

        private final int type;
        private final String[] titles;

        RangeAdapter(int type) {
            this.type = type;
            this.titles = new String[RANGE_COUNTS[type]];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public String getItem(int index) {
            if (titles[index] == null) {
                titles[index] = getRangeAt(type, index).getTitle();
            }
            return titles[index];
        }

        @Override
        public int getLength() {
            return type == TYPE_WEEK ? 12 : 10;
        }
    }
}
