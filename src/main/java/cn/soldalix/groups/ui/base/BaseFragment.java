/*
 * Base support fragment that builds its view through createContentView, pads it for the status
 * bar, owns one lazily created progress dialog and passes network responses to the handler's
 * thread. Behaviour forks on the in_dual_panel argument read in onCreate. When it is true, closing
 * pops the back stack and results go straight to the target fragment. Otherwise closing finishes
 * the host activity. Responses reach onMessageReceived only after initHandler has created the
 * handler.
 */
package cn.soldalix.groups.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;

public class BaseFragment extends ToastFragment implements TransportResponse.ResponseListener {

    /**
     * Null until initHandler runs; onResponse drops any response that arrives while it is still
     * null.
     */
    private Handler handler;

    /**
     * Created on the first showProgressDialog and then reused; onDestroyView dismisses and nulls
     * it, so the next call builds a fresh dialog for the current activity.
     */
    private ProgressDialog progressDialog;

    /**
     * True only when the arguments carry in_dual_panel set to true; an absent key leaves it false.
     */
    private boolean dualPanel;

    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    /**
     * In dual-panel mode the fragment is popped and the target fragment gets RESULT_OK with the
     * request code given to setTargetFragment. Otherwise the activity result is set and the
     * activity finishes, so the caller sees it in its own onActivityResult.
     */
    protected final void finishWithResult(Intent result) {
        final Fragment target = getTargetFragment();
        if (dualPanel) {
            getFragmentManager().popBackStack();
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
        } else {
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }
    }

    @Override
    public final void onResponse(TransportResponse response) {
        if (handler != null) {
            // Posting moves handling onto the thread whose Looper the handler was bound to,
            // instead of the thread that delivered the response.
            handler.obtainMessage(0, response).sendToTarget();
        }
    }

    /**
     * Does nothing unless the fragment is attached, because the dialog needs the host activity. It
     * is synchronized so two callers cannot both see a null dialog and create two.
     */
    public final synchronized void showProgressDialog(CharSequence msg, boolean cancelable) {
        if (isAdded()) {
            if (progressDialog == null) {
                progressDialog = ViewUtil.createProgressDialog(getActivity());
                progressDialog.setOnDismissListener(new FragmentDismissListener(this));
            }
            progressDialog.setMessage(msg);
            // Because the dialog is reused, each call sets cancel behaviour afresh: back cancels,
            // outside touches do not, and any key listener is cleared.
            if (cancelable) {
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnKeyListener(null);
            } else {
                KeyboardUtils.disableCancel(progressDialog);
            }
            progressDialog.show();
        }
    }

    /**
     * The return value matters: onCreateView turns on the translucent status bar only when this
     * returns true.
     */
    protected boolean applyTopPadding(View root, int statusBarHeight) {
        return ViewUtil.applyStatusBarHeight(root, statusBarHeight);
    }

    /**
     * In dual-panel mode the fragment is popped before the new activity starts; otherwise the
     * activity starts first and then the host finishes.
     */
    protected final void startActivityAndClose(Intent intent) {
        if (dualPanel) {
            popOrFinish();
            startActivity(intent);
        } else {
            startActivity(intent);
            popOrFinish();
        }
    }

    protected void onMessageReceived(TransportResponse response) {
    }

    protected boolean useStatusBarPadding() {
        return true;
    }

    protected final void dismissProgressDialog() {
        // Reads the field once so the null check, isShowing and dismiss all act on the same dialog
        // object.
        final ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void onDialogDismissed() {
    }

    public final boolean isDualPanel() {
        return dualPanel;
    }

    /**
     * Must run on a thread with a Looper, because this Handler constructor binds to the calling
     * thread's Looper; repeated calls keep the first handler.
     */
    public final void initHandler() {
        if (handler == null) {
            handler = new Handler(new MessageCallback());
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle params = getArguments();
        if (params != null) {
            if (params.containsKey("in_dual_panel")) {
                dualPanel = params.getBoolean("in_dual_panel");
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container);
        // Padding is applied only on KitKat and later, when the subclass allows it and a positive
        // height is reported; for example, a height of 0 skips both the padding and the
        // translucent status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && useStatusBarPadding()) {
            int statusBarHeight = KeyboardUtils.getStatusBarHeight(getActivity());
            if (statusBarHeight > 0) {
                boolean r = applyTopPadding(view, statusBarHeight);
                if (r) {
                    ViewUtil.setTranslucentStatus(getActivity());
                }
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    protected final void popOrFinish() {
        if (dualPanel) {
            getFragmentManager().popBackStack();
        } else {
            getActivity().finish();
        }
    }

    private final class MessageCallback implements Handler.Callback {

        @Override
        public final boolean handleMessage(Message msg) {
            TransportResponse response = (TransportResponse) msg.obj;
            onMessageReceived(response);
            // Returning true marks the message handled. The message's what value is never checked,
            // so every message is treated as a response.
            return true;
        }
    }
}
