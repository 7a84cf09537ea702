/*
 * Hosts TeacherEncourageFragment. createIntent packs the title, the description as sub_title, the
 * message id, a content Uri, the group number and the contact id, and onCreate forwards them. Back
 * presses are passed on only when ViewUtil.isContentFragmentReady reports false.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.TeacherEncourageFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

public class TeacherEncourage extends MGBaseFragmentActivity {
    public static Intent createIntent(Context context, String title, String msgId,
                                      String description, String groupNumber, String contactId, Uri uri) {
        Intent localIntent = new Intent(context, TeacherEncourage.class);
        localIntent.putExtra("title", title);
        // The description is stored under the key sub_title, not under description.
        localIntent.putExtra("sub_title", description);
        localIntent.putExtra("msg_id", msgId);
        // The Uri is put as a Parcelable extra.
        localIntent.putExtra("content_uri", uri);
        localIntent.putExtra("group_number", groupNumber);
        localIntent.putExtra("contact_id", contactId);
        return localIntent;
    }

    @Override
    public void onBackPressed() {
        // When the check returns true, the press is swallowed here and the activity stays open.
        // Otherwise the default back handling runs.
        if (!ViewUtil.isContentFragmentReady(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    TeacherEncourageFragment.newInstance(getIntent().getExtras())).commit();
        }
    }
}
