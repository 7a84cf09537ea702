/*
 * Deferred task that shows the new-message button, skipped once the fragment is no longer added.
 */
package cn.soldalix.groups.ui.fragment;

final class RefreshRunnable implements Runnable {
    final CardMessageListFragment owner;

    RefreshRunnable(CardMessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.isAdded()) {
            owner.showNewMsgButton();
        }
    }
}
