/*
 * Class-creation screen built on the shared create-group form. On submit it passes the entered
 * name and avatar id to the ApplyJoinClass screen and waits for its result; a RESULT_OK return for
 * that request finishes this screen and hands the returned data on.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.extend.school.ui.ApplyJoinClass;
import cn.jalrovo.gz.yuyan.R;

/**
 * 创建班级
 */
public final class ClassCreateFragment extends BaseCreateGroupFragment {

	public static ClassCreateFragment newInstance(Bundle bundle) {
		ClassCreateFragment instance = new ClassCreateFragment();
		instance.setArguments(bundle);
		return instance;
	}

	@Override
	protected CharSequence getTitle() {
		return getString(R.string.create_group_class_title);
	}

	@Override
	protected void onSubmit(String name, String avatarId) {
		Intent i = ApplyJoinClass.createIntent(getActivity(), name, avatarId);
		// Request code 4 must match the case in onActivityResult below, or the returned result
		// would fall through to the base class.
		startActivityForResult(i, 4);
	}

	@Override
	protected CharSequence getNameHint() {
		return getString(R.string.create_group_hint_class_name);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK for request 4 finishes here; any other code, or a cancelled result, is
		// left to the base class.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 4:
				finishWithResult(data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
