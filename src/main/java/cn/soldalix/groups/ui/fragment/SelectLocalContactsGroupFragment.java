/*
 * Lists the device's local contact groups under a synthetic "all contacts" row and opens
 * ImportFromLocalContacts for the tapped group, passing along the group number, name and type read
 * from the fragment arguments. When no groups load, it skips the list entirely and jumps straight
 * to the import screen for all contacts. A successful import result from the screen opened on tap
 * is forwarded to this fragment's own caller through finishWithResult.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.LocalContactsManager;
import cn.soldalix.groups.logic.LocalContactsManager.LocalContactEntry;
import cn.soldalix.groups.ui.ImportFromLocalContacts;
import cn.soldalix.groups.ui.adapter.BaseListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

public final class SelectLocalContactsGroupFragment extends BaseFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Assigned in onViewCreated, which runs before onActivityCreated, so it is non-null when the
	 * adapter is attached.
	 */
	private ListView listView;

	/**
	 * Read from the arguments in onCreate; each stays null if the arguments or the key are
	 * missing.
	 */
	private String groupNumber;
	private String groupName;
	private String groupType;

	public static SelectLocalContactsGroupFragment newInstance(Bundle bundle) {
		SelectLocalContactsGroupFragment f = new SelectLocalContactsGroupFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	protected View createContentView(LayoutInflater inflater,
									 ViewGroup container) {
		return inflater.inflate(
				R.layout.select_local_contacts_group, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Contacts are loaded synchronously on the calling thread.
		List<LocalContactEntry> result = new LocalContactsManager(getActivity()).loadContacts();
		if (result != null && !result.isEmpty()) {
			// The synthetic first row uses id -1, the same id the empty-result branch passes, so
			// tapping it and having no groups both open the import screen with -1.
			LocalContactEntry contact = new LocalContactEntry();
			contact.setName(getString(R.string.all_contacts));
			contact.setId(-1L);

			// Inserting at index 0 changes the list returned by loadContacts, so that list must be
			// modifiable.
			result.add(0, contact);
			LocalContactsAdapter ad = new LocalContactsAdapter(getActivity());
			ad.setContacts(result);
			listView.setAdapter(ad);
		} else {
			// With a null or empty result the user never sees this list: the import screen is
			// opened for id -1 and the hosting activity is closed.
			startActivity(ImportFromLocalContacts.createIntent(getActivity(), groupNumber, groupName, groupType,
					getString(R.string.import_from_local_contacts_title), -1L));
			getActivity().finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// Request code 0 is the one used by onItemClick; on success the import result is
			// passed back to this fragment's caller and super is skipped.
			switch (requestCode) {
			case 0:
				finishWithResult(data);
				return;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			groupNumber = args.getString("group_number");
			groupName = args.getString("group_name");
			groupType = args.getString("group_type");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the spacer header added in onViewCreated, so it and any other header
		// position are ignored; position 1 is the "all contacts" row.
		if (!(parent instanceof ListView) || (position - ((ListView) parent).getHeaderViewsCount()) < 0) {
			return;
		}

		// With a header present, getItemAtPosition subtracts the header count before asking the
		// adapter, so the position is not shifted here.
		LocalContactEntry item = (LocalContactEntry) parent.getItemAtPosition(position);
		if (item == null) {
			return;
		}

		// The title is formatted with the tapped group's name, and the result arrives in
		// onActivityResult under request code 0.
		startActivityForResult(ImportFromLocalContacts.createIntent(getActivity(), groupNumber,
				groupName, groupType, getString(R.string.import_from_local_groups_contacts_fmt_title, item.getName()),
				item.getId()), 0);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewUtil.showLeftBackButton(view, this);
		ViewUtil.setTitle(this, R.string.select_local_contacts_group_title);
		if (groupName != null) {
			ViewUtil.setSubTitle(this, groupName);
		}
		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);

		// An empty view with a minimum height acts as top padding; it is added here, before
		// onActivityCreated sets the adapter.
		View headerView = new View(getActivity());
		headerView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.page_padding_top));
		listView.addHeaderView(headerView);
	}

	/**
	 * Holds the contact list by reference; getCount reports zero until setContacts is called.
	 */
	private final class LocalContactsAdapter extends BaseListAdapter {

		private LayoutInflater inflater;
		private List<LocalContactEntry> contacts;

		public LocalContactsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * No bounds check: callers must pass a position below getCount.
		 */
		private LocalContactEntry getContact(int position) {
			return contacts.get(position);
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			LocalContactsViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
				holder = new LocalContactsViewHolder();
				convertView.setTag(holder);

				// The holder keeps the name view so recycled rows skip findViewById.
				holder.nameView = (TextView) convertView.findViewById(R.id.key);
			} else {
				holder = (LocalContactsViewHolder) convertView.getTag();
			}
			LocalContactEntry contact = getContact(position);
			holder.nameView.setText(StringUtils.nullToEmpty(contact.getName()));
			// Only the last row gets the background without a divider, so no line is drawn below
			// the final entry.
			if (position == getCount() - 1) {
				ViewUtil.setBackgroundWithPadding(convertView, R.drawable.bg_pref_item_divider_none);
			} else {
				ViewUtil.setBackgroundWithPadding(convertView, R.drawable.bg_pref_item_divider);
			}
			return convertView;
		}

		public void setContacts(List<LocalContactEntry> contacts) {
			this.contacts = contacts;
		}

		@Override
		public int getCount() {
			return contacts == null ? 0 : contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return getContact(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, and hasStableIds returns false to match.
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		final class LocalContactsViewHolder {
			TextView nameView;
		}
	}
}
