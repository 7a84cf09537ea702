package com.handmark.pulltorefresh.library;

/**
 * Stand-in for PullToRefresh's ILoadingLayout: the labels of a loading layout, or of all of them
 * through the proxy PullToRefreshBase.getLoadingLayoutProxy() gives.
 */
public interface ILoadingLayout {

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);
}
