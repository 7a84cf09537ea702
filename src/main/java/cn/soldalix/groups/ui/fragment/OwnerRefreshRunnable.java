/*
 * Re-applies the owning GroupMembersFragment's groupName through updateGroupName, but only while
 * that fragment is still added.
 */
package cn.soldalix.groups.ui.fragment;

final class OwnerRefreshRunnable implements Runnable {
    final GroupMembersFragment.GroupNameReceiver receiver;

    OwnerRefreshRunnable(GroupMembersFragment.GroupNameReceiver self) {
        this.receiver = self;
    }

    @Override
    public final void run() {
        if (receiver.owner.isAdded()) {
            receiver.owner.updateGroupName(receiver.owner.groupName);
        }
    }
}
