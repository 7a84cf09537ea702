/*
 * Hosts the file viewer. Its static builders put the attachment details into intent extras, and
 * onCreate hands all extras unchanged to a FileViewFragment placed in the content frame. Back
 * presses are consumed whenever ViewUtil.isContentFragmentReady returns true.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.soldalix.groups.util.ViewUtil;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.FileViewFragment;
import cn.jalrovo.gz.yuyan.R;

/**
 * 显示文件的actviity
 * 
 */
public class ViewFile extends MGBaseFragmentActivity {

    /**
     * create ViewFile Intent
     * @param context context
     * @param attachmentUri attachment uri
     * @param attachmentId attachment id
     * @param downloadUri attachment download uri, maybe null
     * @param localUri attachment local uri, maybe null
     * @param filename file name
     * @return ViewFile Intent
     */
    public static Intent createIntent(Context context, Uri attachmentUri,
                                      String attachmentId, String downloadUri,
                                      String localUri, String filename, long length) {
        Intent intent = new Intent(context, ViewFile.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each optional argument is stored only when non-null, so a missing value leaves its key
        // out of the extras rather than storing null.
        if (attachmentUri != null) {
            intent.putExtra("attachment_uri", attachmentUri);
        }
        if (attachmentId != null) {
            intent.putExtra("attachment_id", attachmentId);
        }
        if (downloadUri != null) {
            intent.putExtra("download_uri", downloadUri);
        }

        if (localUri != null) {
            intent.putExtra("local_uri", localUri);
        }

        if (filename != null) {
            intent.putExtra("filename", filename);
        }

        // The length is always stored, including 0.
        intent.putExtra("length", length);

        return intent;
    }

    /**
     * Each with* helper adds one extra to an intent from createIntent and returns that same
     * intent, so calls can be chained.
     */
    public static Intent withSyncPlayTime(Intent intent) {
        return intent.putExtra("sync_play_time", true);
    }

    public static Intent withAppType(Intent intent, String type) {
        return intent.putExtra("appType", type);
    }

    public static Intent withFixLocalStatus(Intent intent, boolean fix) {
        return intent.putExtra("fix_local_status", fix);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding it again would place a second copy in the frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, FileViewFragment.newInstance(getIntent().getExtras())).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // When this returns true the back press is swallowed; otherwise the default behaviour
        // closes the screen.
        if (ViewUtil.isContentFragmentReady(this)) {
            return;
        }
        super.onBackPressed();
    }
}
