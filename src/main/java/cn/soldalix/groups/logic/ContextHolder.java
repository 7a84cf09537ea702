/*
 * Base class that stores the Context given at construction and exposes it read-only to subclasses.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

public abstract class ContextHolder {

    private Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }

    protected final Context getContext() {
        return context;
    }
}
