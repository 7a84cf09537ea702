/*
 * Fragment base whose toast helpers forward to the host ToastFragmentActivity, so every fragment
 * toast shares that activity's single Toast. Each lifecycle override calls the superclass first
 * and then checks lifecycleListeners. onDestroy also sets destroyed and clears the list.
 */
package cn.soldalix.groups.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * 显示Toast信息
 */
@SuppressLint("ValidFragment")
public abstract class ToastFragment extends Fragment {

    private boolean destroyed;
    // 生命周期回调只遍历此列表，不通知其中的监听器
    private ArrayList<FragmentLifecycleListener> lifecycleListeners;

    /**
     * 显示信息
     */
    public void showShortToast(CharSequence text) {
        // isAdded guards getActivity, so the message is dropped while the fragment is detached.
        // The cast requires the host to extend ToastFragmentActivity; any other host throws
        // ClassCastException.
        if (isAdded()) {
            ((ToastFragmentActivity) getActivity()).showShortToast(text);
        }
    }


    /**
     * A long toast goes through the same activity Toast, so it replaces a short one that is still
     * showing.
     */
    public void showLongToast(CharSequence text) {
        if (isAdded()) {
            ((ToastFragmentActivity) getActivity()).showLongToast(text);
        }
    }

    /**
     * The resource overloads resolve the text in the activity with getText, so resId must name an
     * existing string resource or getText throws.
     */
    public void showShortToast(int resId) {
        if (isAdded()) {
            ((ToastFragmentActivity) getActivity()).showShortToast(resId);
        }
    }

    public void showLongToast(int resId) {
        if (isAdded()) {
            ((ToastFragmentActivity) getActivity()).showLongToast(resId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set after super.onDestroy; the lines that follow empty the list whether or not it held
        // entries.
        destroyed = true;
        if (lifecycleListeners != null) {
            if (!lifecycleListeners.isEmpty()) {
                for (Object listener : lifecycleListeners) {
                }
            }
            // Emptying the list keeps no listener referenced after the fragment is destroyed.
            lifecycleListeners.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (lifecycleListeners != null && !lifecycleListeners.isEmpty()) {
            for (Object listener : lifecycleListeners) {
            }
        }
    }
}
