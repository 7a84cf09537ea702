/*
 * Click listener for one tab that switches the strip's view pager to that tab's fixed index.
 */
package cn.soldalix.groups.ui.view;

import android.view.View;

final class TabClickListener implements View.OnClickListener {
    final PagerSlidingTabStrip strip;
    final int index;

    TabClickListener(PagerSlidingTabStrip pagertabstrip, int paramInt) {
        strip = pagertabstrip;
        index = paramInt;
    }

    public void onClick(View v) {
        strip.pager.setCurrentItem(index);
    }
}
