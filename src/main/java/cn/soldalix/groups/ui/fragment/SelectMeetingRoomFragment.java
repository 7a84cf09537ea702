/*
 * Requests the meeting rooms for a group and time range, then lists rooms with status "1" first,
 * followed by a section header and the rooms with status "2". The request is sent from
 * onActivityCreated, and the reply reaches onMessageReceived, which fills the one adapter shared
 * through getAdapter with the list it has already been showing since onViewCreated. Tapping a
 * status "1" room ends this screen with the room's JSON in the "text" extra, while tapping a
 * status "2" room opens MeetingRoomUser for that room. Arguments must be set, as onCreate reads
 * them without a null check.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MeetingRoomRepository;
import cn.soldalix.groups.logic.transport.data.AddressDate;
import cn.soldalix.groups.logic.transport.data.AddressResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.MeetingRoomUser;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;
import java.util.List;

public final class SelectMeetingRoomFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;

	private String groupNumber;
    private String startTime;
    private String endTime;

	private MeetingRoomAdapter adapter;

	public static SelectMeetingRoomFragment newInstance(Bundle bundle) {
        SelectMeetingRoomFragment f = new SelectMeetingRoomFragment();
        f.setArguments(bundle);
        return f;
    }

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.pref_list_view, container, false);
	}

	@Override
	protected void onMessageReceived(TransportResponse message) {
        // The reply can arrive after the fragment has left its activity; it is dropped then,
        // because getActivity and resources would be unavailable.
        if (!isAdded()) {
            return;
        }
        switch (message.getHeader().getType()) {
            // Only this response type is handled here; every other type goes to the base class.
            case 4352: {
                AddressResp resp = (AddressResp) message.getData();
                // A code other than 1, or a null payload, shows an error instead of changing the
                // list.
                if (resp != null && resp.getCode() == 1) {
	                List<AddressResp.GroupRoom> rooms = resp.getRooms();
	                ArrayList<AddressResp.GroupRoom> showContent = new ArrayList<AddressResp.GroupRoom>();
	                // Rooms are kept in server order within each group, and rooms whose status is
	                // neither "1" nor "2" are dropped. Example: statuses 1, 2, 1, 3 become 1, 1,
	                // header, 2.
	                if (rooms != null && !rooms.isEmpty()) {
		                List<AddressResp.GroupRoom> lock = new ArrayList<AddressResp.GroupRoom>();
		                for (AddressResp.GroupRoom groupRoom : rooms) {
			                if ("1".equals(groupRoom.getStatus())) {
				                showContent.add(groupRoom);
			                } else if ("2".equals(groupRoom.getStatus())) {
				                lock.add(groupRoom);
			                }
		                }
		                if (!lock.isEmpty()) {
			                // an empty room marks the section header before the locked rooms
			                showContent.add(new AddressResp.GroupRoom());
			                showContent.addAll(lock);
		                }
	                }

                    // A null or empty room list still replaces the adapter data with an empty
                    // list, so the list shows its empty view.
                    MeetingRoomAdapter adapter = getAdapter();
                    adapter.setRooms(showContent);
                    adapter.notifyDataSetChanged();
                } else {
                    ViewUtil.showErrorMessage(this, getActivity(), message, 0);
                }
            }
            break;
            default:
                super.onMessageReceived(message);
                break;
        }
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // The group id and the start and end times come unchanged from the arguments read in
        // onCreate.
        AddressResp.AddressRequest requestData = new AddressResp.AddressRequest();
        requestData.setGroupId(groupNumber);
        AddressDate addressDate = new AddressDate();
        addressDate.setStartTime(startTime);
        addressDate.setEndTime(endTime);
        requestData.setAddressDate(addressDate);

        initHandler();
        new MeetingRoomRepository(getActivity().getApplicationContext()).fetchMeetingRooms(requestData, new ResponseCallback(this));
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
		// The arguments are taken without a null check, so the fragment must be created with a
		// Bundle, as newInstance does.
		groupNumber = args.getString("group_number");
        startTime = args.getString("start_time");
        endTime = args.getString("end_time");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// No header view is added to this list, so the count is normally zero; the check is only
		// made when the parent is a ListView.
		if (parent instanceof ListView && ((position -((ListView) parent).getHeaderViewsCount())) < 0) {
			return;
		}


		// The section header row is an empty GroupRoom with a null status, so tapping it matches
		// neither branch and does nothing.
		AddressResp.GroupRoom item = (AddressResp.GroupRoom) parent.getItemAtPosition(position);
		if (item == null) {
			return;
		}
		String status = item.getStatus();
		if ("1".equals(status)) {
			// The room is serialized to JSON and returned under the "text" extra.
			String result = item.toJson();

			Intent intent = new Intent();
			intent.putExtra("text", result);
			finishWithResult(intent);
		} else if ("2".equals(status)) {
			// The room's id is converted to a string for MeetingRoomUser, along with its name.
			startActivity(MeetingRoomUser.createIntent(getActivity(), String.valueOf(item.getId()), item.getName()));
		}

    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		// The empty view is in place before the adapter is attached, so it stays visible until
		// rooms arrive.
		ViewUtil.setEmptyViewWithText(listView, getActivity(), View.NO_ID, null);
		listView.setAdapter(getAdapter());

		ViewUtil.showLeftBackButton(view, this);
		ViewUtil.setTitle(this, R.string.meeting_select_room_title);
	}

    /**
     * Created lazily so that onViewCreated and onMessageReceived share one instance, whichever of
     * them asks first.
     */
    private MeetingRoomAdapter getAdapter() {
        if (adapter == null) {
            adapter = new MeetingRoomAdapter(getActivity());
        }
        return adapter;
    }

    private final class MeetingRoomAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private ArrayList<AddressResp.GroupRoom> rooms;

        public MeetingRoomAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

	    public void setRooms(ArrayList<AddressResp.GroupRoom> rooms) {
		    this.rooms = rooms;
	    }

	    @Override
        public int getCount() {
            // Zero until setRooms is called, so the list starts out empty.
            return rooms == null ? 0 : rooms.size();
        }

        @Override
        public Object getItem(int position) {
            return rooms == null ? null : rooms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

	    @Override
	    public int getItemViewType(int position) {
		    // A row counts as a room only when its id is set; the header inserted in
		    // onMessageReceived has no id, so any room without an id would also be drawn as a
		    // header.
		    AddressResp.GroupRoom item = (AddressResp.GroupRoom) getItem(position);
		    // 0: room row, 1: section header
		    return item != null && item.getId() != null ? 0 : 1;
	    }

	    @Override
	    public int getViewTypeCount() {
		    // Declaring two types makes ListView recycle views separately for each type, so a
		    // header view is never passed in as convertView for a room row.
		    return 2;
	    }

	    @Override
        public View getView(int position, View convertView, ViewGroup parent) {

		    switch (getItemViewType(position)) {
			    case 0:
			    {
				    MeetingRoomViewHolder holder;

				    if (convertView == null) {
					    convertView = inflater.inflate(R.layout.pref_item_a, parent, false);
					    holder = new MeetingRoomViewHolder();
					    holder.itemView = convertView.findViewById(R.id.item);
					    holder.nameView = (TextView) convertView.findViewById(R.id.key);
					    holder.valueView = (TextView) convertView.findViewById(R.id.value);
					    // The warning color is set only when the row is first inflated and stays
					    // with the recycled view.
					    holder.valueView.setTextColor(context.getResources().getColor(R.color.text_warn));
					    holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
					    convertView.setTag(holder);
				    } else {
					    holder = (MeetingRoomViewHolder) convertView.getTag();
				    }
				    Context context = this.context;
				    AddressResp.GroupRoom item = (AddressResp.GroupRoom) getItem(position);
				    // Only statuses "1" and "2" reach this point, because onMessageReceived
				    // filters out the rest; each branch sets both the value text and the arrow, so
				    // recycled rows do not keep stale values.
				    String status = item.getStatus();
				    holder.nameView.setText(StringUtils.nullToEmpty(item.getName()));
				    if ("1".equals(status)) {
					    holder.valueView.setText("");
					    holder.arrowView.setVisibility(View.GONE);
				    } else if ("2".equals(status)) {
					    holder.valueView.setText(context.getString(R.string.meeting_lock_title));
					    holder.arrowView.setVisibility(View.VISIBLE);
				    }
				    // A row draws a divider unless it is the last row or the next row is the
				    // header. Example: rooms A, B, header, C give A a divider and no divider to B
				    // or C.
				    boolean hasDivider = position != getCount() - 1
						    && getItemViewType(position + 1) != 1;
				    ViewUtil.setBackgroundWithPadding(holder.itemView,
						    hasDivider ? R.drawable.bg_pref_item_divider
								    : R.drawable.bg_pref_item_divider_none);
				    break;
			    }
			    case 1:
			    {
				    if (convertView == null) {
					    // The header row has no data to bind, so a recycled view is returned as it
					    // is.
					    convertView = inflater.inflate(R.layout.list_section_item, parent, false);
				    }
				    break;
			    }
		    }
            return convertView;
        }

	    /**
	     * Caches the row's views; the background is applied to itemView rather than to the whole
	     * row.
	     */
	    private final class MeetingRoomViewHolder {
            View itemView;
            TextView nameView;
            TextView valueView;
            ImageView arrowView;
        }
    }
}
