package com.ibm.mqtt;

/**
 * Stand-in for the IBM MQTT client's MqttAdvancedCallback under its obfuscated name g, with the
 * obfuscated callbacks the app implements.
 */
public interface g {

    /** connectionLost() */
    void e();

    /** publishArrived(topic, payload) */
    void a(String topic, byte[] payload);

    /** published(messageId): the broker has acknowledged the publish of that id. */
    void a(int messageId);
}
