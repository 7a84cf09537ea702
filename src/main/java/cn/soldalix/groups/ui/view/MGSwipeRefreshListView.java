/*
 * Wraps the pull-to-refresh list so that the header handles pull-down refresh and a footer row
 * handles loading the next page. The footer loads a page when tapped, or when a scroll brings the
 * end of the list within preloadCount rows. Refresh requests go out through LoadListener.onRefresh
 * and page requests through onLoadMore. The caller ends them with showLoadMore, showLoadToEnd or
 * onRefreshComplete. The loading flag is shared by the scroll listener, footer click,
 * setFooterVisible and the show methods, and stops a second page request from starting while one
 * is pending. Library pull states are translated into the public State enum for an optional
 * StateChangeListener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jalrovo.gz.yuyan.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.a.FlipLoadingLayout;
import com.handmark.pulltorefresh.library.a.LoadingLayout;

/**
 * 支持上拉刷新和加载下一页的列表视图
 */
public class MGSwipeRefreshListView extends PullToRefreshListView implements
        View.OnClickListener,
        PullToRefreshBase.OnLastItemVisibleListener,
        PullToRefreshBase.OnPullEventListener,
        PullToRefreshBase.OnRefreshListener2 {
    /**
     * Public mirror of the library's refresh states that is passed to StateChangeListener. Any
     * library state not listed in the switch in onPullEvent is reported as RESET.
     */
    public enum State {
        
        /**
         * 中立状态，默认状态
         */
        RESET(0x0),
        
        /**
         * 可刷新状态
         */
        PULL_TO_REFRESH(0x1),
        
        /**
         * 释放刷新状态
         */
        RELEASE_TO_REFRESH(0x2),
        
        /**
         * 刷新中
         */
        REFRESHING(0x8),
        
        /**
         * 带动画的手工刷新，效果与正常刷新一致，相当于用户下拉到刷新位置
         */
        MANUAL_REFRESHING(0x9),
        
        /**
         * 超越滚动
         */
        OVERSCROLLING(0x10);
        
        private int mIntValue;
        State(int iValue) {
            mIntValue = iValue;
        }
    }

    /**
     * Receives both kinds of request with this view as the argument: onRefresh comes from
     * onPullDownToRefresh and onLoadMore comes from loadMore.
     */
    public interface LoadListener {
        public void onRefresh(MGSwipeRefreshListView listView);
        public void onLoadMore(MGSwipeRefreshListView listView);
    }

    /**
     * headerView is true only when the pull direction is PULL_FROM_START, and state is the value
     * mapped in onPullEvent.
     */
    public interface StateChangeListener {
        public void onStateChanged(boolean headerView, State state);
    }

    public interface LoadEventListener {
    }

    /**
     * Each constructor runs initView after the library's own setup, so the footer and the header
     * labels exist before the view is used.
     */
    public MGSwipeRefreshListView(Context context) {
        super(context);
        initView();
    }

    public MGSwipeRefreshListView(Context context, Mode mode) {
        super(context, mode);
        initView();
    }

    public MGSwipeRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * The header text setup must stay after headerLayout is assigned, because setLoadingText
     * writes through headerLayout. The scroll listener registered here drives load-more. Listeners
     * set later through setOnScrollListener only receive the events it forwards.
     */
    private void initView() {
        A();
        B();
        z();
        // Registered on super so that this view handles its own last-item callback.
        super.setOnLastItemVisibleListener(this);
        // Uses super because the overridden setOnScrollListener only stores an external listener,
        // so this is the one listener the list itself holds.
        super.setOnScrollListener(new EndlessScrollListener());
        k();
        setOnRefreshListener(this);
        setOnPullEventListener(this);

        final Context context = getContext();
        // Footer labels for its three states: loading in progress, tappable, and no more pages.
        loadingMoreText = context.getString(R.string.loading_more);
        loadMoreText = context.getString(R.string.load_more);
        loadToEndText = context.getString(R.string.load_to_end);

        // The list is passed only for layout params (attach is false); addFooterView below does
        // the attaching.
        final View view = LayoutInflater.from(getContext()).inflate(
                R.layout.footer_loading_view, (ViewGroup) getRefreshableView(), false);
        footerView = view.findViewById(R.id.footer_loading_view);
        footerView.setOnClickListener(this);
        // The footer starts hidden, and loadMore does nothing while it is GONE.
        // setLoadMoreEnabled(true), or setMode with BOTH or PULL_FROM_END, shows it.
        footerView.setVisibility(View.GONE);
        footerText = (TextView) view.findViewById(R.id.text);
        footerProgress = (ProgressBar) view.findViewById(R.id.progress);

        ((ListView) getRefreshableView()).addFooterView(view, null, false);
        footerText.setText(loadMoreText);

        headerLayout = getLoadingLayoutProxy();
        final String pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
        headerLayout.setPullLabel(pullLabel);
        final String refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
        setLoadingText(refreshingLabel);
        final String releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
        headerLayout.setReleaseLabel(releaseLabel);
    }

    /**
     * Starts loadMore from the scroll position. atBottom latches once the end zone is reached, so
     * one stay in that zone requests at most one page.
     */
    private final class EndlessScrollListener implements AbsListView.OnScrollListener {

        /**
         * Set by onScrollStateChanged, where only touch scrolling and flinging count as scrolling.
         */
        private boolean scrolling;

        /**
         * Latches after a load is requested or the last rows come into view, and resets only when
         * the visible range leaves the preload zone.
         */
        private boolean atBottom;



        @Override
        public final void onScroll(AbsListView view,
                                   int firstVisibleItem,
                                   int visibleItemCount,
                                   int totalItemCount) {
            if (preloadCount >= 0) {
                // With preloadCount 2 and totalItemCount 20 the threshold is 20 - 1 - 2 = 17, so
                // first 10 with 7 visible (17) is inside the zone and first 9 with 7 visible (16)
                // is outside it.
                if (firstVisibleItem + visibleItemCount >= (totalItemCount - 1 - preloadCount)) {
                    if (!atBottom) {
                        // Reaching the last rows latches atBottom even when not scrolling, so the
                        // same stay in the zone will not start a load later.
                        if (firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
                            atBottom = true;
                        }

                        // 只有在滚动状态才能更多
                        if (scrolling && loadMoreEnabled) {
                            // Latched before calling loadMore so further scroll events inside the
                            // zone do not call it again.
                            atBottom = true;
                            loadMore();
                        }
                    }
                } else {
                    atBottom = false;
                }
            }

            // The external listener gets every event after this class has handled it, whatever
            // preloadCount is.
            if (externalScrollListener != null) {
                externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        @Override
        public final void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any other state, including idle, clears scrolling.
            if (scrollState == SCROLL_STATE_FLING
                    || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                scrolling = true;
            } else {
                scrolling = false;
            }

            if (externalScrollListener != null) {
                externalScrollListener.onScrollStateChanged(view, scrollState);
            }
        }
    }

    // 小于0时滚动到底部不会自动加载更多
    private int preloadCount = -1;



    /**
     * Set by enableFooterText. When it is true, onRefreshing also copies the header's refreshing
     * label into a visible footer and marks loading.
     */
    private boolean footerArmed;

    /**
     * Gates only scroll-triggered loads. Footer taps go through loadMore, which checks the
     * footer's visibility and clickability instead.
     */
    private boolean loadMoreEnabled;

    private boolean pullEnabled;

    /**
     * Set by loadMore, and by onRefreshing when footerArmed is true. Cleared by showLoadMore,
     * showLoadToEnd and setFooterVisible(false).
     */
    private boolean loading;
    
    private LoadListener loadListener;

    /**
     * Listener passed to setOnScrollListener.
     */
    private AbsListView.OnScrollListener externalScrollListener;

    private StateChangeListener stateListener;

    private LoadEventListener eventListener;

    /**
     * The mode as the caller asked for it, before setMode translates it. getMode falls back to the
     * library's mode while this is null.
     */
    private Mode mode;

    /**
     * Last header refreshing label, reused for the footer in onRefreshing.
     */
    private CharSequence lastText;

    private CharSequence loadingMoreText;

    private CharSequence loadMoreText;

    private CharSequence loadToEndText;

    private View footerView;

    private TextView footerText;

    private ProgressBar footerProgress;

    /**
     * Proxy from getLoadingLayoutProxy, assigned in initView and written by setLoadingText.
     */
    private ILoadingLayout headerLayout;

    /**
     * Runs only when idle, with the footer visible and clickable, and super.isRefreshing()
     * false. loading stays true until showLoadMore, showLoadToEnd or hiding the footer, and the
     * unclickable footer blocks taps meanwhile.
     */
    public final synchronized void loadMore() {
        if (!loading && footerView != null && footerView.getVisibility() == View.VISIBLE) {
            if (footerView.isClickable()) {
                if (!super.isRefreshing()) {
                    loading = true;
                    footerText.setText(loadingMoreText);
                    footerView.setClickable(false);
                    footerProgress.setVisibility(View.VISIBLE);

                    if (loadListener != null) {
                        // The listener runs inside this synchronized method, with the footer
                        // already showing progress and no longer clickable.
                        loadListener.onLoadMore(this);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        loadMore();
    }

    /**
     * Hiding also clears loading, so the next show allows taps and scroll loads again. Showing
     * leaves the text, clickability and loading as they were.
     */
    private void setFooterVisible(boolean flag) {
        if (flag) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
            loading = false;
        }
    }

    @Override
    protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
        // Supplies the loading layouts in the flip style, with this class's own arrow drawable.
        return new FlipHeaderLayout(context, mode, Orientation.VERTICAL, attrs);
    }

    @Override
    public final void onPullDownToRefresh() {
        if (loadListener != null) {
            loadListener.onRefresh(this);
        }
    }

    /**
     * Number of extra rows before the end at which scrolling starts a load. Any negative value
     * turns automatic loading off, and 0 means only the final rows.
     */
    public final void setPreloadCount(int preloadCount) {
        this.preloadCount = preloadCount;
    }

    @Override
    public final void setOnScrollListener(
            android.widget.AbsListView.OnScrollListener listener) {
        externalScrollListener = listener;
    }

    public final void setEventListener(LoadEventListener listener) {
        eventListener = listener;
    }

    public final void setStateListener(StateChangeListener listener) {
        stateListener = listener;
    }

    public final void setLoadListener(LoadListener listener) {
        loadListener = listener;
    }

    /**
     * The requested mode is stored and returned by getMode(), but the library never gets a
     * pull-from-end mode because the footer handles end loading. BOTH becomes PULL_FROM_START and
     * PULL_FROM_END becomes DISABLED. Other modes leave the footer's visibility unchanged.
     */
    @Override
    public final void setMode(Mode mode) {
        this.mode = mode;

        if (mode == Mode.BOTH || mode == Mode.PULL_FROM_END) {
            setFooterVisible(true);
        }

        if (mode == Mode.BOTH) {
            mode = Mode.PULL_FROM_START;
        } else if (mode == Mode.PULL_FROM_END) {
            mode = Mode.DISABLED;
        }

        super.setMode(mode);
    }

    @Override
    public final void onPullEvent(PullToRefreshBase.State state, Mode direction) {
        // Read once so that the null check and the call use the same listener.
        StateChangeListener l = stateListener;
        if (l != null) {
            State s;
            switch (state) {
                case PULL_TO_REFRESH:
                    s = State.PULL_TO_REFRESH;
                    break;
                case RELEASE_TO_REFRESH:
                    s = State.RELEASE_TO_REFRESH;
                    break;
                case REFRESHING:
                    s = State.REFRESHING;
                    break;
                case MANUAL_REFRESHING:
                    s = State.MANUAL_REFRESHING;
                    break;
                case OVERSCROLLING:
                    s = State.OVERSCROLLING;
                    break;
                default:
                    s = State.RESET;
                    break;
            }

            // Example: pulling down from the top past the release point reports (true,
            // RELEASE_TO_REFRESH).
            l.onStateChanged(direction == Mode.PULL_FROM_START, s);
        }
    }

    /**
     * Stores the text so that onRefreshing can copy it into the footer, then sets it as the
     * header's refreshing label.
     */
    public final void setLoadingText(CharSequence text) {
        lastText = text;
        headerLayout.setRefreshingLabel(lastText);
    }

    /**
     * Goes through setMode, so this replaces a stored BOTH or PULL_FROM_END mode while the footer
     * keeps its current visibility.
     */
    public final void setPullRefreshEnabled(boolean enabled) {
        pullEnabled = enabled;

        if (!enabled) {
            setMode(Mode.DISABLED);
        } else {
            setMode(Mode.PULL_FROM_START);
        }
    }

    @Override
    public final void onPullUpToRefresh() {

    }

    /**
     * Turns scroll loading and the footer on or off together. Disabling hides the footer and
     * clears loading. Enabling shows the footer but does not reset its text or clickability.
     */
    public final void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        setFooterVisible(loadMoreEnabled);
    }

    /**
     * Ends a page load when there are no more pages. The footer stays visible but unclickable, so
     * loadMore refuses both taps and scroll loads until showLoadMore.
     */
    public final void showLoadToEnd() {
        footerProgress.setVisibility(View.GONE);
        footerText.setText(loadToEndText);
        footerView.setClickable(false);
        loading = false;
    }

    @Override
    public final void setRefreshing(boolean doSmoothScroll) {
        super.setRefreshing(doSmoothScroll);
    }

    @Override
    protected final void onRefreshing(boolean flag) {
        super.onRefreshing(flag);

        // When armed and the footer is visible, a header refresh also puts the refreshing label in
        // the footer and sets loading. That blocks loadMore until showLoadMore, showLoadToEnd or
        // hiding the footer.
        if (footerArmed) {
            if (footerView != null && footerView.getVisibility() == View.VISIBLE && lastText != null) {
                loading = true;
                footerText.setText(lastText);
            }
        }
    }

    @Override
    public final boolean isRefreshing() {
        return super.isRefreshing();
    }

    @Override
    public final Mode getMode() {
        // Falls back to the library's mode until setMode has been called.
        final Mode m = mode;
        if (m != null) {
            return m;
        }

        return super.getMode();
    }

    @Override
    public final void setRefreshing() {
        super.setRefreshing();
    }

    /**
     * Ends both kinds of load at once: it completes any header refresh, then returns the footer to
     * its tappable label and clears loading so loadMore can run again.
     */
    public final void showLoadMore() {
        super.onRefreshComplete();
        footerProgress.setVisibility(View.GONE);
        footerText.setText(loadMoreText);
        footerView.setClickable(true);
        loading = false;
    }

    @Override
    public final void onRefreshComplete() {
        super.onRefreshComplete();
    }

    /**
     * A one-way switch, since nothing here clears footerArmed.
     */
    public final void enableFooterText() {
        footerArmed = true;
    }

    @Override
    public final void onLastItemVisible() {
        LoadEventListener eventListener = this.eventListener;
    }

    /**
     * Flip loading layout whose only change is the default arrow drawable.
     */
    private static final class FlipHeaderLayout extends FlipLoadingLayout {
        public FlipHeaderLayout(Context context, Mode mode,
                Orientation scrollDirection, TypedArray attrs) {
            super(context, mode, scrollDirection, attrs);
        }

        @Override
        protected final int getDefaultDrawableResId() {
            return R.drawable.ic_ptr_flip_top;
        }
    }
}
