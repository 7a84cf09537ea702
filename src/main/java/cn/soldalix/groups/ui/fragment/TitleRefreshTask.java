/*
 * Runnable that copies the receiver's owner group name into its title view, using an empty string
 * for null, only while that fragment is still added.
 */
package cn.soldalix.groups.ui.fragment;

import cn.rallatra.android.framework.util.StringUtils;

final class TitleRefreshTask implements Runnable {
    final CrmClientInfoFragment.GroupNameReceiver receiver;

    TitleRefreshTask(CrmClientInfoFragment.GroupNameReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        if (receiver.owner.isAdded()) {
            receiver.owner.titleText.setText(StringUtils.nullToEmpty(receiver.owner.groupName));
        }
    }
}
