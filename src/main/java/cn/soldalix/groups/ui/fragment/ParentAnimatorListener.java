package cn.soldalix.groups.ui.fragment;

import android.animation.Animator;

/**
 * Only onAnimationEnd does work, handing off to the fragment's onParentAnimationEnd. The other
 * callbacks are empty.
 */
final class ParentAnimatorListener implements Animator.AnimatorListener {
    final CardMessageListFragment fragment;

    ParentAnimatorListener(CardMessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationCancel(Animator paramAnimator) {
    }

    @Override
    public final void onAnimationStart(Animator paramAnimator) {
    }

    @Override
    public final void onAnimationRepeat(Animator paramAnimator) {
    }

    @Override
    public final void onAnimationEnd(Animator paramAnimator) {
        this.fragment.onParentAnimationEnd();
    }
}
