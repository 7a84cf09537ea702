/*
 * Runs MqttManager's reconnectIfNeeded on its own thread, reaching the manager through the
 * receiver's enclosing scheduler.
 */
package cn.soldalix.groups.logic;

final class ReconnectThread extends Thread {

    final ReconnectScheduler.ReconnectReceiver receiver;

    ReconnectThread(ReconnectScheduler.ReconnectReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        receiver.getScheduler().mqttManager.reconnectIfNeeded();
    }
}
