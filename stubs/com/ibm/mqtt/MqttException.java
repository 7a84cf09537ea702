package com.ibm.mqtt;

/**
 * Stand-in for the IBM MQTT client's MqttException (the client itself is replaced by Eclipse
 * Paho, see j). The cause is the failure underneath, e.g. an EOFException when the broker closed
 * the connection.
 */
public class MqttException extends Exception {

    public MqttException(String message, Throwable cause) {
        super(message, cause);
    }
}
