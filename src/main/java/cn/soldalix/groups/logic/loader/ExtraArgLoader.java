package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;

import java.util.ArrayList;

import cn.soldalix.groups.logic.UnreadCountManager;
import cn.soldalix.groups.logic.provider.CacheContract;

/**
 * Loads the unread counts (UnreadCountManager.UnreadResult) of a group for a user, leaving out
 * the groups in which notifications are off (the extra argument, set before each load). Reloads
 * when the Unread rows change.
 */
public final class ExtraArgLoader extends BaseLoader {

    private final String userId;

    private final String groupNumber;

    private ArrayList<String> disturbGroups;

    private Object result;

    private ForceLoadContentObserver observer;

    public ExtraArgLoader(Context context, String userId, String groupNumber) {
        super(context);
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

    @Override
    public void deliverResult(Object data) {
        if (isReset()) {
            return;
        }
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (observer == null) {
            observer = new ForceLoadContentObserver();
            ContentResolver cr = getContext().getContentResolver();
            cr.registerContentObserver(CacheContract.Ur.URI, true, observer);
        }
        if (takeContentChanged() || result == null) {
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
        result = null;
    }
}
