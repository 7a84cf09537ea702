package cn.soldalix.groups.util;

import android.widget.EditText;

import cn.rallatra.android.framework.util.KeyboardUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull event listener (PullToRefreshBase.OnPullEventListener) that hides the keyboard of the given input when a pull starts.
 */
final class HideKeyboardPullListener implements PullToRefreshBase.OnPullEventListener {

    private final EditText editText;

    HideKeyboardPullListener(EditText editText) {
        this.editText = editText;
    }

    @Override
    public final void onPullEvent(PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
        if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
            KeyboardUtils.hideKeyboard(editText);
        }
    }
}
