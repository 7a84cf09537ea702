/*
 * Loads one group record, chosen by itemId and tag, through DataHelper.Group.queryGroup on a
 * background thread, and passes it to the base deliverResult without caching it. On the first
 * start it registers an observer on the item's URI and on two other content URIs, then reloads on
 * the first start and whenever a change, or a rolled-back change, is pending.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.provider.DataHelper.Group;

public final class ItemDetailLoader extends BaseLoader {

    private String itemId;
    
    private String targetId;

    private String tag;

    /**
     * Set when a change is rolled back so the next start still reloads.
     */
    private boolean contentChangedPending;

    /**
     * Guarantees one load on the first start; onReset clears it so the next start loads again.
     */
    private boolean loadStarted;

    public ItemDetailLoader(Context context, String itemId, String targetId, String tag) {
        super(context);
        this.itemId = itemId;
        this.targetId = targetId;
        this.tag = tag;

        setUpdateThrottle(500);
    }

    @Override
    public final void deliverResult(Object data) {
        // Casts to Group, so a non-Group result throws ClassCastException while null passes.
        super.deliverResult((Group)data);
    }

    @Override
    public final Object loadInBackground() {

        return DataHelper.Group.queryGroup(getContext(), CacheContract.G.URI, itemId, tag);
    }

    @Override
    public final void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    protected final void onReset() {
        super.onReset();
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        loadStarted = false;

        // Ensure the loader has been stopped.
        stopLoading();
    }

    @Override
    protected final void onStartLoading() {
        // Start watching for changes in the app data
        if (observer == null) {
            observer = new ForceLoadContentObserver();
            ContentResolver cr = getContext().getContentResolver();
            // Descendant notification is off, so only changes notified on these exact URIs trigger
            // a reload.
            cr.registerContentObserver(Uri.withAppendedPath(CacheContract.G.URI, itemId), false, observer);
            cr.registerContentObserver(CacheContract.Gr.URI, false, observer);
            cr.registerContentObserver(CacheContract.Mt.URI, false, observer);
        }

        // A load starts here on the first start, or when a change, or a rolled-back change, is pending.
        if (takeContentChanged() || !loadStarted) {
            loadStarted = true;
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    private ForceLoadContentObserver observer;

    @Override
    public final void rollbackContentChanged() {
        super.rollbackContentChanged();
        contentChangedPending = true;
    }

    @Override
    public final boolean takeContentChanged() {
        // Clears the rollback flag; when that flag is set, the parent's takeContentChanged is not
        // called at all.
        boolean res = contentChangedPending || super.takeContentChanged();
        contentChangedPending = false;
        return res;
    }
}
