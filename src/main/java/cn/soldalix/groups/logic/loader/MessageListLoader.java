package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;

import java.util.List;

import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;

/**
 * Loads the system notices of one kind (iAction) stored for a user, newest first, and reloads
 * when SysMsg changes.
 */
public final class MessageListLoader extends BaseLoader {

    private final String messageType;

    private final String ownerId;

    private List<DataHelper.Notice> results;

    private ForceLoadContentObserver observer;

    public MessageListLoader(Context context, String messageType, String ownerId) {
        super(context);
        this.messageType = messageType;
        this.ownerId = ownerId;
        setUpdateThrottle(500);
    }

    @Override
    public Object loadInBackground() {
        return DataHelper.Notice.queryByType(getContext(), messageType, ownerId);
    }

    @Override
    public void deliverResult(Object data) {
        if (isReset()) {
            return;
        }
        results = (List<DataHelper.Notice>) data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (results != null) {
            deliverResult(results);
        }
        if (observer == null) {
            observer = new ForceLoadContentObserver();
            ContentResolver cr = getContext().getContentResolver();
            cr.registerContentObserver(CacheContract.Smsg.URI, true, observer);
        }
        if (takeContentChanged() || results == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        stopLoading();
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        results = null;
    }
}
