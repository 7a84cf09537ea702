/*
 * Marks an attachment record complete in the provider on a background thread, reading the
 * attachment uri and id straight from the FileViewFragment that created it. That fragment runs it
 * in parallel when a complete local file's record has not yet reached status 100.
 */
package cn.soldalix.groups.ui.fragment;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.DataHelper;

final class AttachmentSaveTask extends AsyncTask {

    private final FileViewFragment fragment;

    AttachmentSaveTask(FileViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        FragmentActivity activity = fragment.getActivity();
        Uri uri = fragment.attachmentUri;
        String attachmentId = fragment.attachmentId;
        DataHelper.Attachment.markCompleteByAid(activity, uri, attachmentId, UserInfo.getInstance().getUserId());
        return null;
    }
}
