package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's UiSettings: the stand-in map has no gestures to switch.
 */
public class UiSettings {

    public void setScrollGesturesEnabled(boolean enabled) {
    }
}
