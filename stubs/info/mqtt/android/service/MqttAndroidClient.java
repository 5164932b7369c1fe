/*
 * Stand-in for the Android MQTT service library's client (info.mqtt.android.service), which no
 * registry serves here: the members this app calls, handing the work on to the served Paho client
 * (org.eclipse.paho.client.mqttv3.MqttAsyncClient) in the app's process instead of a service.
 */
package info.mqtt.android.service;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient {
    private final MqttAsyncClient client;
    private final int maxInflight;

    /**
     * @param persistence     where in-flight messages are kept; null keeps them in memory
     * @param timerPingSender kept for the caller; Paho sends its own keep-alive pings
     * @param maxInflight     the most messages in flight at once
     */
    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ackType,
                             MqttClientPersistence persistence, boolean timerPingSender, int maxInflight) {
        try {
            client = new MqttAsyncClient(serverURI, clientId, persistence != null ? persistence : new MemoryPersistence());
        } catch (MqttException e) {
            throw new IllegalArgumentException(e);
        }
        this.maxInflight = maxInflight;
    }

    public void setCallback(MqttCallbackExtended callback) {
        client.setCallback(callback);
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) {
        options.setMaxInflight(maxInflight);
        try {
            return client.connect(options, userContext, callback);
        } catch (MqttException e) {
            // When the call cannot start, this stub calls onFailure with a null token and returns
            // null. The library returns a token.
            callback.onFailure(null, e);
            return null;
        }
    }

    public IMqttToken subscribe(String[] topic, int[] qos, Object userContext, IMqttActionListener callback) {
        try {
            return client.subscribe(topic, qos, userContext, callback);
        } catch (MqttException e) {
            callback.onFailure(null, e);
            return null;
        }
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message, Object userContext, IMqttActionListener callback) {
        try {
            return client.publish(topic, message, userContext, callback);
        } catch (MqttException e) {
            callback.onFailure(null, e);
            return null;
        }
    }

    /** Closes the connection and frees the client, as the screen that owns it goes away. */
    public void unregisterResources() {
        try {
            if (client.isConnected()) {
                client.disconnectForcibly(0, 1000);
            }
            client.close(true);
        } catch (MqttException ignored) {
            // already gone
        }
    }
}
