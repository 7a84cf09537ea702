/*
 * Lists the reservations of one meeting room. setUpList installs a ReserveAdapter.
 * onActivityCreated sends a single fetchRoomReserve query for categoryId, with no cache step, so
 * the list stays empty until the reply. onMessageReceived fills the adapter from a type 4353 reply
 * with code 1, or else shows an error.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.MeetingRoomRepository;
import cn.soldalix.groups.logic.transport.data.AddressDate;
import cn.soldalix.groups.logic.transport.data.AddressResp;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.adapter.SimpleListAdapter;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 会议室的占用情况：列出一间会议室已被预约的时段（/rest/meeting/listRoomReserve/{id}.json），
 * 每行是预约的名称和起止时间。参数 category_id 为会议室 id，title 为会议室名称。
 */
public final class MeetingRoomUserFragment extends TitledListFragment {

    /**
     * Set in setUpList. onMessageReceived relies on it being set before the reply arrives.
     */
    private ReserveAdapter adapter;

    public static MeetingRoomUserFragment newInstance(Bundle args) {
        MeetingRoomUserFragment f = new MeetingRoomUserFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected void setUpList(ListView listView) {
        adapter = new ReserveAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The reply comes back through ResponseCallback(this) to onMessageReceived.
        initHandler();
        new MeetingRoomRepository(getActivity().getApplicationContext()).fetchRoomReserve(categoryId,
                new ResponseCallback(this));
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // Replies that arrive after detach are dropped before any view work.
        if (!isAdded()) {
            return;
        }
        // Replies of other types are ignored.
        if (response.getHeader().getType() == 4353) {
            AddressResp resp = (AddressResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                // The adapter gets the reply's list, and notifyDataSetChanged then redraws the
                // rows.
                adapter.setItems(resp.getAddressDates());
                adapter.notifyDataSetChanged();
            } else {
                ViewUtil.showErrorMessage(this, getActivity(), response, 0);
            }
        }
    }

    /** 一行一个预约：名称和起止时间 */
    private static final class ReserveAdapter extends SimpleListAdapter<AddressDate> {

        ReserveAdapter(Context context) {
            super(context, true);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused. Both of its texts are set again below, so no stale values
            // remain.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pref_item, parent, false);
            }
            // The position indexes items directly, one row per reservation.
            AddressDate reserve = items.get(position);
            ((TextView) convertView.findViewById(R.id.key)).setText(StringUtils.nullToEmpty(reserve.getName()));
            ((TextView) convertView.findViewById(R.id.value)).setText(inflater.getContext().getString(
                    R.string.meeting_room_reserve_time_fmt, StringUtils.nullToEmpty(reserve.getStartTime()),
                    StringUtils.nullToEmpty(reserve.getEndTime())));
            return convertView;
        }
    }
}
