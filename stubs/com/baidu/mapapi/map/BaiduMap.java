package com.baidu.mapapi.map;

import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Stand-in for the Baidu map SDK's BaiduMap (a map service, not rebuilt). It draws no map and
 * ignores centre, zoom and markers; it shows the view of an info window in its MapView.
 */
public class BaiduMap {

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private InfoWindow infoWindow;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void setMapStatus(MapStatusUpdate update) {
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addOverlay(MarkerOptions options) {
    }

    /** Removes the info window. */
    public void clear() {
        hideInfoWindow();
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.topMargin = window.yOffset;
        mapView.addView(window.view, params);
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            mapView.removeView(infoWindow.view);
            infoWindow = null;
        }
    }
}
