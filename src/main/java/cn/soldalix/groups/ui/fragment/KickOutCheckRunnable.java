/*
 * Runs once after LoginFragment.onActivityCreated posts it. It reads "kick_out_message" from the
 * "default_v2" preferences and, if the text is not blank, shows it in a dialog. The OK button of
 * that dialog, KickOutDialogListener, removes the key. The dialog is stored in
 * fragment.kickOutDialog so that LoginFragment.onDestroyView can dismiss it.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

final class KickOutCheckRunnable implements Runnable {
    private final LoginFragment fragment;

    KickOutCheckRunnable(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // This runs later through a Handler, when the fragment may already be detached and
        // getActivity null.
        if (fragment.isAdded()) {
            String message = fragment.getActivity().getSharedPreferences(
                    "default_v2", Context.MODE_MULTI_PROCESS).getString(
                            "kick_out_message", null);
            // A null, empty or whitespace-only message shows no dialog.
            if (!StringUtils.isBlank(message)) {
                // 显示异地登录dialog
                fragment.kickOutDialog = ViewUtil.newCustomDialog((Context) fragment.getActivity());
                ViewUtil.configureDialog(fragment.kickOutDialog);
                fragment.kickOutDialog.setTitle(R.string.tip);
                fragment.kickOutDialog.setMessage(message);
                fragment.kickOutDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        fragment.getString(R.string.ok),
                        new KickOutDialogListener(fragment));
                fragment.kickOutDialog.show();
            }
        }
    }
}
