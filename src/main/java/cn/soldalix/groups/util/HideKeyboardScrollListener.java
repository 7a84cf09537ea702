package cn.soldalix.groups.util;

import android.widget.AbsListView;
import android.widget.EditText;

import cn.rallatra.android.framework.util.KeyboardUtils;

/**
 * Hides the keyboard of the given input as soon as the list starts to scroll.
 */
final class HideKeyboardScrollListener implements AbsListView.OnScrollListener {

    private final EditText editText;

    HideKeyboardScrollListener(EditText editText) {
        this.editText = editText;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            KeyboardUtils.hideKeyboard(editText);
        }
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
