package cn.soldalix.groups.logic.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the app's loaders. Subclasses extend it raw and handle results as Object; its
 * Loader.ForceLoadContentObserver member class is what they create as "new
 * ForceLoadContentObserver()".
 */
public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {

    public BaseLoader(Context context) {
        super(context);
    }
}
