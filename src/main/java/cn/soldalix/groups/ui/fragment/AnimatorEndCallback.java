/*
 * Animator listener that passes the end of an animation to CardMessageListFragment through its
 * static access$2800 hook, using the fragment held since construction.
 */
package cn.soldalix.groups.ui.fragment;

import android.animation.Animator;

/**
 * Only onAnimationEnd does work, delegating to the fragment. The other callbacks are empty.
 */
final class AnimatorEndCallback implements Animator.AnimatorListener {
    final CardMessageListFragment fragment;

    AnimatorEndCallback(CardMessageListFragment fragment) {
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
        // This also runs for a cancelled animation, since Animator reports cancel followed by end.
        CardMessageListFragment.access$2800(this.fragment);
    }
}
