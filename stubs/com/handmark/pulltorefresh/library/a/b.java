package com.handmark.pulltorefresh.library.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Stand-in for PullToRefresh's FlipLoadingLayout under its obfuscated name library.a.b: a loading
 * layout whose arrow points along the pull and flips round once releasing refreshes.
 */
public class b extends d {

    public b(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection,
             TypedArray attrs) {
        super(context, mode, scrollDirection, attrs);
    }

    private float baseRotation() {
        return mode == PullToRefreshBase.Mode.PULL_FROM_END ? 180f : 0f;
    }

    @Override
    protected int a() {
        return android.R.drawable.arrow_down_float;
    }

    @Override
    protected void a(float scaleOfLayout) {
    }

    @Override
    protected void a(Drawable drawable) {
    }

    @Override
    protected void b() {
        headerImage.setRotation(baseRotation());
    }

    @Override
    protected void c() {
    }

    @Override
    protected void d() {
        headerImage.setRotation(baseRotation() + 180f);
    }

    @Override
    protected void e() {
        headerImage.setRotation(baseRotation());
    }
}
