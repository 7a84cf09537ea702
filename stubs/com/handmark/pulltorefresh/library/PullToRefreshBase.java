package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.a.FlipLoadingLayout;
import com.handmark.pulltorefresh.library.a.LoadingLayout;

/**
 * Stand-in for Chris Banes' PullToRefreshBase (Android-PullToRefresh, not served), with the
 * members the app uses. A small working pull-to-refresh container: a vertical
 * LinearLayout holding a header loading layout, the refreshable view and a footer loading layout.
 * Pulling down at the top of the view (or up at its bottom) opens the header (footer); released
 * past its content height it refreshes and calls the refresh listener; onRefreshComplete()
 * closes it again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Pulling the layout this far in pixels opens the loading layout one pixel. */
    private static final float FRICTION = 2.0f;

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING, OVERSCROLLING
    }

    public enum Orientation {
        VERTICAL
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    public interface OnPullEventListener {
        void onPullEvent(State state, Mode direction);
    }

    public interface OnRefreshListener2 {
        void onPullDownToRefresh();

        void onPullUpToRefresh();
    }

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final int touchSlop;

    private Mode mode = Mode.PULL_FROM_START;
    private Mode currentMode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    private OnRefreshListener2 refreshListener;
    private OnPullEventListener pullEventListener;

    private boolean beingDragged;
    private float initialY;
    private float lastY;

    public PullToRefreshBase(Context context) {
        this(context, null, Mode.PULL_FROM_START);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        this(context, attrs, Mode.PULL_FROM_START);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context, null, mode);
    }

    private PullToRefreshBase(Context context, AttributeSet attrs, Mode mode) {
        super(context, attrs);
        setOrientation(VERTICAL);
        this.mode = mode;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshableView = createRefreshableView(context, attrs);
        headerLayout = createLoadingLayout(context, Mode.PULL_FROM_START, null);
        footerLayout = createLoadingLayout(context, Mode.PULL_FROM_END, null);
        addView(headerLayout, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addView(refreshableView, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerLayout, -1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
    }

    /** The view that is refreshed, e.g. a ListView. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** The view can be pulled from its start: it shows its first item in full. */
    protected abstract boolean isReadyForPullStart();

    /** The view can be pulled from its end: it shows its last item in full. */
    protected abstract boolean isReadyForPullEnd();

    /** The header (PULL_FROM_START) or footer layout. */
    protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
        return new FlipLoadingLayout(context, mode, Orientation.VERTICAL, attrs);
    }

    public T getRefreshableView() {
        return refreshableView;
    }

    /** Sets the labels of the header and the footer. */
    public ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence label) {
                headerLayout.setPullLabel(label);
                footerLayout.setPullLabel(label);
            }

            @Override
            public void setRefreshingLabel(CharSequence label) {
                headerLayout.setRefreshingLabel(label);
                footerLayout.setRefreshingLabel(label);
            }

            @Override
            public void setReleaseLabel(CharSequence label) {
                headerLayout.setReleaseLabel(label);
                footerLayout.setReleaseLabel(label);
            }
        };
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isRefreshing() {
        return state == State.REFRESHING || state == State.MANUAL_REFRESHING;
    }

    public void setOnRefreshListener(OnRefreshListener2 listener) {
        refreshListener = listener;
    }

    public void setOnPullEventListener(OnPullEventListener listener) {
        pullEventListener = listener;
    }

    /** Opens the header (or the footer when only pulling from the end is allowed) and refreshes. */
    public void setRefreshing() {
        setRefreshing(true);
    }

    public void setRefreshing(boolean doScroll) {
        if (!isRefreshing()) {
            currentMode = mode.permitsPullFromStart() || !mode.permitsPullFromEnd()
                    ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
            setState(State.MANUAL_REFRESHING, doScroll);
        }
    }

    public void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET, true);
        }
    }

    /** Shows the loading layout refreshing and calls the refresh listener. */
    protected void onRefreshing(boolean doScroll) {
        LoadingLayout layout = currentLayout();
        layout.refreshing();
        setLayoutSize(layout, layout.getContentSize());
        OnRefreshListener2 listener = refreshListener;
        if (listener != null) {
            if (currentMode == Mode.PULL_FROM_END) {
                listener.onPullUpToRefresh();
            } else {
                listener.onPullDownToRefresh();
            }
        }
    }

    /*
     * A(), B(), k() and z() are switches of the original library called with fixed values; their
     * options (indicators, over-scrolling, scrolling while refreshing) do not exist in this
     * container, which always scrolls while refreshing and shows no indicator.
     */
    public void A() {
    }

    public void B() {
    }

    public void k() {
    }

    public void z() {
    }

    private LoadingLayout currentLayout() {
        return currentMode == Mode.PULL_FROM_END ? footerLayout : headerLayout;
    }

    private void setLayoutSize(View layout, int size) {
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        if (params.height != size) {
            params.height = size;
            layout.setLayoutParams(params);
        }
    }

    private void setState(State newState, boolean doScroll) {
        state = newState;
        LoadingLayout layout = currentLayout();
        switch (newState) {
            case PULL_TO_REFRESH:
                layout.pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                layout.releaseToRefresh();
                break;
            case REFRESHING:
            case MANUAL_REFRESHING:
                onRefreshing(doScroll);
                break;
            default:
                beingDragged = false;
                setLayoutSize(headerLayout, 0);
                setLayoutSize(footerLayout, 0);
                headerLayout.reset();
                footerLayout.reset();
                break;
        }
        OnPullEventListener listener = pullEventListener;
        if (listener != null) {
            listener.onPullEvent(state, currentMode);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED || isRefreshing()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastY;
                if (!beingDragged && Math.abs(dy) > touchSlop) {
                    if (dy > 0 && mode.permitsPullFromStart() && isReadyForPullStart()) {
                        currentMode = Mode.PULL_FROM_START;
                        beingDragged = true;
                    } else if (dy < 0 && mode.permitsPullFromEnd() && isReadyForPullEnd()) {
                        currentMode = Mode.PULL_FROM_END;
                        beingDragged = true;
                    }
                    if (beingDragged) {
                        initialY = lastY = event.getY();
                    }
                }
                break;
            default:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!beingDragged) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                lastY = event.getY();
                pull();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                if (state == State.RELEASE_TO_REFRESH) {
                    setState(State.REFRESHING, true);
                } else {
                    setState(State.RESET, true);
                }
                return true;
            default:
                return true;
        }
    }

    /** Opens the loading layout as far as the pull goes and tells whether releasing refreshes. */
    private void pull() {
        float distance = currentMode == Mode.PULL_FROM_END ? initialY - lastY : lastY - initialY;
        int size = Math.max(0, Math.round(distance / FRICTION));
        LoadingLayout layout = currentLayout();
        setLayoutSize(layout, size);
        int contentSize = layout.getContentSize();
        layout.onPull(size / (float) contentSize);
        if (size < contentSize) {
            if (state != State.PULL_TO_REFRESH) {
                setState(State.PULL_TO_REFRESH, true);
            }
        } else if (state != State.RELEASE_TO_REFRESH) {
            setState(State.RELEASE_TO_REFRESH, true);
        }
    }
}
