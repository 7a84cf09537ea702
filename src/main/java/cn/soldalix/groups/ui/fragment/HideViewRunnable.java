/*
 * Runnable that sets the fragment's reply panel to GONE, so it takes no layout space; the isAdded
 * check skips a fragment no longer attached.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;

final class HideViewRunnable implements Runnable {
    final CardMessageListFragment fragment;

    HideViewRunnable(CardMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        if (this.fragment.isAdded()) {
            this.fragment.replyPanel.setVisibility(View.GONE);
        }
    }
}
