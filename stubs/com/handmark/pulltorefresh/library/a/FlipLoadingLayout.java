package com.handmark.pulltorefresh.library.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Stand-in for PullToRefresh's FlipLoadingLayout: a loading layout whose arrow points along the
 * pull and flips round once releasing refreshes.
 */
public class FlipLoadingLayout extends LoadingLayout {

    public FlipLoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection,
                             TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);
    }

    private float baseRotation() {
        return mode == PullToRefreshBase.Mode.PULL_FROM_END ? 180f : 0f;
    }

    @Override
    protected int getDefaultDrawableResId() {
        return android.R.drawable.arrow_down_float;
    }

    @Override
    protected void onPullImpl(float scaleOfLayout) {
    }

    @Override
    protected void onLoadingDrawableSet(Drawable drawable) {
    }

    @Override
    protected void pullToRefreshImpl() {
        headerImage.setRotation(baseRotation());
    }

    @Override
    protected void refreshingImpl() {
    }

    @Override
    protected void releaseToRefreshImpl() {
        headerImage.setRotation(baseRotation() + 180f);
    }

    @Override
    protected void resetImpl() {
        headerImage.setRotation(baseRotation());
    }
}
