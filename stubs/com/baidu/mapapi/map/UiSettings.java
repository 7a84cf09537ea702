package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK's UiSettings.
 */
public class UiSettings {

    boolean scrollGesturesEnabled = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }
}
