/*
 * Shows the list of provinces, lets the user pick one, and passes the deeper picker's result
 * straight back. Unlike the other pickers, it does all its setup in onViewCreated. It reads the
 * arguments and fills DistrictAdapter from the cached RegionList, then requests provinces newer
 * than the cached timestamp. A type-1792 response replaces the rows. A tap opens SelectArea with
 * type "2" for the tapped province. When that picker returns under 4096, its intent is handed on
 * unchanged.
 */
package cn.soldalix.groups.extend.school.ui.joinclass;

import android.app.Activity;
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

import cn.rallatra.android.framework.ui.adapter.BaseListAdapter;
import cn.rallatra.android.framework.ui.adapter.holder.ViewHolder;
import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.extend.school.query.RegionQuery;
import cn.soldalix.groups.extend.school.model.RegionList;
import cn.soldalix.groups.extend.school.ui.SelectArea;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.RequestHandle;
import cn.soldalix.groups.util.Utility;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import java.util.ArrayList;

/**
 * <p>选择省/直辖市界面</p>
 */
public final class DistrictListFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Created once and then reused for later view creations of the same fragment instance.
     */
    private RegionQuery areaRequester;

    private ListView listView;

    // 地区列表
    private DistrictAdapter adapter;

    // 请求要显示的地区名称
    private String areaName;

    // 请求句柄
    private RequestHandle request;

    // 地区类型（省市区）
    private String type;

    // 如果有上级区域的话，这是它的区域id
    private String areaId;

    /**
     * 创建一个地区选择实例
     * @param extra 请求参数。[Bundle对象，将直接设置为参数]
     */
    public static DistrictListFragment newInstance(Bundle extra) {
        DistrictListFragment f = new DistrictListFragment();
        f.setArguments(extra);
        return f;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    protected void onMessageReceived(TransportResponse response) {
        super.onMessageReceived(response);
        // Ignores responses that arrive after the fragment is detached.
        if(!isAdded()) {
            return;
        }

        int requestCode = response.getHeader().getType();
        switch (requestCode) {
            case 1792: {
                RegionList resp = (RegionList) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    ArrayList<RegionList.Province> area = resp.getProvinces();
                    // A null or empty server list keeps the cached rows rather than clearing them.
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
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or data-less results go to the base class.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 4096: {
                // Forwards the child picker's intent as it came, so whatever it put in is returned
                // unchanged.
                finishWithResult(data);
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
    public void onDestroy() {
        super.onDestroy();
        // The request is cancelled in onDestroy, not onDestroyView, so a pending query can outlive
        // the view. Its response is still ignored through the isAdded check once the fragment is
        // detached.
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int headerViewsCount = ((ListView) parent).getHeaderViewsCount();
            // Taps on list header rows are ignored.
            if (position - headerViewsCount < 0) {
                return;
            }
        }

        RegionList.Province area = (RegionList.Province) parent.getItemAtPosition(position);
        if (area == null) {
            return;
        }

        // Opens the next level with type "2", the province id as text and its name; the answer
        // returns under 4096.
        Intent local = SelectArea.createIntent(getActivity(), "2", String.valueOf(area.getProvinceId()),area.getProvince());
        startActivityForResult(local, 4096);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        type = bundle.getString("type");
        areaName = bundle.getString("area_name");
        // area_id is optional, and areaId stays null when it is absent; the null then goes into
        // the cache key and the query.
        if (bundle.containsKey("area_id")) {
            areaId = bundle.getString("area_id");
        }

        ViewUtil.setTitle(this, StringUtils.nullToEmpty(areaName));
        ViewUtil.showLeftBackButton(view, this);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);

        initHandler();

        // 从缓存中取出地区列表
        String userId = UserInfo.getInstance().getUserId();
        String key = RegionQuery.buildKey(userId, areaId, type);
        RegionList resp = null;
        // A blank cache key skips the cache, leaving resp null, an empty list and a ts of 0.
        if (!StringUtils.isBlank(key)) {
            resp = Utility.readCacheJson(getActivity(), userId, key, RegionList.class);
        }
        long ts = 0;
        ArrayList<RegionList.Province> area = null;
        if (resp != null) {
            // A null cached timestamp counts as 0, so the server query then asks from 0.
            ts = resp.getTs() == null ? 0 : resp.getTs();
            area = resp.getProvinces();
        }

        adapter = new DistrictAdapter(getActivity());
        listView.setAdapter(adapter);
        adapter.setItems(area);
        // The cached provinces show at once, before the server answers; a null list from the cache
        // leaves the adapter with no rows.
        adapter.notifyDataSetChanged();

        if (areaRequester == null) {
            areaRequester = new RegionQuery(getActivity());
        }

        // The handle is stored so onDestroy can cancel the query.
        request = areaRequester.queryProvinces(userId, type, ts, new ResponseCallback(this));
    }


    public final class DistrictAdapter extends BaseListAdapter {
        public DistrictAdapter(Context context) {
            super(context);
        }

        @Override
        public View createItemView(ViewHolder holder, ViewGroup parent) {
            DistrictItemHolder ch = (DistrictItemHolder) holder;
            View view = getInflater().inflate(R.layout.pref_item_a, parent, false);
            ch.textView = (TextView) view.findViewById(R.id.key);
            ch.arrowView = (ImageView) view.findViewById(R.id.arrow);
            return view;
        }

        @Override
        public ViewHolder createHolder() {
            return new DistrictItemHolder();
        }

        /**
         * Only the province name is bound; a null name shows as an empty row.
         */
        @Override
        public void bindView(ViewHolder holder, Object item, int position) {
            DistrictItemHolder ch = (DistrictItemHolder) holder;
            RegionList.Province info = (RegionList.Province) item;
            ch.textView.setText(StringUtils.nullToEmpty(info.getProvince()));
        }

        public final class DistrictItemHolder implements ViewHolder {
            private TextView textView;
            private ImageView arrowView;
        }
    }
  }
