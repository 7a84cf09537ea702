package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * A loader that keeps its last result and loads again when the rows under any of the given
 * Uris change.
 */
public abstract class ObservingLoader<D> extends BaseLoader<D> {

    private final Uri[] uris;

    private D result;

    private ForceLoadContentObserver observer;

    public ObservingLoader(Context context, Uri... uris) {
        super(context);
        this.uris = uris;
    }

    @Override
    public void deliverResult(D data) {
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
            for (Uri uri : uris) {
                cr.registerContentObserver(uri, true, observer);
            }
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
