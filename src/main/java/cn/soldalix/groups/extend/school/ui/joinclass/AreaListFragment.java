/*
 * Shows a list of areas to pick from and returns the chosen one to the caller. On view creation it
 * reads "type", "area_name" and "area_id" from the arguments and first shows any cached RegionList
 * read with a key from RegionQuery.buildKey. It then asks RegionQuery for fresh areas, passing the
 * cached timestamp. A response of type 1794 with code 1 and a non-empty area list replaces the
 * adapter data. A tap prefixes the parent area name to the chosen item and hands it back as JSON
 * through finishWithResult, and onDestroy cancels the pending query.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.extend.school.query.RegionQuery;
import cn.soldalix.groups.extend.school.model.RegionList;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.ui.adapter.holder.ViewHolder;
import cn.rallatra.android.framework.util.StringUtils;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * 地区列表
 */
public final class AreaListFragment extends cn.soldalix.groups.ui.base.BaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Taken from the "type" argument and passed to the cache key, the query and the adapter, which
     * hides the row arrow when it equals "3".
     */
    private String type;

    /**
     * Only assigned when the arguments contain "area_id"; otherwise it stays null and is passed as
     * null to buildKey and queryAreas.
     */
    private String areaId;

    /**
     * Used both as the screen title and as the prefix written into the picked area's name.
     */
    private String areaName;

    private ListView listView;

    private RegionQuery dataManager;

    private AreaListAdapter adapter;

    /**
     * Kept so onDestroy can cancel a query that is still in flight.
     */
    private RequestHandle request;

    public static AreaListFragment newInstance(Bundle bundle) {
        AreaListFragment f = new AreaListFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);

        // A response can arrive after the fragment is detached; returning here keeps the adapter
        // and activity untouched.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getHeader().getType();
        switch (requestId) {
            case 1794:
                RegionList resp = (RegionList) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    ArrayList<RegionList.Area> regions = resp.getAreas();
                    // A null or empty list from the server leaves the cached rows on screen.
                    if (regions != null && !regions.isEmpty()) {
                        adapter.setData(regions);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments must be non-null, as newInstance sets them; a null bundle would make the
        // getString calls below throw.
        Bundle args = getArguments();

        type = args.getString("type");
        areaName = args.getString("area_name");

        if (args.containsKey("area_id")) {
            areaId = args.getString("area_id");
        }

        ViewUtil.setTitle(this, StringUtils.nullToEmpty(areaName));

        ViewUtil.showLeftBackButton(view, this);
        listView = (ListView) view.findViewById(R.id.list);

        listView.setOnItemClickListener(this);

        initHandler();
        String gradeId = UserInfo.getInstance().getUserId();
        // Stays 0 when there is no cache or the cache has no timestamp, and is sent to queryAreas
        // as is.
        long ts = 0L;

        RegionList cache = null;
        String key = RegionQuery.buildKey(gradeId, areaId, type);
        // A blank key skips the cache read, so the list stays null.
        if (!StringUtils.isBlank(key)) {
            cache = Utility.readCacheJson(getActivity(), gradeId, key, RegionList.class);
        }
        ArrayList<RegionList.Area> list = null;

        if (cache != null) {
            if (cache.getTs() != null) {
                ts = cache.getTs();
            }
            list = cache.getAreas();
        }

        adapter = new AreaListAdapter(getActivity(), type);

        listView.setAdapter(adapter);
        // The list may be null here, so the view starts empty until the query answers.
        adapter.setData(list);
        adapter.notifyDataSetChanged();

        // Reused when the view is recreated on the same fragment instance.
        if (dataManager == null) {
            dataManager = new RegionQuery(getActivity());
        }
        request = dataManager.queryAreas(gradeId, areaId, type, ts, new ResponseCallback(this));
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions below the header count belong to header views, not areas, and are ignored.
        if (parent instanceof ListView) {
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }

        Object item = parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        RegionList.Area a = (RegionList.Area) item;
        Intent intent = new Intent();
        // Concatenates without a separator, for example "A" plus "B" gives "AB". The item object
        // itself is changed, and it is then serialized under "text".
        a.setArea(areaName + a.getArea());
        intent.putExtra("text", a.toJson());
        finishWithResult(intent);

    }

    /**
     * Renders each RegionList.Area as a pref_item_a row; createHolder supplies the holder that
     * createItemView fills and bindView reads.
     */
    public final class AreaListAdapter extends BaseListAdapter {

        private String areaType;

        public AreaListAdapter(Context context, String areaType) {
            super(context);
            this.areaType = areaType;
        }

        @Override
        public View createItemView(ViewHolder holder, ViewGroup parent) {
            // The holder always comes from createHolder, so this cast holds.
            AreaViewHolder vh = (AreaViewHolder) holder;
            View view = getInflater().inflate(R.layout.pref_item_a, parent, false);
            vh.keyView = (TextView) view.findViewById(R.id.key);
            vh.arrowView = (ImageView) view.findViewById(R.id.arrow);
            return view;
        }

        @Override
        public ViewHolder createHolder() {
            return new AreaViewHolder();
        }

        @Override
        public void bindView(ViewHolder holder, Object item, int position) {
            AreaViewHolder vh = (AreaViewHolder) holder;
            RegionList.Area a = (RegionList.Area) item;

            vh.keyView.setText(StringUtils.nullToEmpty(a.getArea()));

            vh.arrowView.setVisibility("3".equals(areaType) ? View.GONE : View.VISIBLE);
        }

        public final class AreaViewHolder implements ViewHolder {

            private TextView keyView;
            private ImageView arrowView;

        }
    }
}
