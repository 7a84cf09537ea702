/*
 * Lays out a paged grid of app entries above an index bar that shows the current page. Both
 * children come from the inflated layout and are found in onFinishInflate, so setItems and
 * updatePages need that to have run first. The panel registers itself as the pager's page
 * listener, and each page selection moves the index bar to that page.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.rallatra.android.framework.ui.view.IndexBar;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

public class AppsEntryPanel extends LinearLayout implements ViewPager.OnPageChangeListener {

    private AppsEntryViewPager pager;

    private IndexBar indexBar;

    public AppsEntryPanel(Context context) {
        super(context);
    }

    public AppsEntryPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppsEntryPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AppsEntryPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public final AppsEntryViewPager getPager() {
        return pager;
    }

    /**
     * Fills the pager first, then sizes the index bar to the same page count, always keeping the
     * bar visible.
     */
    public final synchronized void setItems(ArrayList items) {
        pager.setItems(items);
        updatePages(items, View.VISIBLE);
    }

    /**
     * The page count uses the same per-page limit as the pager; for example, 9 items at 8 per page
     * gives ceil(1.125) = 2 pages, and null or empty input gives 0.
     */
    public final synchronized void updatePages(ArrayList items, int when) {
        int total = 0;
        if (items != null && !items.isEmpty()) {
            total = (int) Math.ceil(items.size() / (float) AppsEntryViewPager.ITEM_LIMIT);
        }
        indexBar.setCount(total);
        // The caller's visibility, such as GONE, is applied only when there are fewer than two
        // pages; with two or more the bar is always shown.
        if (when != View.VISIBLE && total < 2) {
            indexBar.setVisibility(when);
        } else {
            indexBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Either view may be missing from the layout; only the pager is null-checked here, and
        // later calls use both without checks.
        pager = (AppsEntryViewPager) findViewById(R.id.pager);
        if (pager != null) {
            pager.addOnPageChangeListener(this);
        }
        indexBar = (IndexBar) findViewById(R.id.index_bar);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // An empty bar is left alone so a page change never points it at an index it does not
        // have.
        if (indexBar != null && indexBar.getCount() > 0) {
            indexBar.setCurrentIndex(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
