package cn.soldalix.groups.logic.transport.mqtt;

import com.ibm.mqtt.a_2;

/**
 * 在新线程中把连接交给MqttManager处理
 *
 */
final class MqttDispatchThread extends Thread {

    /**
     * Final and set in the constructor, so run sees both values once the thread is started.
     */
    final a_2 connection;
    final MqttManager manager;

    MqttDispatchThread(MqttManager manager, a_2 connection) {
        this.manager = manager;
        this.connection = connection;
    }

    @Override
    public final void run() {
        // Only forwards; the point of the class is that the disconnect runs on this new thread,
        // not on the caller's.
        manager.disconnect(connection, true);
    }
}
