/*
 * FragmentActivity base that shows short and long toasts through one shared Toast. It overrides
 * the lifecycle callbacks, and each calls the superclass before checking lifecycleListeners.
 * ToastFragment forwards its toast calls here, so fragment and activity messages all use the same
 * Toast. The resource overloads resolve text with getText and delegate to the CharSequence
 * versions.
 */
package cn.soldalix.groups.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 显示Toast信息
 */
abstract class ToastFragmentActivity extends FragmentActivity {

    /**
     * Shared by short and long toasts. Its duration is set on every call, so a long call after a
     * short one switches it to LENGTH_LONG.
     */
    private Toast toast;
    private boolean destroyed;
    // 生命周期回调只遍历此列表，不通知其中的监听器
    private ArrayList<ActivityLifecycleListener> lifecycleListeners;

    /**
     * 显示短时Toast
     *
     * @param text 要显示的信息
     */
    public void showShortToast(CharSequence text) {
        // The first call creates the Toast with this activity as its context. Later calls only
        // swap the text and duration, so a message shown while another is visible replaces it
        // instead of queueing.
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        toast.show();
    }

    /**
     * 显示短时Toast
     *
     * @param resId 要显示信息的资源ID
     */
    public void showShortToast(int resId) {
        // getText keeps any styling in the string resource; an unknown id throws
        // Resources.NotFoundException.
        showShortToast(getText(resId));
    }

    /**
     * 显示长时Toast
     *
     * @param text 要显示信息
     */
    public void showLongToast(CharSequence text) {
        // The duration is reset here because the reused Toast may still carry the short setting
        // from a previous call.
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        }else{
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_LONG);
        }

        toast.show();
    }

    /**
     * 显示长时Toast
     *
     * @param resId 要显示信息的资源ID
     */
    public void showLongToast(int resId) {
        showLongToast(getText(resId));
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
        super.onDestroy();
        // The flag is set after super.onDestroy, and the listener list is cleared even when it is
        // empty.
        destroyed = true;
        if (lifecycleListeners != null) {
            if (!lifecycleListeners.isEmpty()) {
                for (Object listener : lifecycleListeners) {
                }
            }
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
