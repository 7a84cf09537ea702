/*
 * LinearLayout whose selected state changes only through setSelectedState. setSelected and
 * dispatchSetSelected ignore their argument and apply the stored flag, so selection pushed down
 * from a parent such as a ListView has no effect on the layout or its children.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SelectedLinearLayoutInListView extends LinearLayout {

	public SelectedLinearLayoutInListView(Context context) {
		super(context);
	}

	public SelectedLinearLayoutInListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectedLinearLayoutInListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SelectedLinearLayoutInListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public final void setSelectedState(boolean selected) {
		this.selected = selected;
		setSelected(selected);
	}
	
	@Override
	public void dispatchSetSelected(boolean selected) {
		super.dispatchSetSelected(this.selected);
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(this.selected);
	}
	
	/**
	 * Starts as false, so the layout stays unselected until setSelectedState(true) is called.
	 */
	private boolean selected;
}
