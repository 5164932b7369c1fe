/*
 * Wraps an injected MqttAndroidClient to connect to the broker, subscribe and publish. init()
 * installs a connection callback, builds connect options with a signed user name and password
 * taken from the mqtt Config, and starts an asynchronous connect. When the connect succeeds it
 * subscribes to the base topic at QoS 1. publishMessage sends a string to a per-device sub-topic
 * and shows a Toast with the outcome on the main thread. The client must be connected through
 * init() before subscribe or publish can succeed.
 */
package com.peldelia.manage.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import info.mqtt.android.service.MqttAndroidClient;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttSimple {
    private OnReceiveListener onReceiveListener;
    private MqttAndroidClient mqttAndroidClient;

    public MqttSimple(MqttAndroidClient client) {
        mqttAndroidClient = client;
    }

    public OnReceiveListener getOnReceiveListener() {
        return onReceiveListener;
    }

    public void setOnReceiveListener(OnReceiveListener onReceiveListener) {
        this.onReceiveListener = onReceiveListener;
    }

    // 初始化 MQTT 客户端
    public void init() {
        // The callback is set before connect, so connectComplete runs for the first connection and
        // again after each automatic reconnect. With a clean session the broker drops
        // subscriptions on disconnect, so resubscribing here restores them.
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Log.w("connectComplete","connectComplete");
                subscribeToTopic();
            }

            @Override
            public void connectionLost(Throwable cause) {
                Log.e("close","connectionLost",cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });


        // 连接配置
        MqttConnectOptions options = new MqttConnectOptions();
        // Connection timeout is 5 seconds and keep-alive is 90 seconds. Automatic reconnect is
        // what makes connectComplete run again after a lost connection.
        options.setConnectionTimeout(5);
        options.setKeepAliveInterval(90);
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        try {
            // The password is the Base64 HMAC-SHA1 of the client id, keyed by the secret key. The
            // user name is the word Signature, the access key and the instance id, joined by '|'.
            // If signing throws, the error is logged and connect still proceeds with neither user
            // name nor password set.
            var passWord =Tool.macSignature(Config.clientId, Config.secretKey);
            var userName="Signature"+"|"+Config.accessKey+"|"+Config.instanceId;
            options.setUserName(userName);
            options.setPassword(passWord.toCharArray());
        } catch (Exception e) {
            Log.e("exception","setPassword",e);
        }

        // 开始连接
        mqttAndroidClient.connect(options, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.w("connect","onSuccess");
                subscribeToTopic();  // 连接成功后订阅主题
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.e("connect","onFailure",exception);
            }
        });
    }

    // 订阅主题
    public void subscribeToTopic() {
        // The two arrays pair topics with QoS values by index, so they must keep equal length. QoS
        // 1 means at-least-once delivery.
        String[] topic = {Config.topic};  // 订阅主题列表
        int[] qos = {1};  // 每个订阅的 QoS
        mqttAndroidClient.subscribe(topic, qos, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.w("subscribe","success");
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.e("subscribe","failed",exception);
            }
        });
    }



    // 发布点对点消息到特定设备的主题
    public void publishMessage(Context context,String msg,String targetClientId) {
        Log.w("publishMessage","targetClientId:"+targetClientId);
        // The point-to-point topic is the base topic + "/p2p/" + target id, so a target of abc
        // gives Topic_pen_action/p2p/abc. getBytes uses the platform default charset, which is
        // UTF-8 on Android.
        String targetTopic = Config.topic + "/p2p/" + targetClientId;
        MqttMessage message = new MqttMessage();
        message.setPayload(msg.getBytes());
        mqttAndroidClient.publish(targetTopic, message, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                // Action listener callbacks may run off the main thread, so the Toast is posted to
                // the main looper. The passed context is held until this callback runs.
                Log.w("publish","success:"+msg);
                // 弹出 Toast
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, "发送消息成功", Toast.LENGTH_SHORT).show()
                );
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                Log.w("publish","failed:"+msg);
                // 弹出 Toast
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, "发送消息失败", Toast.LENGTH_SHORT).show()
                );
            }
        });
    }



    /**
     * Listener for connection events and raw message payloads, stored through
     * setOnReceiveListener.
     */
    public interface OnReceiveListener{
        void onConnect();
        void onReceiveMessage(byte[] body);
    }
}
