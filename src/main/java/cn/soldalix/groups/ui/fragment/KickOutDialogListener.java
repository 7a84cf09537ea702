/*
 * OK-button handler of the kick-out dialog. It removes "kick_out_message" from the "default_v2"
 * preferences, so KickOutCheckRunnable will not show the same message again.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;

import cn.rallatra.android.framework.util.PrefsUtils;

final class KickOutDialogListener implements DialogInterface.OnClickListener {

    private final LoginFragment fragment;

    KickOutDialogListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PrefsUtils.apply(fragment.getActivity().getSharedPreferences("default_v2", Context
                .MODE_MULTI_PROCESS).edit().remove("kick_out_message"));
    }
}
