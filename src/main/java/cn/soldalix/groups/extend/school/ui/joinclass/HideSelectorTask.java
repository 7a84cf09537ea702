/*
 * Hides JoinClassFragment's education start selector if it is showing; onKeyboardHeight posts it
 * so the picker closes when the keyboard opens.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.view.View;

final class HideSelectorTask implements Runnable {

    final JoinClassFragment fragment;

    HideSelectorTask(JoinClassFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        if (fragment.eduSelector != null && fragment.eduSelector.getVisibility() == View.VISIBLE) {
            fragment.eduSelector.setVisibility(View.GONE);
        }
    }
}
