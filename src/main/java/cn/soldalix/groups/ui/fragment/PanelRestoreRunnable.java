package cn.soldalix.groups.ui.fragment;

import android.view.View;

/**
 * Posted by ViewMessageFragment when the keyboard closes with no panel waiting to be shown: the
 * reply bar closes too, as after a send or a scroll.
 */
final class PanelRestoreRunnable implements Runnable {
    final ViewMessageFragment host;

    PanelRestoreRunnable(ViewMessageFragment fragment) {
        host = fragment;
    }

    @Override
    public final void run() {
        // A face panel opened in the meantime keeps the reply bar.
        if (host.footerPanel != null && !host.footerPanel.isPanelShown()) {
            host.footerPanel.setVisibility(View.GONE);
        }
    }
}
