/*
 * Runnable that loads cached group managers into the receiver's avatars bar for the current user
 * id.
 */
package cn.soldalix.groups.ui.view;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.UserInfo;

final class AvatarLoadTask implements Runnable {
    final ManagerAvatarsBar.GroupReceiver receiver;
    final String groupNumber;

    AvatarLoadTask(ManagerAvatarsBar.GroupReceiver paramValue, String paramString) {
        this.receiver = paramValue;
        this.groupNumber = paramString;
    }

    public final void run() {
        // Skips stale work: the bar may have been destroyed or switched to another group after
        // this task was queued.
        if ((!this.receiver.avatarsBar.destroyed) && (StringUtils.equalsNullSafe(groupNumber, this.receiver.avatarsBar.groupNumber)))
            this.receiver.avatarsBar.loadCachedManagers(this.groupNumber, UserInfo.getInstance().getUserId());
    }
}
