/*
 * Creates a BaseFragment subclass whose only added behavior is receiving the given Bundle as its
 * arguments.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;

import cn.soldalix.groups.ui.base.BaseFragment;

public final class BundleFragment extends BaseFragment {

	public static BundleFragment newInstance(Bundle bundle) {
        BundleFragment f = new BundleFragment();
        f.setArguments(bundle);
        return f;
    }
}
