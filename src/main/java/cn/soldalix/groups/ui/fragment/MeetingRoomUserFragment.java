package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import cn.soldalix.groups.ui.adapter.BaseListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.List;

/**
 * 会议室的占用情况：列出一间会议室已被预约的时段（/rest/meeting/listRoomReserve/{id}.json），
 * 每行是预约的名称和起止时间。参数 category_id 为会议室 id，title 为会议室名称。
 */
public final class MeetingRoomUserFragment extends BaseFragment implements View.OnClickListener {

    private String roomId;
    private String title;

    private ReserveAdapter adapter;

    public static MeetingRoomUserFragment newInstance(Bundle args) {
        MeetingRoomUserFragment f = new MeetingRoomUserFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            roomId = args.getString("category_id");
            title = args.getString("title");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        ViewUtil.setTitle(this, StringUtils.nullToEmpty(title));
        ListView listView = (ListView) view.findViewById(R.id.list);
        ViewUtil.setEmptyViewWithText(listView, getActivity(), View.NO_ID, null);
        adapter = new ReserveAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initHandler();
        new MeetingRoomRepository(getActivity().getApplicationContext()).fetchRoomReserve(roomId,
                new ResponseCallback(this));
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        if (!isAdded()) {
            return;
        }
        if (response.getHeader().getType() == 4353) {
            AddressResp resp = (AddressResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                adapter.setItems(resp.getAddressDates());
                adapter.notifyDataSetChanged();
            } else {
                ViewUtil.showErrorMessage(this, getActivity(), response, 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    /** 一行一个预约：名称和起止时间 */
    private static final class ReserveAdapter extends BaseListAdapter {

        private final Context context;
        private final LayoutInflater inflater;
        private List<AddressDate> items;

        ReserveAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        void setItems(List<AddressDate> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        protected int getItemBackground(int position) {
            return position == getCount() - 1 ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_pref_item_divider;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pref_item, parent, false);
            }
            AddressDate reserve = items.get(position);
            ((TextView) convertView.findViewById(R.id.key)).setText(StringUtils.nullToEmpty(reserve.getName()));
            ((TextView) convertView.findViewById(R.id.value)).setText(context.getString(
                    R.string.meeting_room_reserve_time_fmt, StringUtils.nullToEmpty(reserve.getStartTime()),
                    StringUtils.nullToEmpty(reserve.getEndTime())));
            return convertView;
        }
    }
}
