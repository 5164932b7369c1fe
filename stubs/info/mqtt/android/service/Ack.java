/*
 * Stand-in for the Android MQTT service library's acknowledgement mode (info.mqtt.android.service),
 * which no registry serves here. AUTO_ACK: a message counts as handled once the callback returns.
 */
package info.mqtt.android.service;

public enum Ack {
    /**
     * The library also has MANUAL_ACK, which this stub lacks.
     */
    AUTO_ACK
}
