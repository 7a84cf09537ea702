package cn.soldalix.groups.logic.loader;

import android.content.Context;

import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;

/**
 * Loads the system notices of one kind (iAction) stored for a user, newest first, and reloads
 * when SysMsg changes.
 */
public final class MessageListLoader extends ObservingLoader {

    private final String messageType;

    private final String ownerId;

    public MessageListLoader(Context context, String messageType, String ownerId) {
        super(context, CacheContract.Smsg.URI);
        this.messageType = messageType;
        this.ownerId = ownerId;
        setUpdateThrottle(500);
    }

    @Override
    public Object loadInBackground() {
        return DataHelper.Notice.queryByType(getContext(), messageType, ownerId);
    }
}
