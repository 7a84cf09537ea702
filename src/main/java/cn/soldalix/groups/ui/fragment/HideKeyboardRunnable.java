/*
 * Runnable that hides the soft keyboard for the host fragment's reply field, using the host's
 * current activity.
 */
package cn.soldalix.groups.ui.fragment;

import cn.rallatra.android.framework.util.KeyboardUtils;

final class HideKeyboardRunnable implements Runnable {
    final OfficialAccountMessageFragment host;

    HideKeyboardRunnable(OfficialAccountMessageFragment fragment) {
        host = fragment;
    }

    @Override
    public final void run() {
        KeyboardUtils.hideSoftInput(host.getActivity(), host.replyEditText);
    }
}
