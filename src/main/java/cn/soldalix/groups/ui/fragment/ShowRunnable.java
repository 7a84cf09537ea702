/*
 * Shows the soft keyboard for ViewMessageFragment's input field, using the fragment's current
 * activity at the time it runs.
 */
package cn.soldalix.groups.ui.fragment;

import cn.rallatra.android.framework.util.KeyboardUtils;

final class ShowRunnable implements Runnable  {

    ShowRunnable(ViewMessageFragment fragment) {
        this.fragment = fragment;
    }

    private final ViewMessageFragment fragment;

    @Override
    public void run() {
        KeyboardUtils.showKeyboard(fragment.getActivity(), fragment.inputEdit);
    }
}
