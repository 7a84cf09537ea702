/*
 * Wraps an EditText and a clear icon in one container, showing the icon only while the field has
 * focus and holds text, and emptying the field when the icon is tapped. With the clearable
 * attribute on (its default), init inflates a layout into the container and binds the two children
 * at once; with it off, the children come from the view's own XML content and are bound in
 * onFinishInflate. The container is its own focus listener, so focus landing on it is passed on to
 * the field.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.jalrovo.gz.yuyan.AttrIds;
import cn.jalrovo.gz.yuyan.R;

public class ClearableEditView extends NoDispatchSetPressedLinearLayout implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {

    private EditText editText;
    private ImageView clearIcon;
    private int layoutResId;
    /**
     * Visibility the icon falls back to when the field is empty or unfocused; GONE unless
     * setClearInvisible switches it to INVISIBLE, which keeps the icon's space in the row.
     */
    private int clearVisibility = GONE;
    private boolean clearable;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only when clearable is false, because init then skips inflating and the text and clear
        // children exist only once the XML content is inflated.
        if (!clearable) {
            bindViews();
        }
    }

    public ClearableEditView(Context context) {
        super(context);
        init(context, null);
    }

    public ClearableEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ClearableEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(21)
    public ClearableEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOnFocusChangeListener(this);
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.Styleable.attrGroupB);
        // Index 0 of the attribute group is the clearable flag (default true) and index 1 the
        // layout to inflate; the TypedArray is recycled on both paths before returning.
        clearable = a.getBoolean(0, true);
        if (!clearable) {
            a.recycle();
            return;
        }
        layoutResId = a.getResourceId(1, R.layout.edit_text_with_clear_icon);
        a.recycle();
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, layoutResId, this);
        bindViews();
    }

    private void bindViews() {
        editText = (EditText) findViewById(R.id.text);
        clearIcon = (ImageView) findViewById(R.id.clear);
        if (editText != null) {
            editText.setOnFocusChangeListener(this);
            editText.addTextChangedListener(this);
        }

        if (clearIcon != null) {
            clearIcon.setOnClickListener(this);
        }
    }

    public void setClearInvisible() {
        // Takes effect at the next updateClearVisibility call, after a text or focus change, not
        // right away.
        clearVisibility = INVISIBLE;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateClearVisibility();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clear ) {
            editText.setText("");
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus changes on the field refresh the icon; focus on the container itself is handed to
        // the field, so focusing the row starts editing.
        if (v == editText) {
            updateClearVisibility();
        } else if (v == this) {
            if (hasFocus) {
                editText.requestFocus();
            }
        }
    }

    private void updateClearVisibility() {
        if (clearIcon == null) {
            return;
        }
        // Example: a focused field holding "ab" shows the icon; losing focus or deleting both
        // characters sets the fallback visibility.
        if (!editText.hasFocus() || editText.getText().length() <= 0) {
            clearIcon.setVisibility(clearVisibility);
        } else {
            clearIcon.setVisibility(VISIBLE);
        }
    }
}
