/*
 * Plain activity base that shows long toasts through one reused Toast. It overrides the lifecycle
 * callbacks, and each calls the superclass before checking lifecycleListeners. onDestroy also sets
 * destroyed and empties the list.
 */
package cn.soldalix.groups.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 显示Toast信息
 */
abstract class ToastActivity extends Activity {

    /**
     * Created on the first showLongToast, with this activity as its context, and kept for the
     * activity's lifetime.
     */
    private Toast toast;
    private boolean destroyed;
    // 生命周期回调只遍历此列表，不通知其中的监听器
    private ArrayList<ActivityLifecycleListener> lifecycleListeners;

    /**
     * 显示信息
     */
    public void showLongToast(CharSequence text) {
        // Because one Toast is reused, a second call while the first toast is visible swaps in the
        // new text and duration instead of queueing another toast.
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        }else{
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_LONG);
        }

        toast.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The superclass runs first and the flag is set afterwards.
        super.onDestroy();
        destroyed = true;
        if (lifecycleListeners != null) {
            if (!lifecycleListeners.isEmpty()) {
                for (Object listener : lifecycleListeners) {
                }
            }
            // Cleared even when it was already empty, so no listener stays referenced after
            // destruction.
            lifecycleListeners.clear();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }
}
