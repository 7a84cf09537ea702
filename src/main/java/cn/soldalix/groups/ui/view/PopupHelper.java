/*
 * Tracks an optional popup window and hides it when it is showing; hidePopup and dismissPopup
 * behave the same way.
 */
package cn.soldalix.groups.ui.view;

import android.widget.PopupWindow;

public final class PopupHelper {
	private PopupWindow popupWindow;

	public final boolean isPopupShowing() {
		return (this.popupWindow != null) && (this.popupWindow.isShowing());
	}

	public final void dismissPopup() {
		if ((this.popupWindow != null) && (this.popupWindow.isShowing()))
			this.popupWindow.dismiss();
	}

	public final void hidePopup() {
		dismissPopup();
	}
}
