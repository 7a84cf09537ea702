/*
 * Dialog button listener that removes one member of a GroupMembersFragment by passing its id to
 * removeMembers as a one-element array.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

final class RemoveGroupClickListener implements DialogInterface.OnClickListener {
    final GroupMembersFragment owner;

    final Long memberId;

    RemoveGroupClickListener(GroupMembersFragment owner, Long memberId) {
        this.owner = owner;
        this.memberId = memberId;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        owner.removeMembers(new long[]{memberId});
    }
}
