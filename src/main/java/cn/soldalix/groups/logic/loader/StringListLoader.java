package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;

import java.util.ArrayList;

import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;

/**
 * Loads a list of strings for ownerId via queryDisturbOnIds and reloads when anything under Mt.URI
 * changes.
 */
public final class StringListLoader extends BaseLoader {

    private static final String[] PROJECTION = {
            "obj", // 0
            "ex" // 1
    };

    // 用户ID
    private String ownerId;

    // 请求结果。字符串列表
    private ArrayList<String> results;

    private ForceLoadContentObserver observer;

    /**
     * 实例化字符串列表数据加载器。
     *
     * @param context 上下文环境.
     * @param ownerId 注册用户ID.
     */
    public StringListLoader(Context context, String ownerId) {
        super(context);
        this.ownerId = ownerId;

        // Deliveries after content changes are spaced at least 500 ms apart.
        setUpdateThrottle(500);
    }

    /**
     * 设置结果对象列表.
     *
     * @param result 结果对象列表.
     */
    private void setResult(ArrayList<String> result) {
        // After a reset, late results are emptied and not cached.
        if (isReset()) {
            // The Loader has been reset; ignore the result and invalidate the data.
            if (result != null) {
                result.clear();
            }

            return;
        }
        results = result;
        if (isStarted()) {
            // If the Loader is currently started, we can immediately deliver its results.
            super.deliverResult(result);
        }
    }

    @Override
    public final void deliverResult(Object data) {
        setResult((ArrayList)data);
    }

    @Override
    public final Object loadInBackground() {
        // deliverResult casts this to ArrayList, so the query must return an ArrayList or null.
        return DataHelper.Extension.queryDisturbOnIds(getContext(), ownerId);
    }

    @Override
    protected final void onReset() {
        super.onReset();
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }

        // Ensure the loader has been stopped.
        stopLoading();

        if (results != null) {
            results.clear();
        }
        results = null;
    }

    @Override
    protected final void onStartLoading() {
        if (results != null) {
            // If we currently have a result available, deliver it immediately.
            setResult(results);
        }

        // Start watching for changes in the app data
        if (observer == null) {
            observer = new ForceLoadContentObserver();
            ContentResolver cr = getContext().getContentResolver();
            // notifyForDescendants is true, so changes to child URIs of Mt.URI also trigger a
            // reload.
            cr.registerContentObserver(CacheContract.Mt.URI, true, observer);
        }

        // Loads when a change is pending or nothing is cached, which includes a previous null
        // result.
        if (takeContentChanged() || results == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }
}
