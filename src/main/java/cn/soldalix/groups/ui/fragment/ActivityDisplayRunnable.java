/*
 * Runnable that, when run, asks KeyboardUtils to show the soft keyboard for the fragment's
 * replyInput field in the fragment's current activity.
 */
package cn.soldalix.groups.ui.fragment;

import cn.rallatra.android.framework.util.KeyboardUtils;

final class ActivityDisplayRunnable implements Runnable {
    final CardMessageListFragment fragment;

    ActivityDisplayRunnable(CardMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        KeyboardUtils.showSoftInput(this.fragment.getActivity(), this.fragment.replyInput);
    }
}
