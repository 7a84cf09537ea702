/*
 * Completion callback for Utility.logout that finishes the fragment's hosting activity once
 * logging out reports done.
 */
package cn.soldalix.groups.ui.fragment;

import cn.soldalix.groups.util.Utility;

final class LogoutExitListener implements Utility.Callback {
    final SettingsFragment owner;

    LogoutExitListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onDone() {
        owner.getActivity().finish();
    }
}
