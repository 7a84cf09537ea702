/*
 * Lists meeting room users for a category. createIntent stores the category id and title, and
 * onCreate passes that bundle unchanged to MeetingRoomUserFragment in content_frame.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.MeetingRoomUserFragment;
import cn.jalrovo.gz.yuyan.R;

public class MeetingRoomUser extends MGBaseFragmentActivity {

    public static Intent createIntent(Context context, String categoryId, String title) {
        Intent in = new Intent(context, MeetingRoomUser.class);
        in.putExtra("category_id", categoryId);
        in.putExtra("title", title);
        return in;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		// Only the first creation adds the fragment. After recreation the fragment manager
		// restores it.
		if (savedInstanceState == null) {
			ft.add(R.id.content_frame, MeetingRoomUserFragment.newInstance(getIntent().getExtras()));
			ft.commit();
		}
	}

}
