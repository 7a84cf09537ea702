/*
 * Runs the closing of an overlay made of a dim mask and a bottom panel that holds a paged view
 * with an index bar. dismissPanel fades the mask out and slides the panel down by its own height
 * at the same time, over 250 ms. It keeps the animator set so that isAnimating can report whether
 * a close is still running. Page selections in the pager are mirrored in the index bar.
 */
package cn.soldalix.groups.ui.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import cn.rallatra.android.framework.ui.view.IndexBar;
import cn.jalrovo.gz.yuyan.R;

public class AppsEntryLayout extends MGRelativeLayout implements ViewPager.OnPageChangeListener {

    public interface PanelCloseListener {
        void onPanelClosed();
    }

    private View closeButton;

    private View maskView;

    private View panelView;

    private AppsEntryViewPager viewPager;

    private IndexBar indexBar;

    private AnimatorSet animator;

    public AppsEntryLayout(Context context) {
        super(context);
    }

    public AppsEntryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppsEntryLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * defStyleRes is not passed on; only the first three arguments reach the superclass.
     */
    public AppsEntryLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
    }

    public final void dismissPanel() {
        ObjectAnimator ala = ObjectAnimator.ofFloat(maskView, "alpha", 1f, 0f);
        ala.setInterpolator(new AccelerateInterpolator(3));
        // The slide distance is the panel's measured height. Before the panel has been measured
        // that height is 0, so the dimension resource is used instead.
        int targetY = panelView.getMeasuredHeight();
        if (targetY <= 0) {
            targetY = getResources().getDimensionPixelSize(R.dimen.apps_entry_panel_height);
        }
        ObjectAnimator oa = ObjectAnimator.ofFloat(panelView, "translationY", 0f, targetY);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ala, oa);
        animatorSet.setDuration(250L);
        // This layout is handed to the listener so it can act when the animation ends.
        animatorSet.addListener(new AppsEntryAnimListener(this));
        animatorSet.start();

        // Each call replaces this reference, and isAnimating reads it.
        animator = animatorSet;
    }

    public final boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        closeButton = findViewById(R.id.close);
        viewPager = (AppsEntryViewPager) findViewById(R.id.pager);
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
        }
        indexBar = (IndexBar) findViewById(R.id.index_bar);
        maskView = findViewById(R.id.mask);
        panelView = findViewById(R.id.panel);
        if (panelView != null) {
            // A clickable panel consumes touches on itself, so they do not reach the views behind
            // it.
            panelView.setClickable(true);
        }

    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageSelected(int position) {
        // The index bar is updated only when it exists and has entries.
        if (indexBar != null && indexBar.getIndexCount() > 0) {
            indexBar.setSelectedIndex(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
