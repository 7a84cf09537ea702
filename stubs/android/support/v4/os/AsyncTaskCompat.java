package android.support.v4.os;

import android.os.AsyncTask;

/**
 * Stand-in for android.support.v4.os.AsyncTaskCompat, removed from the support library in 26:
 * runs the task on AsyncTask's thread pool.
 */
public final class AsyncTaskCompat {

    private AsyncTaskCompat() {
    }

    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeParallel(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
