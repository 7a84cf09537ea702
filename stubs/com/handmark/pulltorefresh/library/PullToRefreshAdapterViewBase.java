package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Stand-in for PullToRefresh's PullToRefreshAdapterViewBase (not served), with the obfuscated
 * names the app uses: a pull-to-refresh container around an AbsListView that also reports when its
 * last item has come into view.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    private AbsListView.OnScrollListener scrollListener;
    private OnLastItemVisibleListener lastItemVisibleListener;
    private boolean lastItemVisible;

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
        watchScrolling();
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        watchScrolling();
    }

    public PullToRefreshAdapterViewBase(Context context, Mode mode) {
        super(context, mode);
        watchScrolling();
    }

    private void watchScrolling() {
        u().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                OnLastItemVisibleListener listener = lastItemVisibleListener;
                if (scrollState == SCROLL_STATE_IDLE && lastItemVisible && listener != null) {
                    listener.onLastItemVisible();
                }
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
                if (scrollListener != null) {
                    scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /** setOnScrollListener(listener) */
    public void a(AbsListView.OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        lastItemVisibleListener = listener;
    }

    /** setAdapter(adapter) */
    public void a(ListAdapter adapter) {
        u().setAdapter(adapter);
    }

    /** setOnItemClickListener(listener) */
    public void a(AdapterView.OnItemClickListener listener) {
        u().setOnItemClickListener(listener);
    }

    /*
     * The same four under their real names, which callers use too; they go through the members
     * above, so a subclass overriding those sees these calls as well.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        a(listener);
    }

    public void setAdapter(ListAdapter adapter) {
        a(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        a(listener);
    }

    /** Shows the view instead of the refreshable view while its adapter is empty. */
    public void setEmptyView(View emptyView) {
        u().setEmptyView(emptyView);
    }

    @Override
    protected boolean isReadyForPullStart() {
        T view = u();
        Adapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty() || view.getChildCount() == 0) {
            return true;
        }
        View first = view.getChildAt(0);
        return view.getFirstVisiblePosition() == 0 && first.getTop() >= view.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        T view = u();
        Adapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty() || view.getChildCount() == 0) {
            return true;
        }
        View last = view.getChildAt(view.getChildCount() - 1);
        return view.getLastVisiblePosition() >= adapter.getCount() - 1
                && last.getBottom() <= view.getHeight() - view.getPaddingBottom();
    }
}
