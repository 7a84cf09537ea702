/*
 * Shows a single category's entries as a list of section headers and key/value rows, first from a
 * cached JSON response and then from a network query. onCreate reads the arguments, and
 * onViewCreated attaches the lazily created ItemAdapter to the ListView. onActivityCreated, which
 * runs after onViewCreated, fills the list from the cache and then requests fresh data, passing
 * along the cached timestamp. A response of type 3074 arrives in onMessageReceived and replaces
 * the adapter's rows through updateList.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.CourseCollegeManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.DataListResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

public final class PrefListFragment extends BaseFragment implements View.OnClickListener {

	private ListView listView;

	private ItemAdapter adapter;

	/**
	 * Required argument; a blank value makes onCreate finish the host activity.
	 */
	private String categoryId;

	/**
	 * Passed unchanged to querySubjectList; it is null when the argument is absent.
	 */
	private String extraUrl;

	private String title;

	/**
	 * Created on first use in onActivityCreated and then kept for later calls.
	 */
	private CourseCollegeManager dataManager;

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.pref_list_view, container, false);
	}


	/**
	 * 新建实例
	 *
	 * @param args 参数
	 * @return 实例
	 */
	public static PrefListFragment newInstance(Bundle args) {
		PrefListFragment f = new PrefListFragment();
		f.setArguments(args);
		return f;
	}

	/**
	 *
	 * 获取适配器
	 * @return 适配器
	 */
	private ItemAdapter getAdapter() {
		// Both onViewCreated and updateList go through here, so the ListView and every data update
		// share one adapter instance.
		if (adapter == null) {
			adapter = new ItemAdapter(getActivity());
		}
		return adapter;
	}

	/**
	 * Replaces the whole row list rather than appending to it; the adapter keeps a reference to
	 * the given list.
	 */
	private void updateList(List<DataListResponse.KeyValue> data) {
		ItemAdapter adapter = getAdapter();
		adapter.setItems(data);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onMessageReceived(TransportResponse msg) {
		super.onMessageReceived(msg);
		// A response can arrive after the fragment is removed, when getActivity and the views are
		// no longer usable.
		if (!isAdded()) {
			return;
		}
		switch (msg.getHeader().getType()) {
		case 3074: {
			DataListResponse response = (DataListResponse) msg.getData();
			// Only code 1 is accepted. A null or empty data list leaves the rows already shown,
			// such as cached ones, untouched.
			if (response != null && response.getCode() == 1) {
				List<DataListResponse.KeyValue> data = response.getDatas();
				if (data != null && !data.isEmpty()) {
					updateList(data);

				}
			}
			break;
		}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String ownerId = UserInfo.getInstance().getUserId();
		// Stays 0 when there is no usable cache or the cache has no ts, and is then sent as-is to
		// querySubjectList.
		long timestamp = 0;
		// The "college_score" tag in this key is the same one passed to the network query below.
		String key = CourseCollegeManager.joinKeys(ownerId, categoryId, "college_score");
		DataListResponse da = Utility.readCacheJson(getActivity(), ownerId,
				key, DataListResponse.class);
		if (da != null && da.getCode() == 1) {
			if (da.getTs() != null) {
				timestamp = da.getTs();
			}
			// getDatas may be null here; the adapter then reports zero rows.
			updateList(da.getDatas());
		}
		// 再从网络中获取
		initHandler();
		if (dataManager == null) {
			dataManager = new CourseCollegeManager(getActivity().getApplicationContext());
		}
		dataManager.querySubjectList(ownerId, categoryId, extraUrl, "college_score", timestamp, new ResponseCallback(this));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_left_img_btn:
			getActivity().onBackPressed();
			break;
		}
	}

	/**
	 * 必须带有 category_id参数
	 *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		categoryId = bundle.getString("category_id");
		// There is no return here, so the remaining arguments are still read after finish is
		// requested.
		if (StringUtils.isBlank(categoryId)) {
			getActivity().finish();
		}
		title = bundle.getString("title");
		extraUrl = bundle.getString("extra_url");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.list);
		ViewUtil.setEmptyViewWithText(listView, getActivity(), -1, null);
		ViewUtil.showLeftBackButton(view, this);
		ViewUtil.setTitle(this, StringUtils.nullToEmpty(title));
		listView.setAdapter(getAdapter());
	}

	public final class ItemAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private List<DataListResponse.KeyValue> items;

		public ItemAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void setItems(List<DataListResponse.KeyValue> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			// Before the first setItems the list is null, which gives an empty list and shows the
			// empty view.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			DataListResponse.KeyValue kv = (DataListResponse.KeyValue) getItem(position);
			// Type "2" selects the section header layout (view type 0). Every other value,
			// including null, selects the key/value row (view type 1), which matches
			// getViewTypeCount of 2.
			return "2".equals(kv.getType())?0:1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			DataListResponse.KeyValue kv = (DataListResponse.KeyValue) getItem(position);
			switch(getItemViewType(position)) {
			case 0: {
				SectionViewHolder holder;
				// ListView passes back only a convertView built for the same view type, so its tag
				// holds the matching holder class.
				if (v == null) {
					v = inflater.inflate(R.layout.list_section_item, parent, false);
					holder = new SectionViewHolder();
					holder.title = (TextView) v.findViewById(R.id.section_title);
					v.setTag(holder);
				} else {
					holder = (SectionViewHolder) v.getTag();
				}
				holder.title.setText(StringUtils.nullToEmpty(kv.getName()));
				break;
			}
			case 1: {
				ItemViewHolder holder;
				if (v == null) {
					v = inflater.inflate(R.layout.pref_item, parent, false);
					holder = new ItemViewHolder();
					holder.itemView = v.findViewById(R.id.item);
					holder.key = (TextView) v.findViewById(R.id.key);
					holder.value = (TextView) v.findViewById(R.id.value);
					holder.value.setGravity(Gravity.RIGHT);
					v.setTag(holder);
				} else {
					holder = (ItemViewHolder) v.getTag();
				}
				// A row loses its divider when it is the last row or the next row is a section
				// header. For example, with [header, A, B, header, C], A gets a divider and B and
				// C do not.
				ViewUtil.setBackgroundWithPadding(holder.itemView,
						items.size() == position + 1 ? R.drawable.bg_pref_item_divider_none
								: (getItemViewType(position + 1) == 0 ? R.drawable.bg_pref_item_divider_none
										: R.drawable.bg_pref_item_divider));
				holder.key.setText(StringUtils.nullToEmpty(kv.getName()));
				holder.value.setText(StringUtils.nullToEmpty(kv.getValue()));
				break;
			}
			}
			return v;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		private final class SectionViewHolder {

			private TextView title;

		}

		private final class ItemViewHolder {
			private View itemView;
			private TextView key;
			private TextView value;
		}
	}


}
