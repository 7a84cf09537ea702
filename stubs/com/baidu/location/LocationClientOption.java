package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's LocationClientOption. Only the scan span changes what the
 * stand-in LocationClient does; the other options are ignored.
 */
public class LocationClientOption {

    int scanSpan;

    public void setOpenGps(boolean openGps) {
    }

    public void setAddrType(String addrType) {
    }

    public void setCoorType(String coorType) {
    }

    /** Milliseconds between fixes while started; below 1000 there is one fix per request only. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
