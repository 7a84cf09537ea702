/*
 * A pull-to-refresh list that replaces the pull-from-start loading header with a layout whose
 * inner content is hidden and whose pull, refresh and reset hooks do nothing; other modes use the
 * parent's loading layout.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.jalrovo.gz.yuyan.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.a.LoadingLayout;

public class MGPullToRefreshListView extends MGSwipeRefreshListView {

    public MGPullToRefreshListView(Context context) {
        super(context);
    }

    public MGPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MGPullToRefreshListView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
    }

    @Override
    protected final LoadingLayout createLoadingLayout(Context context,
                        PullToRefreshBase.Mode mode, TypedArray attrs) {
        // Only the pull-from-start header is replaced; every other mode falls through to the
        // parent's layout.
        if (mode == PullToRefreshBase.Mode.PULL_FROM_START) {
            return new PullHeaderLayout(context, mode,
                    PullToRefreshBase.Orientation.VERTICAL, attrs);
        } else {
            return super.createLoadingLayout(context, mode, attrs);
        }
    }

    /** Pull-from-start header whose inner content is hidden */
    private final static class PullHeaderLayout extends LoadingLayout {

        public PullHeaderLayout(Context context, PullToRefreshBase.Mode mode,
                                PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
            super(context, mode, scrollDirection, attrs);
            // The inner frame is hidden, and its background is still set, so it carries the
            // title-bar look if anything makes it visible.
            findViewById(R.id.fl_inner).setVisibility(GONE);
            findViewById(R.id.fl_inner).setBackgroundResource(R.drawable.bg_title_bar);
        }

        @Override
        protected final int getDefaultDrawableResId() {
            // A transparent drawable, so no loading icon is drawn in the header.
            return R.drawable.transparent;
        }

        /**
         * This and the hooks below are empty, so pulling, refreshing and resetting change nothing
         * in the header.
         */
        @Override
        protected final void onPullImpl(float scaleOfLayout) {
        }

        @Override
        protected final void onLoadingDrawableSet(Drawable drawable) {
        }

        @Override
        protected final void pullToRefreshImpl() {
        }

        @Override
        protected final void refreshingImpl() {
        }

        @Override
        protected final void releaseToRefreshImpl() {
        }

        @Override
        protected final void resetImpl() {
        }
    }
}
