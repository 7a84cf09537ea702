package cn.soldalix.groups.ui.base;

/**
 * An observer of an activity's lifecycle, kept by ToastActivity and ToastFragmentActivity.
 */
interface ActivityLifecycleListener {
}
