/*
 * Positive-button handler for the logout confirmation dialog; any click calls back into the
 * fragment's logout.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

final class LogoutConfirmListener implements DialogInterface.OnClickListener {
    final SettingsFragment owner;

    LogoutConfirmListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.logout();
    }
}
