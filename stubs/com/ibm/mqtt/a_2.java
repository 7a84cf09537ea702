package com.ibm.mqtt;

/**
 * Stand-in for the IBM MQTT client's IMqttClient under its obfuscated name a (written a_2), with
 * the obfuscated members the app calls. Implemented by j over Eclipse Paho.
 */
public interface a_2 {

    /** isConnected() */
    boolean b();

    /** Registers the callback of connection loss, arrived messages and completed publishes. */
    void a(g handler);

    /** connect(clientId): connects and subscribes the client's topics (see j). */
    void a(String clientId) throws MqttException;

    /** publish(topic, payload, qos, retained): returns the message id later reported to g.a(int). */
    int a(String topic, byte[] payload, int qos, boolean retained) throws MqttException;

    /** disconnect() */
    void a() throws MqttException;

    /** ping(): fails when the connection is gone. */
    void c() throws MqttException;
}
