package cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview;

/**
 * Told each time the current item of a wheel changes; the new item is wheel.getCurrentItem().
 */
public interface OnWheelChangedListener {

    void onWheelChanged(WheelNumTextView wheel, int oldValue);
}
