/*
 * Runnable that scrolls the host's list to the row at host.scrollOffset, placed relative to the
 * bottom of the list area above the reply field.
 */
package cn.soldalix.groups.ui.fragment;


final class ScrollToBottomRunnable implements Runnable {
    final OfficialAccountMessageFragment host;

    ScrollToBottomRunnable(OfficialAccountMessageFragment fragment) {
        host = fragment;
    }

    @Override
    public final void run() {
        int listHeight = host.listView.getHeight();
        int replyHeight = host.replyEditText.getHeight();

        // The top offset is the list height minus the reply field height minus host.scrollState: a
        // 900 px list, a 100 px field and 50 give 750.
        host.listView.getRefreshableView().setSelectionFromTop(host.scrollOffset, listHeight - replyHeight - host.scrollState);
    }
}
