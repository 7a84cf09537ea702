/*
 * Confirm-button listener for manager removal. It parses the stored string relation id to a long
 * and calls setManager with false.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

final class RemoveManagerClickListener implements DialogInterface.OnClickListener {
    final GroupManagersFragment owner;
    final String memberId;

    RemoveManagerClickListener(GroupManagersFragment owner, String memberId) {
        this.owner = owner;
        this.memberId = memberId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.setManager(Long.parseLong(memberId), false);
    }
}
