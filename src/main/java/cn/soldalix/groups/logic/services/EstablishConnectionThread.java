/*
 * Runs one MQTT connect attempt on its own thread, using the server URI, user agent, account name,
 * password and user id read from the UserInfo singleton. If the server URI is blank, it logs a
 * warning and does not connect.
 */
package cn.soldalix.groups.logic.services;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.util.Logger;

final class EstablishConnectionThread extends Thread {
    final CoreService service;

    EstablishConnectionThread(CoreService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        Logger.debug("CoreServiceEvent", "establishPushConnection()");
        UserInfo ui = UserInfo.getInstance();
        String pushInfo = ui.getUserId();
        if (StringUtils.isBlank(ui.getChannelServer())) {
            Logger.warn("CoreServiceEvent", "establishPushConnection but mqttServerURI is NULL.");
            return;
        }
        service.mqttManager.connect(ui.getChannelServer(), ui.getUserAgent(), ui.getAccountName(), ui.getPassword(), pushInfo);
    }
}
