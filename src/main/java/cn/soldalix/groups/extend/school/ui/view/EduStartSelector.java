/*
 * A two-wheel picker: one wheel lists category items, the other lists years counting down from the
 * current year to 1900. Each constructor inflates a layout, moves its header and wheel group into
 * this vertical layout, styles both wheels with this object as their change listener, and then
 * installs the adapters. onWheelChanged tracks the chosen item and year. getSelection packs them
 * into a Selection. setItems replaces the item list and resets both wheels.
 */
package cn.soldalix.groups.extend.school.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.soldalix.groups.logic.transport.data.CategoryResponse.CategoryInfo;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.OnWheelChangedListener;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EduStartSelector extends PickerBase implements OnWheelChangedListener {

    private final Context context;

    protected WheelNumTextView itemWheel;
    protected WheelNumTextView yearWheel;
    /**
     * Replaced by the calendar year in setupWheels, which every constructor calls.
     */
    protected int currentYear = 2900;
    private int selectedYear;
    private CategoryInfo selectedItem;

    private ArrayList<CategoryInfo> items;
    private Selection selection;

    public EduStartSelector(Context context) {
        super(context);
        initViews();
        // context must be assigned before setupWheels, because setupWheels passes it to
        // YearAdapter for formatting the year labels.
        this.context = context;
        setupWheels(null);
    }

    public EduStartSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        this.context = context;
        setupWheels(null);
    }

    private void initViews() {
        this.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent; each piece is detached from the wrapper before being added
        // here, because a view cannot have two parents.
        View wrap = inflater.inflate(R.layout.edu_start_wheel, null);

        View header = wrap.findViewById(R.id.header);
        ((ViewGroup) header.getParent()).removeView(header);
        this.addView(header);

        View main_wrap = wrap.findViewById(R.id.widget_wheel_group);
        ((ViewGroup) main_wrap.getParent()).removeView(main_wrap);
        this.addView(main_wrap);

        Resources res = getResources();

        // Both wheels are looked up on this view, which now holds the moved wheel group.
        itemWheel = createWheel(this, R.id.widget_wheel_1, this, res);

        yearWheel = createWheel(this, R.id.widget_wheel_2, this, res);

        initPicker();
    }

    private static WheelNumTextView createWheel(View view, int id, OnWheelChangedListener listener, Resources res) {

        WheelNumTextView wheel = (WheelNumTextView) view.findViewById(id);
        wheel.setItemTextSize(res.getDimensionPixelSize(R.dimen.ts_32));
        wheel.applyDefaults();
        wheel.setItemTextColor(res.getColor(R.color.wheel_item_text));
        wheel.setValueTextColor(res.getColor(R.color.wheel_value_text));
        wheel.setOnWheelChangedListener(listener);
        return wheel;
    }

    /**
     * Resets the year to the current one at index 0 and the item wheel to index 0. It does not set
     * selectedItem; getSelection falls back to the first item instead.
     */
    private void setupWheels(ArrayList<CategoryInfo> items) {
        Date today = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        currentYear = calendar.get(Calendar.YEAR);
        selectedYear = currentYear;

        YearAdapter yearAdapter = new YearAdapter(context, currentYear);
        yearWheel.setAdapter(yearAdapter);

        ItemAdapter itemAdapter = new ItemAdapter(items);
        itemWheel.setAdapter(itemAdapter);
        itemWheel.setCurrentItem(0);
        yearWheel.setCurrentItem(0);
    }

    @Override
    public final void onWheelChanged(WheelNumTextView wheel, int oldValue) {
        // The item index is looked up in the items field; a null entry keeps the previous
        // selection.
        if (wheel == itemWheel) {
            int selected = wheel.getCurrentItem();
            CategoryInfo item = items.get(selected);
            if (item != null) {
                selectedItem = item;
            }
        } else if (wheel == yearWheel) {
            // 年份从当前年份开始倒序排列
            int selected = wheel.getCurrentItem();
            // Index 0 is the current year, so with a current year of 2024, index 5 gives 2019.
            selectedYear = currentYear - selected;
        }

    }

    // 这里保存了所有选择的值
    public final class Selection {

        int year;
        String status;

        String name;

        public Selection() {

        }

        public final String getName() {
            return name;
        }

        public final String getStatus() {
            return status;
        }

        public final int getYear() {
            return year;
        }
    }

    /**
     * Builds a new Selection on each call. With nothing picked it uses the first item; with no
     * items, name and status stay null while the year is still filled.
     */
    public final Selection getSelection() {

        selection = new Selection();

        if (selectedItem == null && items != null && !items.isEmpty()) {
            selectedItem = items.get(0);
        }

        if (selectedItem != null) {
            selection.status = selectedItem.getStatus();

            selection.name = selectedItem.getName();
        }

        selection.year = selectedYear;

        return selection;
    }

    /**
     * Clears any previous pick, and the same list object backs both the items field and the new
     * ItemAdapter.
     */
    public final void setItems(ArrayList<CategoryInfo> items) {
        this.items = items;
        selectedItem = null;

        setupWheels(items);
    }

    /**
     * Counts down from maxYear; for 2024 getCount is 2024 - 1900 + 1 = 125, and index 124 maps to
     * 1900.
     */
    private final class YearAdapter implements WheelAdapter {
        private int year;
        private int minYear;
        private Context context;

        public YearAdapter(Context context, int maxYear) {
            year = maxYear;
            minYear = 1900;
            this.context = context;
        }

        @Override
        public final int getCount() {
            return year - minYear + 1;
        }

        @Override
        public final String getItem(int index) {
            int y = year - index;
            return context.getString(R.string.year_fmt, y);
        }

        @Override
        public final int getLength() {
            // Digits of the larger magnitude plus two; for 2024 this is 4 + 2 = 6.
            return Integer.toString(Math.max(Math.abs(year), Math.abs(minYear))).length() + 2;
        }

    }

    private final class ItemAdapter implements WheelAdapter {
        private ArrayList<CategoryInfo> list;

        public ItemAdapter(ArrayList<CategoryInfo> list) {

            this.list = list;
        }

        @Override
        public final int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public final String getItem(int index) {
            // An empty list or a null entry shows as an empty string instead of failing.
            String name = "";
            if (list != null && !list.isEmpty()) {
                CategoryInfo item = list.get(index);
                if (item != null) {
                    name = item.getName();
                }
            }

            return name;
        }

        @Override
        public final int getLength() {
            return 10;
        }
    }
}
