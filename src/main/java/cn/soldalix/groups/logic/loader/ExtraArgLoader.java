package cn.soldalix.groups.logic.loader;

import android.content.Context;

import java.util.ArrayList;

import cn.soldalix.groups.logic.UnreadCountManager;
import cn.soldalix.groups.logic.provider.CacheContract;

/**
 * Loads the unread counts (UnreadCountManager.UnreadResult) of a group for a user, leaving out
 * the groups in which notifications are off (the extra argument, set before each load). Reloads
 * when the Unread rows change.
 */
public final class ExtraArgLoader extends ObservingLoader {

    private final String userId;

    private final String groupNumber;

    private ArrayList<String> disturbGroups;

    public ExtraArgLoader(Context context, String userId, String groupNumber) {
        super(context, CacheContract.Ur.URI);
        this.userId = userId;
        this.groupNumber = groupNumber;
        setUpdateThrottle(500);
    }

    public void setDisturbGroups(ArrayList<String> disturbGroups) {
        this.disturbGroups = disturbGroups;
    }

    @Override
    public Object loadInBackground() {
        return new UnreadCountManager(getContext()).queryUnread(userId, groupNumber, disturbGroups);
    }
}
