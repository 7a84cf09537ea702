package com.ibm.mqtt;

/**
 * Stand-in for the IBM MQTT client's MqttPersistence under its obfuscated name q, with the two
 * obfuscated members the app implements (all sent and all received messages kept). The Paho
 * client of j keeps its in-flight messages in memory itself.
 */
public interface q {

    /** getAllSentMessages() */
    byte[][] a();

    /** getAllReceivedMessages() */
    byte[][] b();
}
