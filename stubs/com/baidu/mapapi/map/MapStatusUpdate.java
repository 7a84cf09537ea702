package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's MapStatusUpdate: a new centre or a new zoom level of the map,
 * which the stand-in BaiduMap ignores.
 */
public class MapStatusUpdate {

    MapStatusUpdate() {
    }
}
