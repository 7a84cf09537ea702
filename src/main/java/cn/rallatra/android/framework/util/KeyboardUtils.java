package cn.rallatra.android.framework.util;

import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Soft keyboard, focus and size helpers for views.
 */
public final class KeyboardUtils
{
	private static InputMethodManager getManager(Context context)
	{
		return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Hides the keyboard that the view's window shows. A null view does nothing.
	 */
	public static void hideSoftInput(Context context, View view)
	{
		if (context != null && view != null)
		{
			hideSoftInput(context, view.getWindowToken());
		}
	}

	public static void hideSoftInput(Context context, IBinder windowToken)
	{
		if (context != null && windowToken != null)
		{
			getManager(context).hideSoftInputFromWindow(windowToken, 0);
		}
	}

	public static void hideSoftInput(View view)
	{
		if (view != null)
		{
			hideSoftInput(view.getContext(), view);
		}
	}

	/**
	 * Keeps the keyboard hidden while the window is shown.
	 */
	public static void hideSoftInput(Window window)
	{
		if (window != null)
		{
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	public static void hideKeyboard(Context context, View view)
	{
		hideSoftInput(context, view);
	}

	public static void hideKeyboard(Context context, IBinder windowToken)
	{
		hideSoftInput(context, windowToken);
	}

	public static void hideKeyboard(View view)
	{
		hideSoftInput(view);
	}

	/**
	 * A dialog about to show keeps the keyboard hidden.
	 */
	public static void hideKeyboard(Dialog dialog)
	{
		if (dialog != null)
		{
			hideSoftInput(dialog.getWindow());
		}
	}

	public static void showSoftInput(Context context, View view)
	{
		if (context != null && view != null)
		{
			view.requestFocus();
			getManager(context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void showKeyboard(Context context, View view)
	{
		showSoftInput(context, view);
	}

	/**
	 * Takes the focus away from the group's focused child.
	 */
	public static void clearFocus(ViewGroup group)
	{
		View focused = group.findFocus();
		if (focused != null)
		{
			focused.clearFocus();
		}
	}

	/**
	 * The dialog can be closed neither by back nor by a touch outside.
	 */
	public static void disableCancel(Dialog dialog)
	{
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * A text view that only shows text never takes focus, so it never raises the keyboard.
	 */
	public static void prepareTextView(TextView textView)
	{
		textView.setFocusable(false);
		textView.setFocusableInTouchMode(false);
	}

	public static void setup(TextView textView)
	{
		prepareTextView(textView);
	}

	public static int dip2px(Context context, float dip)
	{
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()));
	}

	public static int dipToPx(Context context, float dip)
	{
		return dip2px(context, dip);
	}

	public static int dpToPx(Context context, float dip)
	{
		return dip2px(context, dip);
	}

	/**
	 * 0 when the system declares no status bar height.
	 */
	public static int getStatusBarHeight(Context context)
	{
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
