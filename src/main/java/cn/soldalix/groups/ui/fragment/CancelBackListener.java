/*
 * Cancel listener that backs out of the file screen by sending a back press to the host activity
 * whenever its dialog is cancelled.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

final class CancelBackListener implements DialogInterface.OnCancelListener {

    CancelBackListener(FileViewFragment fragment) {
        this.fragment = fragment;
    }

    private final FileViewFragment fragment;

    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.getActivity().onBackPressed();
    }
}
