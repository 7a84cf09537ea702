package cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview;

/**
 * Supplies the texts of a WheelNumTextView.
 */
public interface WheelAdapter {

    int getCount();

    String getItem(int index);

    /**
     * The widest text in characters; the wheel measures its width from it.
     */
    int getLength();
}
