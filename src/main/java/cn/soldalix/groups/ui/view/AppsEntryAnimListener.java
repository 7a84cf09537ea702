package cn.soldalix.groups.ui.view;

import android.view.View;

/**
 * When the animation ends the panel is hidden. callback is always null with this constructor, so
 * onPanelClose is not reached from here.
 */
final class AppsEntryAnimListener implements com.nineoldandroids.a.a.a_2 {
	@Override
	public final void a() {
	}

	@Override
	public final void a(com.nineoldandroids.a.a animator) {
	}

	final AppsEntryLayout owner;
	final AppsEntryLayout.PanelCloseListener callback;

	AppsEntryAnimListener(AppsEntryLayout appsEntryLayout) {
		owner = appsEntryLayout;
		callback = null;
	}

	@Override
	public final void b(com.nineoldandroids.a.a animator) {
		owner.clearAnimation();
		owner.setVisibility(View.GONE);
		if (callback != null) {
			callback.onPanelClosed();
		}
	}
}
