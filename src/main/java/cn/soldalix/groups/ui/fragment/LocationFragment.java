/*
 * Shows a position on a Baidu map, with a marker and an address bubble. With need_locate (true by
 * default) it locates the device through LocationClientWrapper, and the confirm button returns
 * longitude, latitude and address as the result. Otherwise it shows the position passed in the
 * arguments. onCreate reads the arguments, onViewCreated sets up the title bar, and
 * onActivityCreated configures the map, then either starts locating or draws at once. MapView
 * lifecycle calls are forwarded from onResume, onPause and onDestroy.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.location.LocationClientWrapper;
import cn.soldalix.groups.logic.location.LocationTypes;
import cn.soldalix.groups.logic.transport.data.MessagePosition;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCoder;

public final class LocationFragment extends BaseFragment implements View.OnClickListener,
        LocationTypes.LocationCallback {

    protected MapView mapView;
    protected BaiduMap baiduMap;
    // 位置子系统
    protected LocationClientWrapper locationService;
    // 地址解析子系统
    protected GeoCoder geoCoder;
    /**
     * When false, no locating is started and no confirm button is shown.
     */
    private boolean needLocate = true;
    // 位置
    protected MessagePosition locationData;
    // 正在加载动画
    private View loadingView;
    private String title;

    /**
     * Reads the bundle keys longitude, latitude (doubles), address, title (strings) and
     * need_locate (boolean).
     */
    public static LocationFragment newInstance(Bundle bundle) {
        LocationFragment fragment = new LocationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.location_base, container, false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // mapView is null until onViewCreated, so the lifecycle calls are skipped before then.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Releases the location client, the map and the geocoder together when the fragment is
        // destroyed.
        if (locationService != null) {
            locationService.release();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (geoCoder != null) {
            geoCoder.destroy();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Baidu SDK is initialised in onCreate, which runs before createContentView inflates
        // the MapView.
        SDKInitializer.initialize(getActivity().getApplicationContext());
        locationData = new MessagePosition();
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("longitude")) {
                // Coordinates are kept as strings, for example 23.1 becomes "23.1"; keys absent
                // from the bundle leave those fields unset.
                locationData.setLongitude(String.valueOf(bundle.getDouble("longitude", 0d)));
            }
            if (bundle.containsKey("latitude")) {
                locationData.setLatitude(String.valueOf(bundle.getDouble("latitude", 0d)));
            }
            if (bundle.containsKey("address")) {
                locationData.setName(bundle.getString("address"));
            }
            if (bundle.containsKey("title")) {
                this.title = bundle.getString("title");
            }
            // A missing need_locate key defaults to true.
            needLocate = bundle.getBoolean("need_locate", true);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.showLeftBackButton(view, this);
        // A blank or missing title falls back to the location_title string.
        ViewUtil.setTitle(this, StringUtils.isBlank(this.title) ? getString(R.string.location_title) : title);
        mapView = (MapView) view.findViewById(R.id.map);
        if (needLocate) {
            ViewUtil.showRightImageButton(view, R.drawable.ic_ok, this);
        }
        loadingView = view.findViewById(R.id.layout_location_loading);
        // Shown until showLocation hides it, after either a location result or the fixed position.
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        geoCoder = GeoCoder.newInstance();
        baiduMap = mapView.getMap();
        // Starts at zoom 18 and limits the user to levels 3 through 19.
        MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(18);
        baiduMap.setMapStatus(u);
        baiduMap.setMaxAndMinZoomLevel(19.0f, 3.0f);
        baiduMap.setBuildingsEnabled(false);
        baiduMap.getUiSettings().setScrollGesturesEnabled(true);
        baiduMap.clear();

        // The location wrapper receives the application context; this fragment receives its
        // callbacks through onResult.
        final Context activity = getActivity().getApplicationContext();
        if (needLocate) {
            locationService = new LocationClientWrapper(activity, this);
            locationService.configure();
            locationService.start();
        } else {
            // Draws the position from the arguments straight away.
            showLocation(locationData);
        }
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            // Confirm returns only when an address is known; the string coordinates are parsed
            // back to doubles, for example "23.1" becomes 23.1.
            if (locationData == null) {
                return;
            }
            String address = locationData.getName();
            if (!StringUtils.isBlank(address)) {
                final Intent intent = new Intent();
                intent.putExtra("longitude", Double.parseDouble(locationData.getLongitude()));
                intent.putExtra("latitude", Double.parseDouble(locationData.getLatitude()));
                intent.putExtra("address", address);
                finishWithResult(intent);
            }
        }
    }

    @Override
    public final void onResult(int code, LocationTypes.LocationInfo locationInfo) {
        // Only code 1 counts as success; any other code shows a toast and closes the whole
        // activity.
        if (code != 1) {
            showShortToast(R.string.location_locate_err);
            getActivity().finish();
        } else {
            locationData.setLatitude(String.valueOf(locationInfo.getLatitude()));
            locationData.setLongitude(String.valueOf(locationInfo.getLongitude()));
            locationData.setName(locationInfo.getAddrStr());
            showLocation(locationData);
        }
    }

    /**
     * The coordinates come from the field and the label from the parameter; every caller passes
     * the field itself.
     */
    private void showLocation(MessagePosition locationData) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        // 根据经度值，纬度值，显示自定义的图标
        double latitude = Double.parseDouble(this.locationData.getLatitude());
        double longitude = Double.parseDouble(this.locationData.getLongitude());
        LatLng point = new LatLng(latitude, longitude);

        // Centres the map on the point before the marker is added.
        MapStatusUpdate u2 = MapStatusUpdateFactory.newLatLng(point);
        baiduMap.setMapStatus(u2);
        // 构建Marker图标
        final BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.location_arrows);
        // 构建MarkerOption，用于在地图上添加Marker
        final MarkerOptions option = new MarkerOptions().position(point).icon(bitmap);
        // 在地图上添加Marker，并显示
        baiduMap.addOverlay(option);
        // The address bubble is a Button whose text size is read in pixels from ts_30; it is shown
        // as an InfoWindow with a vertical offset of -47.
        final Button button = new Button(getActivity().getApplicationContext());
        button.setBackgroundResource(R.drawable.location_tips);
        button.setText(locationData.getName());
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                this.getResources().getDimensionPixelSize(R.dimen.ts_30));
        button.setTextColor(this.getResources().getColor(R.color.white));
        final InfoWindow window = new InfoWindow(button, point, -47);
        baiduMap.showInfoWindow(window);
    }
}
