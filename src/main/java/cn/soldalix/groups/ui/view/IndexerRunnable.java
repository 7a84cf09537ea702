/*
 * A Runnable that, when run, asks the section tip controller it was given to hide its tip.
 */
package cn.soldalix.groups.ui.view;

final class IndexerRunnable implements Runnable {
    @Override
    public final void run() {
        listener.hideTip();
    }
    final SectionIndexerView.SectionTipController listener;

    IndexerRunnable(SectionIndexerView.SectionTipController sectiontipcontroller) {
        listener = sectiontipcontroller;
    }
}
