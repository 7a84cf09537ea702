/*
 * Runnable that hides the record button's popup window if it is still showing when the task runs.
 */
package cn.soldalix.groups.ui.view;

final class DismissPopupTask implements Runnable {
    final LongPressRecordButton button;

    DismissPopupTask(LongPressRecordButton paramValue) {
        this.button = paramValue;
    }

    public final void run() {
        if (this.button.popupWindow.isShowing())
            this.button.popupWindow.dismiss();
    }
}
