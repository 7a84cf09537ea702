/*
 * Shows two entries, ordinary group and class group, inflated into container and told apart by the
 * tags "group" and "class". Clicking one opens CreateGroup with the matching intent. Outside
 * dual-panel mode, it also registers a local receiver for the ADD_GROUP action, which closes this
 * screen once a group is added. The receiver is unregistered when the view is destroyed.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.ui.CreateGroup;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 班级群组入口
 */
public final class CreateGroupEntryFragment extends BaseFragment implements View.OnClickListener {

	private BroadcastReceiver receiver;

	protected LinearLayout container;

	public static CreateGroupEntryFragment newInstance(Bundle bundle) {
		CreateGroupEntryFragment instance = new CreateGroupEntryFragment();
		instance.setArguments(bundle);
		return instance;
	}

	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container) {
		return inflater.inflate(R.layout.add_group_entry_2b, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ViewUtil.setTitle(this, R.string.add_group_entry_2b_title);
		ViewUtil.showLeftBackButton(view, this);

		container = (LinearLayout) view.findViewById(R.id.container);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		addEntry(inflater, getString(R.string.add_group_entry_2b_group),
				getString(R.string.add_group_entry_2b_group_desc), "group");

		// Only the last entry, the class entry, gets the background without a divider.
		View item = addEntry(inflater,
				getString(R.string.add_group_entry_2b_class),
				getString(R.string.add_group_entry_2b_class_desc), "class");
		ViewUtil.setBackgroundWithPadding(item, R.drawable.bg_pref_item_divider_none);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// RESULT_OK for request code 1 or 2 finishes this screen and passes the data on;
			// everything else goes to the base class.
			case 1:
			case 2:
				finishWithResult(data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private View addEntry(LayoutInflater inflater, CharSequence title,
			CharSequence text, String tag) {
		View v = inflater
				.inflate(R.layout.add_group_entry_2b_entry_item, container, false);
		ImageView iconView = (ImageView) v.findViewById(R.id.icon);
		// Every entry gets the same icon; only the title, text and tag differ.
		iconView.setImageResource(R.drawable.ic_add_group_entry_2b_class);

		TextView title_tv = (TextView) v.findViewById(R.id.title);
		title_tv.setText(title);

		TextView content_tv = (TextView) v.findViewById(R.id.content);
		content_tv.setText(text);

		// onClick reads this tag to choose which creation intent to start.
		v.setTag(tag);
		v.setOnClickListener(this);

		container.addView(v);

		return v;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_left_img_btn) {
			getActivity().onBackPressed();
		} else if (id == R.id.item) {
			Intent i = "class".equals(v.getTag()) ? CreateGroup
					.newClassGroupIntent(getActivity()) : CreateGroup.newNormalGroupIntent(getActivity());
			startActivity(i);

			// The receiver is registered at most once per view and only in single-panel mode;
			// further clicks reuse it.
			if (!isDualPanel()) {
				if (receiver == null) {
					receiver = new GroupAddReceiver();
					GroupManager.registerLocalReceiver(getActivity(),
							receiver, new IntentFilter(
									"cn.jalrovo.gz.yuyan.action.ADD_GROUP"));
				}
			}
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (receiver != null) {
			// Clearing the field lets a recreated view register a new receiver.
			GroupManager.unregisterLocalReceiver(getActivity(), receiver);
			receiver = null;
		}
	}

	private final class GroupAddReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any ADD_GROUP broadcast pops or finishes this screen.
			CreateGroupEntryFragment.this.popOrFinish();
		}
	}
}
