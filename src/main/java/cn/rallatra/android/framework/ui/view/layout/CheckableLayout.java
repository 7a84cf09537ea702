package cn.rallatra.android.framework.ui.view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A list row that a choice-mode ListView can check: its state is shown by the check box given
 * to setCheckBox.
 */
public class CheckableLayout extends LinearLayout implements Checkable
{
	private CheckBox checkBox;
	private boolean checked;

	public CheckableLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setCheckBox(CheckBox checkBox)
	{
		this.checkBox = checkBox;
		if (checkBox != null)
		{
			checkBox.setChecked(checked);
		}
	}

	@Override
	public void setChecked(boolean checked)
	{
		this.checked = checked;
		if (checkBox != null)
		{
			checkBox.setChecked(checked);
		}
	}

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public void toggle()
	{
		setChecked(!checked);
	}
}
