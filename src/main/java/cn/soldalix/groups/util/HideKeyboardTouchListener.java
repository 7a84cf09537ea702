package cn.soldalix.groups.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cn.rallatra.android.framework.util.KeyboardUtils;

/**
 * Hides the keyboard of the given input when the list is touched. The touch itself is not consumed.
 */
final class HideKeyboardTouchListener implements View.OnTouchListener {

    private final EditText editText;

    HideKeyboardTouchListener(EditText editText) {
        this.editText = editText;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            KeyboardUtils.hideKeyboard(editText);
        }
        return false;
    }
}
