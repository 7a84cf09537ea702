/*
 * Lets the user pick phone contacts to add to a group and passes the picks on to
 * `DirectAddPerson`. `onCreate` reads the group identity from the arguments. `onViewCreated`
 * builds the list with the search bar as a list header, and `onActivityCreated` then fills it. To
 * fill it, it finds the group, gathers the mobiles of members already cached for it, and hands
 * them to `LocalContactsManager.loadContacts`. Each tap toggles a contact in `selectedContacts`.
 * The OK button starts `DirectAddPerson` with that selection under request code 4107, and an OK
 * result closes this screen. Search results and the full list are swapped into the same adapter.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.ui.indexer.SectionIndex;
import cn.rallatra.android.framework.ui.view.layout.CheckableLayout;
import cn.rallatra.android.framework.util.KeyboardUtils;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.LocalContactsManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.provider.CacheContract;
import cn.soldalix.groups.logic.provider.DataHelper;
import cn.soldalix.groups.logic.transport.data.GroupListResp;
import cn.soldalix.groups.logic.transport.data.GroupMember;
import cn.soldalix.groups.ui.DirectAddPerson;
import cn.soldalix.groups.ui.adapter.SectionListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.ui.view.SectionIndexerView;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 导入本地通信录
public final class ImportLocalContactsFragment extends BaseFragment implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SearchBar.SearchListener {
	private ListView listView;
	private ContactListAdapter adapter;
	private long localContactsGroupId;
	private String title;
    protected SearchBar searchBar;
	private EditText searchEditText;
	private SectionIndexerView sectionIndexerView;
	private SectionIndexerView.SectionTipController indexerText;
	private SectionIndex headerItem;
	/**
	 * Full unfiltered row list after its leading `SectionIndex` has been removed. It mixes
	 * `String` section titles with `ContactEntity` rows, and the adapter holds the same list
	 * object.
	 */
	private List contacts;
	private LocalContactsManager contactsManager;
	/**
	 * Selected contacts keyed by `ContactEntity.getKey()`. It is created on the first tap and
	 * dropped in `onDestroyView`.
	 */
	private HashMap<String, LocalContactsManager.ContactEntity> selectedContacts;
	private Button okButton;
	/**
	 * Distinct, non-blank mobiles of the group's cached members. It stays null when no cached
	 * member list exists.
	 */
	private ArrayList<String> selectedPhones;
	private String groupNumber;
	private String groupName;
	private String groupType;

	/**
	 * `onCreate` reads the keys `local_contacts_group_id`, `title`, `group_number`, `group_name`
	 * and `group_type` from `args`.
	 */
	public static ImportLocalContactsFragment newInstance(Bundle args) {
		ImportLocalContactsFragment fragment = new ImportLocalContactsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.import_from_local_contacts, container, false);
	}

	@Override
	public void syncGroup(String key) {
		// Search callback. When the filtered list starts with a `SectionIndex`, that element is
		// taken out of the list and attached to the indexer, so the adapter receives only titles
		// and contacts.
		List list = contactsManager.filterContacts(contacts, key);
		if (list != null && !list.isEmpty()) {
			Object object = list.get(0);
			if (object instanceof SectionIndex) {
				SectionIndex group = (SectionIndex) list.remove(0);
				sectionIndexerView.attachTo(group, listView);
			}
		}
		adapter.setContacts(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSearchCleared() {
		// Restores the full list and the header index saved in `onActivityCreated`, undoing
		// whatever `syncGroup` attached.
		if (headerItem != null) {
			sectionIndexerView.attachTo(headerItem, listView);
		}
		adapter.setContacts(contacts);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		contactsManager = new LocalContactsManager(getActivity());

		DataHelper.Group group = DataHelper.Group.queryByNumber(getActivity(), CacheContract.G.URI,
				groupNumber, UserInfo.getInstance().getUserId());
		// The group is looked up by number for the current user. Without it the screen has nothing
		// to import into and closes.
		if (group == null) {
			popOrFinish();
			return;
		}

		String t = group.getType();
		String groupMembersTableName;
		// Only group type "5" reads its members from the `getSmembersNewTable` table; every other
		// type uses `getMembersNewTable`.
		if (!StringUtils.isBlank(t) && "5".equals(t)) {
			groupMembersTableName = GroupManager.getSmembersNewTable(UserInfo.getInstance().getUserId(), groupNumber);
		} else {
			groupMembersTableName = GroupManager.getMembersNewTable(UserInfo.getInstance().getUserId(), groupNumber);
		}
		GroupListResp groupListResp = Utility.readCacheJson(getActivity(), UserInfo.getInstance().getUserId(),
				groupMembersTableName, GroupListResp.class);
		if (groupListResp != null) {
			// The list is rebuilt on each run, and only a response with code 1 adds phones. For
			// example, members with mobiles A, A and blank give [A].
			if (selectedPhones == null) {
				selectedPhones = new ArrayList<String>();
			}
			selectedPhones.clear();
			if (groupListResp != null && groupListResp.getCode() == 1) {
				List<GroupMember> list = groupListResp.getRelations();
				if (list != null && !list.isEmpty()) {
					for (GroupMember member : list) {
						String mobile = member.getMobile();
						if (!StringUtils.isBlank(mobile) && !selectedPhones.contains(mobile)) {
							selectedPhones.add(mobile);
						}
					}
				}
			}
		}

		// The first element must be a `SectionIndex`, since it is cast without a check. Removing
		// it leaves rows whose positions match the adapter. The indexer gets it now only if the
		// view already exists.
		List list = contactsManager.loadContacts(localContactsGroupId, selectedPhones);
		if (list != null && !list.isEmpty()) {
			SectionIndex header = (SectionIndex) list.remove(0);
			if (header != null) {
				headerItem = header;
				if (sectionIndexerView != null) {
					sectionIndexerView.setIndexer(header);
				}
			}
		}

		adapter = new ContactListAdapter(getActivity());
		adapter.setContacts(list);
		listView.setAdapter(adapter);
		// The adapter and `contacts` share one list, so clearing `contacts` in `onDestroyView`
		// also empties the adapter.
		contacts = list;

		// With no local contacts there is nothing to confirm, so the OK button is hidden.
		if (contacts == null || contacts.isEmpty()) {
			okButton.setVisibility(View.GONE);
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results go to the base class. DirectAddPerson finishes OK without data.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // 4107 is the request code used when starting `DirectAddPerson` in `onClick`. Its OK
            // result closes this screen with an empty result intent.
            case 4107:
                Intent i = new Intent();
                finishWithResult(i);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_left_img_btn) {
			getActivity().onBackPressed();
		} else if (id == R.id.title_right_btn) {
			if (listView != null) {
				// At least one contact must be picked. The list order follows `HashMap` iteration,
				// not the order of the taps.
				if (selectedContacts == null || selectedContacts.isEmpty()) {
					showShortToast(getString(R.string.please_select_local_contact_empty));
					return;
				}

				ArrayList<LocalContactsManager.ContactEntity> list = new ArrayList<LocalContactsManager.ContactEntity>();

				for (Map.Entry<String, LocalContactsManager.ContactEntity> entry : selectedContacts.entrySet()) {
					list.add(entry.getValue());
				}

                Intent intent = DirectAddPerson.newIntent(getActivity(), groupNumber, groupName, groupType);
				DirectAddPerson.putContactsExtra(intent, list);
                startActivityForResult(intent, 4107);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// A missing id falls back to 0. A blank group number closes the screen before any view
			// is built.
			localContactsGroupId = args.getLong("local_contacts_group_id", 0);
			title = args.getString("title");
			groupNumber = args.getString("group_number");
			groupName = args.getString("group_name");
			groupType = args.getString("group_type");
		}
		if (StringUtils.isBlank(groupNumber)) {
			popOrFinish();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Selections are discarded along with the view, so a recreated view starts with none
		// selected. `headerItem` is kept.
		if (contacts != null) {
			contacts.clear();
		}
		if (selectedPhones != null) {
			selectedPhones.clear();
			selectedPhones = null;
		}
		if (selectedContacts != null) {
			selectedContacts.clear();
			selectedContacts = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks on the search-bar header are ignored: with one header, position 0 gives -1.
		// Section titles never arrive here because `isEnabled` is false for them, so the cast to
		// `ContactEntity` holds.
		if (!(parent instanceof ListView) || position - ((ListView) parent).getHeaderViewsCount() >= 0) {
			Object object = parent.getItemAtPosition(position);
			if (object != null) {
				LocalContactsManager.ContactEntity contactEntity = (LocalContactsManager.ContactEntity) object;
				String mobile = contactEntity.getKey();
				if (selectedContacts == null) {
					selectedContacts = new HashMap<String, LocalContactsManager.ContactEntity>();
				}
				// A second tap on the same key deselects it. With 3 picks the button reads
				// `ok_with_count` filled with 3, and with none it shows plain `ok`.
				if (selectedContacts.containsKey(mobile)) {
					selectedContacts.remove(mobile);
				} else {
					selectedContacts.put(mobile, contactEntity);
				}
				adapter.setSelected(selectedContacts);
				adapter.notifyDataSetChanged();
				int size = selectedContacts.size();
				if (size > 0) {
					okButton.setText(getString(R.string.ok_with_count, size));
				} else {
					okButton.setText(getString(R.string.ok));
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The keyboard is hidden once the user starts dragging the list, so it does not cover the
		// rows.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && searchEditText != null) {
			KeyboardUtils.hideKeyboard(getActivity(), searchEditText.getWindowToken());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewUtil.setTitle(this, title);
		ViewUtil.showLeftBackButton(view, this);
		if (groupName != null) {
			ViewUtil.setSubTitle(this, groupName);
		}
		okButton = ViewUtil.showRightTextButton(view, R.string.ok, this);
		listView = (ListView) view.findViewById(R.id.list);
		listView.setItemsCanFocus(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		View searchBarLayout = view.findViewById(R.id.search_bar_layout);
		// The search bar is moved out of its layout into the list as a non-selectable header, so
		// it scrolls with the rows. It is added here, before `onActivityCreated` sets the adapter.
		ViewGroup searchBarParent = (ViewGroup) searchBarLayout.getParent();
		searchBarParent.removeView(searchBarLayout);
		searchBarLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		listView.addHeaderView(searchBarLayout, null, false);

		searchBar = (SearchBar) view.findViewById(R.id.search_bar);
		searchBar.setSearchListener(this);
		searchEditText = searchBar.getSearchEdit();

		sectionIndexerView = (SectionIndexerView) view.findViewById(R.id.section_indexer);
		indexerText = new SectionIndexerView.SectionTipController((TextView) view.findViewById(R.id.indexer_text));
		sectionIndexerView.setSectionListener(indexerText);

		// `headerItem` survives view recreation. Only on the first build does an empty placeholder
		// give the indexer something to attach to.
		if (headerItem == null) {
			headerItem = new SectionIndex();
		}

		sectionIndexerView.attachTo(headerItem, listView);

	}

	/**
	 * Type 0 rows (`String` titles or null) are disabled section labels. Type 1 rows
	 * (`ContactEntity`) are checkable contacts.
	 */
	private final class ContactListAdapter extends SectionListAdapter {
		private LayoutInflater inflater;
		private List contacts;
		private HashMap<String, LocalContactsManager.ContactEntity> selected;

		public ContactListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		public void setSelected(HashMap<String, LocalContactsManager.ContactEntity> selected) {
			this.selected = selected;
		}

		public void setContacts(List contacts) {
			this.contacts = contacts;
		}

		@Override
		public int getCount() {
			return contacts != null ? contacts.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return contacts != null ? contacts.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			Object object = getItem(position);
			if (object == null || object instanceof String) {
				return 0;
			}
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) != 0;
		}

		@Override
		public int getItemBackground(int position, boolean past) {
			return past ? R.drawable.bg_check_list_item_divider : R.drawable.bg_pref_item_divider_none;
		}

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent, int itemPosition) {
			SectionHolder sectionHolder = null;
			ContactHolder contactHolder = null;
			int type = getItemViewType(position);
			switch (type) {
			case 0:
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_section_item, parent, false);
					sectionHolder = new SectionHolder();
					sectionHolder.titleView = (TextView) convertView.findViewById(R.id.section_title);
					convertView.setTag(sectionHolder);
				} else {
					sectionHolder = (SectionHolder) convertView.getTag();
				}
				Object obj = getItem(position);
				if (obj instanceof String) {
					sectionHolder.titleView.setText(StringUtils.nullToEmpty(String.valueOf(obj)));
				}
				break;
			case 1:
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.local_contact_list_item, parent, false);
					contactHolder = new ContactHolder();
					contactHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
					contactHolder.nameView = (TextView) convertView.findViewById(R.id.name);
					contactHolder.mobileView = (TextView) convertView.findViewById(R.id.mobile_num);
					((CheckableLayout) convertView).setCheckBox(contactHolder.checkBox);
					convertView.setTag(contactHolder);
				} else {
					contactHolder = (ContactHolder) convertView.getTag();
				}
				obj = getItem(position);
				if (obj == null) {
					contactHolder.checkBox.setChecked(false);
					contactHolder.nameView.setText("");
					contactHolder.mobileView.setText("");
				}
				if (obj instanceof LocalContactsManager.ContactEntity) {
					LocalContactsManager.ContactEntity contact = (LocalContactsManager.ContactEntity) obj;
					// The check state is rebuilt from the selection map on each bind, so recycled
					// rows never show a stale mark.
					if (selected != null && selected.containsKey(contact.getKey())) {
						contactHolder.checkBox.setChecked(true);
					} else {
						contactHolder.checkBox.setChecked(false);
					}
					contactHolder.nameView.setText(contact.getName());
					contactHolder.mobileView.setText(contact.getMobile());
				}
				break;
			default:
				break;
			}
			return convertView;
		}

		final class SectionHolder {
			public TextView titleView;
		}

		final class ContactHolder {
			public TextView nameView;
			public TextView mobileView;
			public CheckBox checkBox;
		}

	}

}
