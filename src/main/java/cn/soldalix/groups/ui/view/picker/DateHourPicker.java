package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Date;

/**
 * The date picker with the time always shown, e.g. for meeting times.
 */
public class DateHourPicker extends DatePickerBase {

    public DateHourPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the time wheels and starts on now.
     */
    public final void init() {
        setShowTime(true);
        setDate(new Date());
    }
}
