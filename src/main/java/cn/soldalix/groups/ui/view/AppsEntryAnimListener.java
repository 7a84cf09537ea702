/*
 * Animator listener that hides an AppsEntryLayout once its animation ends, clearing any view
 * animation first and then notifying a PanelCloseListener when one is set; start, cancel and
 * repeat events do nothing.
 */
package cn.soldalix.groups.ui.view;

import android.animation.Animator;
import android.view.View;

final class AppsEntryAnimListener implements Animator.AnimatorListener {
	@Override
	public final void onAnimationCancel(Animator animator) {
	}

	@Override
	public final void onAnimationStart(Animator animator) {
	}

	@Override
	public final void onAnimationRepeat(Animator animator) {
	}

	final AppsEntryLayout owner;
	final AppsEntryLayout.PanelCloseListener callback;

	AppsEntryAnimListener(AppsEntryLayout appsEntryLayout) {
		owner = appsEntryLayout;
		callback = null;
	}

	@Override
	public final void onAnimationEnd(Animator animator) {
		owner.clearAnimation();
		owner.setVisibility(View.GONE);
		if (callback != null) {
			callback.onPanelClosed();
		}
	}
}
