/*
 * Scrolls the card message list to item scrollOffset, placed relative to the reply editor.
 */
package cn.soldalix.groups.ui.fragment;

import android.widget.ListView;

final class ScrollRestoreRunnable implements Runnable {
    final CardMessageListFragment owner;

    ScrollRestoreRunnable(CardMessageListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int listHeight = owner.pullListView.getHeight();
        int editorHeight = owner.replyEditor.getHeight();
        ListView listView = owner.pullListView.getRefreshableView();
        // Top offset is listHeight - editorHeight - scrollTarget, e.g. 1000 - 200 - 100 = 700
        // pixels.
        listView.setSelectionFromTop(owner.scrollOffset, listHeight - editorHeight - owner.scrollTarget);
    }
}
