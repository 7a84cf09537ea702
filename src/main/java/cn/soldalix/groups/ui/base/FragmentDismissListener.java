/*
 * Forwards the progress dialog's dismissal, whether by dismiss or cancel, to the owning
 * BaseFragment's onDialogDismissed.
 */
package cn.soldalix.groups.ui.base;

import android.content.DialogInterface;

final class FragmentDismissListener implements DialogInterface.OnDismissListener {
    final BaseFragment fragment;

    FragmentDismissListener(BaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        fragment.onDialogDismissed();
    }
}
