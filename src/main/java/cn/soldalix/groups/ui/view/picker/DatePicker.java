package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The date picker that can leave out the time.
 */
public class DatePicker extends DatePickerBase {

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setDateOnly(boolean dateOnly) {
        setShowTime(!dateOnly);
    }
}
