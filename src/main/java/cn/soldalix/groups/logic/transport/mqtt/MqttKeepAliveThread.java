/*
 * Thread that calls reConnect on the given NetworkChangeReceiver from a new thread instead of the
 * caller's.
 */
package cn.soldalix.groups.logic.transport.mqtt;

/**
 * 重新连接mqtt的线程
 *
 */
final class MqttKeepAliveThread extends Thread {

    final MqttManager.NetworkChangeReceiver worker;

    MqttKeepAliveThread(MqttManager.NetworkChangeReceiver worker) {
        this.worker = worker;
    }

    @Override
    public final void run() {
        // Runs once and then ends. Another reconnect needs a new thread instance.
        worker.reConnect();
    }
}
