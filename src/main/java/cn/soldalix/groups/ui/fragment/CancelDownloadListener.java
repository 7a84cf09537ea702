/*
 * Button listener that only cancels its dialog. On the download prompt this fires
 * CancelBackListener, which backs out of the screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

final class CancelDownloadListener implements DialogInterface.OnClickListener {

    CancelDownloadListener(FileViewFragment fragment) {
        this.fragment = fragment;
    }

    private final FileViewFragment fragment;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
