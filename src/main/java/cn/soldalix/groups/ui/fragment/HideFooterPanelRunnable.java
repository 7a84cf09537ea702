/*
 * Hides the fragment's footer panel when run, but only while the fragment is still added, so
 * running it after removal does nothing.
 */
package cn.soldalix.groups.ui.fragment;

import android.view.View;

final class HideFooterPanelRunnable implements Runnable  {

    HideFooterPanelRunnable(ViewMessageFragment fragment) {
        this.fragment = fragment;
    }

    private final ViewMessageFragment fragment;

    @Override
    public void run() {
        if (fragment.isAdded()) {
            fragment.footerPanel.setVisibility(View.GONE);
        }
    }
}
