/*
 * Lets the user pick a temperature from 34.0 to 42.9 in tenths with two wheels built on
 * PickerBase: one for whole degrees and one for the tenth digit. The wheels hold item indices, not
 * values. setTemperature and getTemperature convert between a double and the pair of indices,
 * using MIN_DEGREE as the offset of the degree wheel.
 */
package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;

/**
 * Picks a body temperature from 34.0 to 42.9 ℃ in tenths: a wheel for the whole degrees and one
 * for the tenth.
 */
public class TempSelectionPicker extends PickerBase {

    private static final int MIN_DEGREE = 34;
    private static final int MAX_DEGREE = 42;

    private WheelNumTextView degreeWheel;
    private WheelNumTextView tenthWheel;

    public TempSelectionPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        addHeader();
        LinearLayout row = addWheelRow();
        // Degree wheel index 0 stands for 34, so index i means 34 + i.
        degreeWheel = addWheel(row, new NumberAdapter(MIN_DEGREE, MAX_DEGREE, "%1$d"), null);
        tenthWheel = addWheel(row, new NumberAdapter(0, 9, ".%1$d℃"), null);
        initPicker();
    }

    /**
     * Rounded to a tenth and kept within 34.0..42.9.
     */
    public final void setTemperature(double temperature) {
        long tenths = Math.round(temperature * 10);
        // Clamps to 340..429 tenths so both wheel indices stay in range; for example, 45.0 becomes
        // 429, which is 42.9.
        tenths = Math.max(MIN_DEGREE * 10L, Math.min(MAX_DEGREE * 10L + 9, tenths));
        // Example: 37.25 becomes 373 tenths after Math.round of 372.5, which rounds half up. That
        // gives degree index 37 - 34 = 3 and tenth index 3.
        degreeWheel.setCurrentItem((int) (tenths / 10) - MIN_DEGREE);
        tenthWheel.setCurrentItem((int) (tenths % 10));
    }

    public final double getTemperature() {
        // Reverses setTemperature: indices 3 and 3 give (34 + 3) * 10 + 3 = 373, returned as 37.3.
        int tenths = (MIN_DEGREE + degreeWheel.getCurrentItem()) * 10 + tenthWheel.getCurrentItem();
        return tenths / 10.0;
    }
}
