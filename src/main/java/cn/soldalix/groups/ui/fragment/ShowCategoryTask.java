/*
 * Posted on the category list when it opens: shows the mask and the list, then over 200 ms fades
 * the mask in and slides the list up from its measured height.
 */
package cn.soldalix.groups.ui.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

final class ShowCategoryTask implements Runnable {

    ShowCategoryTask(SelectImagesFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public final void run() {

        fragment.mask.setVisibility(View.VISIBLE);
        fragment.categoryList.setVisibility(View.VISIBLE);

        ObjectAnimator maskA = ObjectAnimator.ofFloat(fragment.mask, "alpha", 0.0f, 1.0f);
        ObjectAnimator listA =
                ObjectAnimator.ofFloat(fragment.categoryList, "translationY",
                        fragment.categoryList.getMeasuredHeight(), 0);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(maskA, listA);
        set.setDuration(200L);
        set.start();
    }


    private final SelectImagesFragment fragment;

}
