/*
 * Runnable that selects the last item of the given IMListView, doing nothing when the list is
 * empty.
 */
package cn.soldalix.groups.ui.view;

final class ScrollToBottomTask implements Runnable {
    final IMListView list;

    ScrollToBottomTask(IMListView listView) {
        list = listView;
    }

    public final void run() {
        int count = list.getCount();
        if (count > 0) {
            list.setSelection(count - 1);
        }
    }
}
