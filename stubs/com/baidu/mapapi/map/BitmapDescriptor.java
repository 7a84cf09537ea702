package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's BitmapDescriptor: a marker icon.
 */
public class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
