/*
 * Lists the integers min..max for a wheel, each formatted with the given format.
 */
package cn.soldalix.groups.ui.view.picker;

import java.util.Locale;

import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;

/**
 * The numbers min..max for a wheel, each formatted with a format holding one integer argument.
 */
final class NumberAdapter implements WheelAdapter {

    private final int min;
    private final int max;
    private final String format;

    NumberAdapter(int min, int max, String format) {
        this.min = min;
        this.max = max;
        this.format = format;
    }

    @Override
    public int getCount() {
        // For example, 1..12 gives 12 items.
        return max - min + 1;
    }

    @Override
    public String getItem(int index) {
        return String.format(Locale.getDefault(), format, min + index);
    }

    @Override
    public int getLength() {
        // The width comes from the last item plus one; for 0..23 with "%1$02d时", "23时" has 3
        // characters, so the length is 4.
        return getItem(getCount() - 1).length() + 1;
    }
}
