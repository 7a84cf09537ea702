package cn.soldalix.groups.ui.base;

/**
 * An observer of a fragment's lifecycle, kept by ToastFragment.
 */
interface FragmentLifecycleListener {
}
