package com.handmark.pulltorefresh.library;

/**
 * Stand-in for PullToRefresh's ILoadingLayout under its obfuscated name library.a (written a_2, as
 * a package library.a exists too): the labels of a loading layout, or of all of them through the
 * proxy PullToRefreshBase.getLoadingLayoutProxy() gives.
 */
public interface a_2 {

    /** setPullLabel(label) */
    void a(CharSequence pullLabel);

    /** setRefreshingLabel(label) */
    void b(CharSequence refreshingLabel);

    /** setReleaseLabel(label) */
    void c(CharSequence releaseLabel);
}
