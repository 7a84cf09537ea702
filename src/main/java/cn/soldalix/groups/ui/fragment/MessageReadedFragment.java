/*
 * Shows the view_message_readed screen: createContentView inflates the layout, and onViewCreated
 * wires the back button to this fragment and keeps the member grid found under R.id.grid. onClick
 * handles only the back button, passing it on to the activity's onBackPressed; clicks from other
 * views are ignored.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 已读未读详情
 */
public final class MessageReadedFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * The bundle becomes the fragment's arguments as given, with no keys added or checked.
	 */
	public static MessageReadedFragment newInstance(Bundle bundle) {
		MessageReadedFragment fragment = new MessageReadedFragment();
		fragment.setArguments(bundle);
		return fragment;
	}


	private MemberGridExtGridView gridView;
	
	private RequestHandle presenter;
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_img_btn:
			getActivity().onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.view_message_readed, container, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (presenter != null) {
			RequestHandle handle = presenter;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ViewUtil.showLeftBackButton(view, this);
		// Looked up again on each view creation, so the field refers to the grid of the current
		// view.
		gridView = (MemberGridExtGridView) view.findViewById(R.id.grid);
	}
}
