package cn.soldalix.groups.ui.fragment;

import android.view.View;

final class HideAnimationListener implements com.nineoldandroids.a.a.a_2 {

    HideAnimationListener(SelectImagesFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public final void a() {

    }

    @Override
    public final void a(com.nineoldandroids.a.a animation) {

    }

    /**
     * Sets mask and list GONE, so handleBackPressed stops consuming back and the list no longer
     * intercepts touches.
     */
    @Override
    public final void b(com.nineoldandroids.a.a animation) {

        fragment.mask.clearAnimation();
        fragment.mask.setVisibility(View.GONE);

        fragment.categoryList.clearAnimation();
        fragment.categoryList.setVisibility(View.GONE);
    }


    private final SelectImagesFragment fragment;

}
