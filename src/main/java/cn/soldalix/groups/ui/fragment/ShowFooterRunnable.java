/*
 * Posted when the layout returns to its baseline height. It restores windowView's original top
 * padding, undoing either shift, and shows the footer bar again.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;

final class ShowFooterRunnable implements Runnable {
    private final LoginFragment fragment;

    ShowFooterRunnable(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.windowView.setPadding(fragment.windowView.getPaddingLeft(), fragment.basePaddingTop,
                fragment.windowView.getPaddingRight(), fragment.windowView.getPaddingBottom());
        fragment.footerBar.setVisibility(View.VISIBLE);
    }
}
