package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jalrovo.gz.yuyan.R;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.OnWheelChangedListener;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelAdapter;
import cn.soldalix.groups.ui.view.datetimepicker.wheelnumtextview.WheelNumTextView;

/**
 * Base of the pickers that slide up at the bottom of a screen: a header with a cancel button
 * (R.id.cancel) and a confirm button (R.id.ok) above a row of wheels. The buttons are reported
 * to the PickerListener; the listener hides the picker and reads the picked value.
 */
public class PickerBase extends LinearLayout {

    public interface PickerListener {

        void onSelectionConfirmed();

        void onSelectionCleared();
    }

    private PickerListener pickerListener;

    public PickerBase(Context context) {
        super(context);
        setup();
    }

    public PickerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Touches on the picker stay here instead of reaching the screen below it.
        setClickable(true);
    }

    public final void setPickerListener(PickerListener listener) {
        this.pickerListener = listener;
    }

    /**
     * Hooks up the header's cancel and confirm buttons. Called once the header is a child of this
     * view.
     */
    protected final void initPicker() {
        View cancel = findViewById(R.id.cancel);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pickerListener != null) {
                        pickerListener.onSelectionCleared();
                    }
                }
            });
        }
        View ok = findViewById(R.id.ok);
        if (ok != null) {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pickerListener != null) {
                        pickerListener.onSelectionConfirmed();
                    }
                }
            });
        }
    }

    /**
     * Adds the header (cancel on the left, confirm on the right, a divider below), for pickers
     * that build their views in code.
     */
    protected final void addHeader() {
        Context context = getContext();
        Resources res = getResources();
        int padding = res.getDimensionPixelSize(R.dimen.pref_item_key_margin_left);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setId(R.id.header);
        header.addView(createButton(R.id.cancel, R.string.cancel, padding),
                new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        header.addView(new View(context), new LayoutParams(0, 1, 1f));
        header.addView(createButton(R.id.ok, R.string.ok, padding),
                new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, res.getDisplayMetrics());
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        View divider = new View(context);
        divider.setBackgroundColor(res.getColor(R.color.bg_divider));
        addView(divider, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                res.getDimensionPixelSize(R.dimen.divider_height)));
    }

    private TextView createButton(int id, int textRes, int padding) {
        TextView button = new TextView(getContext());
        button.setId(id);
        button.setText(textRes);
        button.setGravity(Gravity.CENTER);
        button.setPadding(padding, 0, padding, 0);
        button.setTextColor(getResources().getColor(R.color.link_text));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_32));
        return button;
    }

    /**
     * Adds the centred row that holds the wheels.
     */
    protected final LinearLayout addWheelRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.pref_item_key_margin_left);
        row.setPadding(padding, 0, padding, 0);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Adds a wheel with the picker colours to the row.
     */
    protected final WheelNumTextView addWheel(LinearLayout row, WheelAdapter adapter, OnWheelChangedListener listener) {
        Resources res = getResources();
        WheelNumTextView wheel = new WheelNumTextView(getContext());
        wheel.setItemTextSize(res.getDimensionPixelSize(R.dimen.ts_32));
        wheel.applyDefaults();
        wheel.setItemTextColor(res.getColor(R.color.wheel_item_text));
        wheel.setValueTextColor(res.getColor(R.color.wheel_value_text));
        wheel.setAdapter(adapter);
        wheel.setOnWheelChangedListener(listener);
        row.addView(wheel, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }
}
