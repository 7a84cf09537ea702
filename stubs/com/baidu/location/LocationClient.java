package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's LocationClient (a device and map service, not rebuilt).
 * The position it reports is the one a setting gives: the system properties location.latitude and
 * location.longitude (decimal degrees) and location.address. It reports it as a satellite fix
 * (type 61) on the main thread, once per requestLocation() and every scan span while started.
 * Without the setting it reports nothing.
 */
public class LocationClient {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            report();
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        if (option.scanSpan >= 1000) {
            handler.postDelayed(scan, option.scanSpan);
        }
    }

    public void requestLocation() {
        if (started) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    report();
                }
            });
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
    }

    private void report() {
        if (!started) {
            return;
        }
        String latitude = System.getProperty("location.latitude");
        String longitude = System.getProperty("location.longitude");
        if (latitude == null || longitude == null) {
            return;
        }
        BDLocation location;
        try {
            location = new BDLocation(BDLocation.TypeGpsLocation, Double.parseDouble(latitude.trim()),
                    Double.parseDouble(longitude.trim()), System.getProperty("location.address"));
        } catch (NumberFormatException e) {
            return;
        }
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }
}
