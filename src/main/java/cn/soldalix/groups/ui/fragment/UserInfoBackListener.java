/*
 * Callback given to Utility.logout by the profile editor's back arrow; when logout reports done,
 * it finishes the fragment's activity.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;

import cn.soldalix.groups.util.Utility;

final class UserInfoBackListener implements Utility.Callback {
    final SetUserInfoFragment fragment;

    UserInfoBackListener(SetUserInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDone() {
        Activity activity = fragment.getActivity();
        activity.finish();
    }
}
