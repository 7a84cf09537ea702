/*
 * Starts a file chooser fragment configured from the intent. Mode 2 targets a named file with its
 * length, and any other mode browses, optionally with a file type filter.
 */
package cn.soldalix.groups.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.FileChooserFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 文件选择器
 **/
public class FileChooser extends MGBaseFragmentActivity {

	@Override
	public void onBackPressed() {
		if(!ViewUtil.isContentFragmentReady(FileChooser.this)) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		final Intent intent = getIntent();
		FileChooserFragment f;
		// mode defaults to 1 when absent. Example: mode 2 with file_name and file_length goes to
		// newInstanceForFile, and a missing length becomes 0.
		int mode = intent.getIntExtra("mode", 1);
		if (mode == 2) {
			String fileName = intent.getStringExtra("file_name");
			long length = intent.getLongExtra("file_length", 0L);

			f = FileChooserFragment.newInstanceForFile(mode, fileName, length);
		} else {
			// -1 means no filter, whether the extra is absent or explicitly -1, and in that case
			// the unfiltered factory is used.
			int fileType = intent.hasExtra("file_filter_type") ? intent.getIntExtra("file_filter_type", -1) : -1;
			f = fileType == -1 ? FileChooserFragment.newInstance(mode) :
					FileChooserFragment.newInstanceWithFilter(mode, fileType);
		}
		// replace runs on every creation, including after recreation, so any fragment restored
		// into content_frame is swapped for a freshly built one.
		ft.replace(R.id.content_frame, f);
		ft.commit();
	}
}
