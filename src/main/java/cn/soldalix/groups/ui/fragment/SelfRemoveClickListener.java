/*
 * Bound to the Cancel button of the manager-removal confirm dialog. It removes nothing; it only
 * re-runs refreshPermission for the current user, so the grid mode is recomputed.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

import cn.soldalix.groups.logic.UserInfo;

final class SelfRemoveClickListener implements DialogInterface.OnClickListener {
    final GroupManagersFragment owner;

    SelfRemoveClickListener(GroupManagersFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.refreshPermission(UserInfo.getInstance().getUserId());
    }
}
