package cn.soldalix.groups.ui.fragment;

import cn.rallatra.android.framework.util.KeyboardUtils;

/**
 * Gives the reply box of ViewMessageFragment the focus and the keyboard back, posted after the
 * member picker returns.
 */
final class InputFocusRunnable implements Runnable {
    final ViewMessageFragment host;

    InputFocusRunnable(ViewMessageFragment fragment) {
        host = fragment;
    }

    @Override
    public final void run() {
        // The activity is read when this runs; a detached fragment has none and nothing happens.
        KeyboardUtils.showSoftInput(host.getActivity(), host.inputEdit);
    }
}
