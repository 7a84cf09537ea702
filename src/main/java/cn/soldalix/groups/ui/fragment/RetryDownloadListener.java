/*
 * Dialog button listener that starts the FileViewFragment download; startDownload's own guard
 * stops repeated clicks from starting a second transfer.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.DialogInterface;

final class RetryDownloadListener implements DialogInterface.OnClickListener {

    RetryDownloadListener(FileViewFragment fragment) {
        this.fragment = fragment;
    }

    private final FileViewFragment fragment;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.startDownload();
    }
}
