/*
 * Runs the 30 second location timeout on the thread that built the wrapper. Message 0 reports type
 * -1 with a null value to the callback, then stops the wrapper.
 */
package cn.soldalix.groups.logic.location;

import android.os.Handler;
import android.os.Message;

final class LocationHandler extends Handler {

    final LocationClientWrapper owner;

    LocationHandler(LocationClientWrapper owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {

        switch (msg.what) {
            case 0:
                if (owner.callback != null) {
                    owner.callback.onResult(-1, null);
                }
                if (owner.listener != null) {
                    owner.listener.getClass();
                }
                owner.stop();
                break;
        }
    }

}
