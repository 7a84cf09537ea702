/*
 * Both methods ignore their argument and return an empty update.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Stand-in for the Baidu map SDK's MapStatusUpdateFactory.
 */
public class MapStatusUpdateFactory {

    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate newLatLng(LatLng latLng) {
        return new MapStatusUpdate();
    }

    public static MapStatusUpdate zoomTo(float zoom) {
        return new MapStatusUpdate();
    }
}
