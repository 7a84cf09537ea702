/*
 * Arranges delayed reconnect attempts through AlarmManager. schedule sets a one-shot wakeup alarm
 * 360 seconds ahead that broadcasts a fixed action. The receiver registered in the constructor
 * catches that broadcast, and when MqttManager reports state 0 it starts a ReconnectThread, so
 * reconnectIfNeeded runs off the thread that delivered the broadcast.
 */
package cn.soldalix.groups.logic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.soldalix.groups.logic.transport.mqtt.MqttManager;

import java.util.Calendar;

public final class ReconnectScheduler {

    private Context context;

    private PendingIntent pendingIntent;

    /**
     * Package-private so that ReconnectThread can reach it through the receiver's enclosing
     * scheduler.
     */
    MqttManager mqttManager;

    private ReconnectReceiver reconnectReceiver;

    public ReconnectScheduler(Context context, MqttManager mqttManager) {
        this.context = context;
        this.mqttManager = mqttManager;
        reconnectReceiver = new ReconnectReceiver();
        // Registered at construction, so alarm broadcasts reach this instance only while its
        // context stays alive.
        this.context.registerReceiver(reconnectReceiver, new IntentFilter("com.example.app.action.SCHEDULE_RE_CONNECT"));
    }

    final class ReconnectReceiver extends BroadcastReceiver {

        ReconnectScheduler getScheduler() {
            return ReconnectScheduler.this;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // reconnect only while no connection is established
            if (mqttManager.getConnectionState() == 0) {
                Thread reThread = new ReconnectThread(this);
                reThread.start();
            }

        }

    }

    public final synchronized void schedule() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 360);

        Intent intent = new Intent("com.example.app.action.SCHEDULE_RE_CONNECT");
        // Request code 0 with the same action and FLAG_UPDATE_CURRENT yields the same
        // PendingIntent each time, so a new schedule replaces the pending alarm instead of adding
        // a second one.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    public final synchronized void cancel() {
        // Does nothing if schedule was never called.
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }
}
