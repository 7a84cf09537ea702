/*
 * Gets one position fix per start from a Baidu LocationClient and reports it through a
 * LocationCallback. Call configure once to register this object as the listener and set the
 * options. Then call start, which starts the client, asks for a location and arms a 30 second
 * timer. The first accepted fix is reported with type 1 and then stops the client. If no fix
 * arrives in time, LocationHandler reports -1 with null and stops.
 */
package cn.soldalix.groups.logic.location;

import android.content.Context;
import android.os.Handler;

import cn.soldalix.groups.logic.location.LocationTypes.AddressHolder;
import cn.soldalix.groups.logic.location.LocationTypes.AddressListener;
import cn.soldalix.groups.logic.location.LocationTypes.LocationCallback;
import cn.soldalix.groups.logic.location.LocationTypes.LocationInfo;
import cn.soldalix.groups.util.Logger;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.Timer;
import java.util.TimerTask;

public final class LocationClientWrapper implements BDLocationListener {

    private LocationClient locationClient;
    private LocationClientOption clientOption;

    /**
     * Guarded by this object's lock and replaced on each start, so at most one timeout is pending
     * at a time.
     */
    private TimeoutTask timeoutTask;
    private Timer timer;

    LocationTypes.LocationCallback callback;
    LocationTypes.AddressListener listener;

    /**
     * Reused across fixes: each accepted fix overwrites this same object, so a reference kept by a
     * caller shows later values.
     */
    private LocationInfo lastInfo;

    private Context context;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the wrapper, so the
     * timeout report runs on that thread, not on the Timer thread.
     */
    private Handler handler = new LocationHandler(this);

    public LocationClientWrapper(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
        locationClient = new LocationClient(this.context.getApplicationContext());
        this.clientOption = new LocationClientOption();
    }

    private synchronized void startTimeout() {
        // Cancelling first makes a repeated start restart the 30 second window rather than leave
        // an older timer that could fire early.
        cancelTimeout();
        timer = new Timer();
        timeoutTask = new TimeoutTask();
        timer.schedule(timeoutTask, 30 * 1000);
    }

    private synchronized void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so the next start builds a new one.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Must run before start, or the client has no listener and no options.
     */
    public final void configure() {
        locationClient.registerLocationListener(this);
        clientOption.setOpenGps(true);
        clientOption.setAddrType("all");
        clientOption.setCoorType("bd09ll");
        clientOption.setScanSpan(2000);
        locationClient.setLocOption(clientOption);
    }

    public final synchronized void start() {
        if (locationClient != null) {
            locationClient.start();
            locationClient.requestLocation();
        }
        startTimeout();
    }

    public final synchronized void stop() {
        if (locationClient != null) {
            locationClient.stop();
        }
        cancelTimeout();
    }

    /**
     * After release, neither a late fix nor the timeout calls back, because callback and listener
     * are null.
     */
    public final void release() {
        stop();
        callback = null;
        listener = null;
        lastInfo = null;
    }

    @Override
    public final void onReceiveLocation(BDLocation location) {

        if (location == null) {
            return;
        }

        int locType = location.getLocType();

        Logger.log("MyLocationClient",
                String.format("onReceiveLocation locType: %d, latitude: %f, longitude: %f",
                         locType, location.getLatitude(), location.getLongitude()));

        // Only types 61 and 161 pass, and 61 is stored as locType 1 and 161 as 0. Any other type
        // returns without stopping, so the timeout keeps running.
        if (locType != 61 &&
                locType != 161) {
            // not gps, not network
            return;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        // Read once into a local, so a concurrent release can't null it between the check and the
        // call.
        final LocationCallback callback = this.callback;
        if (callback != null) {

            LocationInfo info = lastInfo;
            if (info == null) {
                info = lastInfo = new LocationInfo();
            }

            info.setLongitude(longitude);
            info.setLatitude(latitude);
            info.setAddrStr(location.getAddrStr());
            info.setLocType(locType == 61 ? 1 : 0);

            callback.onResult(1, info);
        }

        AddressListener listener = this.listener;
        if (listener != null) {
            final AddressHolder holder = new AddressHolder();
            holder.setAddress(location.getAddrStr());
        }

        // Stops the client and cancels the timeout after the first accepted fix, whether or not a
        // callback was set.
        stop();
    }

    private final class TimeoutTask extends TimerTask {

        @Override
        public final void run() {
            handler.sendEmptyMessage(0);
        }
    }
}
