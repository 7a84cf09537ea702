/*
 * Runnable that reloads messages on the receiver's this$0 fragment and then stops its
 * pull-to-refresh indicator, in that order.
 */
package cn.soldalix.groups.ui.fragment;

final class DeferredRefreshRunnable implements Runnable {
    final CardMessageListFragment.AddPersonReceiver receiver;

    DeferredRefreshRunnable(CardMessageListFragment.AddPersonReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        this.receiver.this$0.reloadMessages();
        this.receiver.this$0.pullListView.setRefreshing(false);
    }
}
