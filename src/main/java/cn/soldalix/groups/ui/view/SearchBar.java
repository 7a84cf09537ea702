/*
 * Search field with a clear button, both found by id in onFinishInflate. Every text change is
 * reported to the SearchListener, with non-empty text passed to syncGroup and empty text reported
 * as cleared. The clear button shows only while the field has focus and holds text. Tapping it
 * empties the field, which itself triggers the cleared callback, and moves focus into the field.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jalrovo.gz.yuyan.R;

public class SearchBar extends LinearLayout implements TextWatcher, 
		View.OnClickListener, View.OnFocusChangeListener {

    public SearchBar(Context context) {
        super(context);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	public SearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SearchBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public interface SearchListener {
    	
    	public void syncGroup(String text);
    	
    	public void onSearchCleared();
    }
    
	private EditText searchEdit;
	private ImageView clearButton;
	private SearchListener searchListener;

	/**
	 * INVISIBLE rather than GONE keeps the button's space in the layout, so the field does not
	 * shift when the button appears.
	 */
	private void updateClearButton() {
		if (searchEdit.hasFocus()
				&& searchEdit.getText().length() > 0) {
			clearButton.setVisibility(View.VISIBLE);
		} else {
			clearButton.setVisibility(View.INVISIBLE);
		}
	}

	public final EditText getSearchEdit() {
		return searchEdit;
	}

	public final void setSearchListener(SearchListener searchListener) {
		this.searchListener = searchListener;
	}

	@Override
	public void afterTextChanged(Editable s) {
		final SearchListener listener = this.searchListener;
		// With no listener set, text changes do not update the clear button either; focus changes
		// still update it.
		if (listener != null) {
			String searchString = s.toString();
			if (searchString.length() > 0) {
				listener.syncGroup(searchString);
			} else {
				listener.onSearchCleared();
			}
			updateClearButton();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.clear) {
			// Setting empty text runs afterTextChanged, which calls onSearchCleared.
			searchEdit.setText("");
			if (!searchEdit.isFocused()) {
				searchEdit.requestFocus();
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		searchEdit = (EditText) findViewById(R.id.text);
		if (searchEdit != null) {
			searchEdit.addTextChangedListener(this);
			searchEdit.setOnFocusChangeListener(this);
		}
		clearButton = (ImageView) findViewById(R.id.clear);
		if (clearButton != null) {
			clearButton.setOnClickListener(this);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		updateClearButton();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
