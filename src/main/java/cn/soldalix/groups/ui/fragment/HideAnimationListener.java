/*
 * Finishes the category list's hide animation from SelectImagesFragment.hideCategoryList by
 * clearing view animations on the mask and the list and setting both to GONE.
 */
package cn.soldalix.groups.ui.fragment;

import android.animation.Animator;
import android.view.View;

final class HideAnimationListener implements Animator.AnimatorListener {

    HideAnimationListener(SelectImagesFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {

    }

    @Override
    public final void onAnimationStart(Animator animation) {

    }

    @Override
    public final void onAnimationRepeat(Animator animation) {

    }

    /**
     * Only the end is handled, so both views stay visible while they fade and slide out.
     */
    @Override
    public final void onAnimationEnd(Animator animation) {

        fragment.mask.clearAnimation();
        fragment.mask.setVisibility(View.GONE);

        fragment.categoryList.clearAnimation();
        fragment.categoryList.setVisibility(View.GONE);
    }


    private final SelectImagesFragment fragment;

}
