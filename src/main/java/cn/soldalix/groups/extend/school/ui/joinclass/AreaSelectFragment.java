/*
 * Shows the cities under one parent area, lets the user pick one, and sends back the area they
 * finally choose. onCreate reads the arguments and onViewCreated sets the title and list.
 * onActivityCreated fills the adapter from the cached RegionList first, then asks the server for
 * cities newer than the cached timestamp. A type-1793 response replaces the rows. A tap opens
 * SelectArea for the next level, and its 4097 result is returned with this area's name put in
 * front.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.query.RegionQuery;
import cn.soldalix.groups.extend.school.model.RegionList;
import cn.soldalix.groups.extend.school.ui.SelectArea;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.adapter.ListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * <p>地区选择</p>
 */
public final class AreaSelectFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Built in onActivityCreated rather than onViewCreated, so onMessageReceived can only use it
     * once onActivityCreated has run.
     */
    private ListAdapter<RegionList.City> adapter;

    private ListView listView;

    // 请求句柄
    private RequestHandle request;

    // 地区名称
    private String areaName;

    // 地区类型（省市区）
    private String type;

    // 如果有上级区域的话，这是它的区域id
    private String areaId;

    /**
     * 创建一个地区选择实例
     * @param extra 请求参数。[Bundle对象，将直接设置为参数]
     */
    public static AreaSelectFragment newInstance(Bundle extra) {
        AreaSelectFragment f = new AreaSelectFragment();
        f.setArguments(extra);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getString("type");
            areaName = bundle.getString("area_name");
            // area_id is read only when present, so areaId stays null for a query with no parent;
            // that null goes into both the cache key and the server query.
            if (bundle.containsKey("area_id")) {
                areaId = bundle.getString("area_id");
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // Drops responses that arrive after the fragment has left its activity, since the adapter
        // and activity can no longer be used then.
        if(!isAdded()) {
            return;
        }

        int requestCode = response.getHeader().getType();
        switch (requestCode) {
            case 1793: {
                RegionList resp = (RegionList) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    ArrayList<RegionList.City> area = resp.getCitys();
                    // A null or empty server list leaves the cached rows on screen instead of
                    // clearing them.
                    if (area != null && !area.isEmpty()) {
                        adapter.setItems(area);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initHandler();

        // 从缓存中取出地区列表
        String userId = UserInfo.getInstance().getUserId();
        String key = RegionQuery.buildKey(userId, areaId, type);
        RegionList resp = null;
        // A blank key skips the cache read, so resp stays null and the list starts empty.
        if (!StringUtils.isBlank(key)) {
            resp = Utility.readCacheJson(getActivity(), userId, key, RegionList.class);
        }
        long ts = 0;
        ArrayList<RegionList.City> area = null;
        if (resp != null) {
            // The cached timestamp limits the server query: with no cache or a null ts it is 0,
            // otherwise, for example, a ts of 1200 is sent as 1200.
            ts = resp.getTs() == null ? 0 : resp.getTs();
            area = resp.getCitys();
        }
        adapter = new ListAdapter<RegionList.City>(getActivity(), R.layout.pref_item_a, false);
        adapter.setAdapterListener(new AreaLabelProvider());
        adapter.setItems(area);
        // listView is already set because onViewCreated runs before onActivityCreated.
        listView.setAdapter(adapter);

        RegionQuery query = new RegionQuery(getActivity().getApplicationContext());
        // The handle is kept so onDestroyView can cancel the query if the view goes away first.
        request = query.queryCities(userId, areaId, type, ts, new ResponseCallback(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and results without data are left to the base class.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 4097: {
                String text = data.getStringExtra("text");
                if (!StringUtils.isBlank(text)) {
                    RegionList.Area area = RegionList.Area.parseArea(text);
                    // Text that does not parse ends here, so the user stays on this list and
                    // nothing is returned.
                    if (area == null) {
                        return;
                    }
                    // The returned area name is this level's name followed by the child's, for
                    // example "A" and "B" become "AB".
                    area.setArea(areaName + area.getArea());
                    Intent intent = new Intent();
                    intent.putExtra("text", area.toJson());
                    finishWithResult(intent);
                }
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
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
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending city query and clears the handle so it is not cancelled twice.
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int headerViewsCount = ((ListView) parent).getHeaderViewsCount();
            // Taps on list header rows give a position below the header count and are ignored.
            if (position - headerViewsCount < 0) {
                return;
            }
        }

        RegionList.City area = (RegionList.City) parent.getItemAtPosition(position);
        if (area == null) {
            return;
        }

        // Opens the next picker with type "3", this city's id as text and its name; its answer
        // comes back to onActivityResult under 4097.
        Intent local = SelectArea.createIntent(getActivity(), "3", String.valueOf(area.getCityId()),
                area.getCity());
        startActivityForResult(local, 4097);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null area name shows an empty title rather than failing.
        ViewUtil.setTitle(this, StringUtils.nullToEmpty(areaName));
        ViewUtil.showLeftBackButton(view, this);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
    }

    /**
     * Gives the ListAdapter the text for each row, and a null city name becomes an empty string.
     */
    final class AreaLabelProvider implements ListAdapter.AdapterListener {

        @Override
        public CharSequence formatItem(Object item) {
            RegionList.City area = (RegionList.City) item;
            return StringUtils.nullToEmpty(area.getCity());
        }
    }
}
