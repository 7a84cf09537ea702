/*
 * The Runnable that CoreService.onStartCommand runs on a new thread; it only calls
 * startConnectionIfNeeded and never reads the intent or start id it stores.
 */
package cn.soldalix.groups.logic.services;

import android.content.Intent;

final class StartConnectionTask implements Runnable {
    final CoreService service;
    final Intent intent;
    final int startId;

    StartConnectionTask(CoreService service, Intent intent, int startId) {
        this.service = service;
        this.intent = intent;
        this.startId = startId;
    }

    @Override
    public final void run() {
        CoreService coreservice = this.service;
        coreservice.startConnectionIfNeeded();
    }
}
