/*
 * Starts CoreService for every broadcast it receives. The action and extras are copied onto the
 * start intent only when the action has the given prefix; any other broadcast starts the service
 * with a plain intent.
 */
package cn.soldalix.groups.logic.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null) {
            Intent serviceIntent = new Intent(context, CoreService.class);
            if (intent != null) {
                String action = intent.getAction();
                if ((action != null) && (action.startsWith("cn.jalrovo.gz.yuyan.action."))) {
                    serviceIntent.setAction(action);
                    serviceIntent.putExtras(intent);
                }
            }
            context.startService(serviceIntent);
        }
    }
}
