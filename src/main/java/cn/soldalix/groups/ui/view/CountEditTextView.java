/*
 * Wraps an EditText with a counter label and an optional clear icon, keeping the counter in step
 * with each text change. The constructor inflates the layout and binds the children;
 * setLimitByWord or setLimitByLength then fixes the maximum and installs an input filter, and
 * enableMultiLine switches the label from what is left to what is typed out of the maximum.
 * afterTextChanged refreshes the counter and shows the clear icon only while the field holds text.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.util.Utility;
import cn.jalrovo.gz.yuyan.AttrIds;
import cn.jalrovo.gz.yuyan.R;

public class CountEditTextView extends NoDispatchSetPressedLinearLayout implements TextWatcher, View.OnClickListener {

    protected EditText editText;
    private TextView remainCountView;
    protected ImageView clearIcon;

    /**
     * Cleared by hideClearIcon, after which afterTextChanged no longer touches the icon.
     */
    private boolean clearVisible = true;
    /**
     * Created on the first byte-mode limit and reused for later ones, with its maximum updated
     * each time.
     */
    private Utility.ByteLengthFilter counterFilter;
    private boolean filterEnabled = true;
    private int maxCount;
    /**
     * True after setLimitByWord: lengths come from Utility.byteLength and the counts shown are
     * halved.
     */
    private boolean byteMode;
    private boolean countUp;
    private Context context;

    public CountEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
        // Index 0 of the attribute group picks the layout (default count_edittext_item); the
        // layout must hold views with the ids text and remain_count, which are used without null
        // checks, while the clear icon is optional.
        TypedArray a = context.obtainStyledAttributes(attrs,
                AttrIds.Styleable.attrGroupC);
        int layoutResId;

        layoutResId = a.getResourceId(0, R.layout.count_edittext_item);
        inflate(getContext(), layoutResId, this);
        editText = (EditText) findViewById(R.id.text);
        editText.addTextChangedListener(this);
        clearIcon = (ImageView) findViewById(R.id.clear);
        if (clearIcon != null) {
            clearIcon.setOnClickListener(this);
        }
        remainCountView = (TextView) findViewById(R.id.remain_count);
        a.recycle();
    }

    /**
     * Each call adds the new filter after whatever filters the field already has, so those stay in
     * force.
     */
    private void applyLimit(int limit, boolean mode) {
        maxCount = limit;
        this.byteMode = mode;
        if (filterEnabled) {
            if (mode) {
                if (counterFilter == null) {
                    counterFilter = new Utility.ByteLengthFilter(getContext());
                }
                editText.setFilters(appendFilter(editText.getFilters(), counterFilter));
                counterFilter.setMaxLength(limit);
                counterFilter.clearHint();
            } else {
                editText.setFilters(appendFilter(editText.getFilters(), new InputFilter.LengthFilter(limit)));
            }
        }
        updateRemainCount();
    }

    /**
     * Copies the old filters into an array one slot longer and puts the new filter last; a null or
     * empty array yields a one-element array.
     */
    private static InputFilter[] appendFilter(InputFilter[] original, InputFilter filter) {
        InputFilter[] filters = new InputFilter[original != null ? original.length + 1 : 1];
        if (original != null && original.length > 0) {
            System.arraycopy(original, 0, filters, 0, original.length);
        }
        filters[filters.length - 1] = filter;
        return filters;
    }

    /**
     * Example counting down in byte mode: maxCount 20 and a byte length of 6 give (20 - 6) / 2 =
     * 7. Counting up in byte mode with the same values gives 6 / 2 = 3 shown against a limit of 10
     * through remain_count_with_max. A negative result, as when no limit has been set and maxCount
     * is 0, is shown as 0.
     */
    private void updateRemainCount() {
        int remain;
        int limit = 0;
        if (countUp) {
            remain = byteMode ? (Utility.byteLength(editText.getText())) : (editText
                    .getText().length());
            limit = byteMode ? maxCount / 2 : maxCount;
        } else {
            remain = maxCount - (byteMode ? (Utility.byteLength(editText.getText())) : (editText
                    .getText().length()));
        }
        if (byteMode) {
            remain = remain / 2;
        }
        if (remain < 0) {
            remain = 0;
        }
        String str = String.valueOf(remain);
        // limit is positive only in count-up mode with a nonzero maximum; otherwise the plain
        // number is shown.
        if (limit > 0) {
            str = context.getString(R.string.remain_count_with_max, str,
                    String.valueOf(limit));
        }
        remainCountView.setText(str);
    }

    public final EditText getEditText() {
        return editText;
    }

    /**
     * A multi-line field counts up: it shows the length typed and the maximum instead of what is
     * left.
     */
    public final void enableMultiLine() {
        countUp = true;
        updateRemainCount();
    }

    public final void setLimitByWord(int limit) {
        applyLimit(limit, true);
    }

    public final void setHintText(String hint) {
        editText.setHint(hint);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateRemainCount();

        if (clearVisible && clearIcon != null) {
            // Text present shows the icon; an empty field hides it with GONE.
            clearIcon.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public final TextView getRemainCountView() {
        return remainCountView;
    }

    public final void setLimitByLength(int limit) {
        applyLimit(limit, false);
    }

    public final void hideClearIcon() {
        this.clearVisible = false;
        if (clearIcon != null) {
            clearIcon.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clear) {
            // Emptying the text runs afterTextChanged, which refreshes the counter and hides the
            // icon.
            editText.setText("");
        }
    }

}
