/*
 * Robolectric tests of ResourceTestActivity against real local servers: a Moquette broker with a
 * Paho client in the device's place on TARGET_TOPIC, and a WebSocket server that sends each new
 * connection two binary frames. setUp starts both, points AppConfig at them, builds the activity
 * and waits for its subscription; tearDown releases everything in reverse order. Broker, client
 * and audio threads fill copy-on-write lists and a synchronized buffer that the test thread polls
 * through Waits.until.
 */
package com.peldelia.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.peldelia.manage.config.AppConfig;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ResourceTestActivityTest {
    /**
     * The topic the device client listens on; every button command must arrive here.
     */
    private static final String TARGET_TOPIC = "Topic_pen_action/p2p/GID_pen_action@@@123456789";
    private final Server broker = new Server();
    private final List<String> connects = new CopyOnWriteArrayList<>();
    private final List<String> subscriptions = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Gathers the PCM bytes written to any AudioTrack; writes come from the playback thread, so
     * both sides lock on played.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener = (track, bytes, format) -> {
        synchronized (played) {
            played.write(bytes, 0, bytes.length);
        }
    };
    private WebSocketServer audioServer;
    private MqttClient subscriber;
    private ActivityController<ResourceTestActivity> controller;

    /**
     * Binds loopback port 0 so the OS assigns a free port, closes the socket and returns the
     * number for a server to reuse.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        int mqttPort = freePort();
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(mqttPort));
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("persistence_enabled", "false");
        broker.startServer(new MemoryConfig(properties), List.of(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "test";
            }

            @Override
            public void onConnect(InterceptConnectMessage msg) {
                connects.add(msg.getClientID());
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                // Stored as "clientId topicFilter" so that setUp's wait can match the activity's
                // client and topic as one string.
                subscriptions.add(msg.getClientID() + " " + msg.getTopicFilter());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
        subscriber = new MqttClient("tcp://127.0.0.1:" + mqttPort, "device-123456789", new MemoryPersistence());
        subscriber.connect();
        // Moquette drops a SUBSCRIBE that reaches it before its CONNACK write completes; it tells
        // its interceptors of the connect only after that.
        Waits.until(() -> connects.contains("device-123456789"));
        // A QoS 1 subscription; only the payload text is kept, in order of arrival.
        subscriber.subscribe(TARGET_TOPIC, 1, (topic, message) -> received.add(new String(message.getPayload())));

        audioServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", freePort())) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // Two frames of 4 and 2 bytes, 6 in total with 5 as the fifth byte, which is
                // exactly what streamedAudioReachesTheAudioTrack asserts.
                conn.send(new byte[]{1, 2, 3, 4});
                conn.send(new byte[]{5, 6});
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        audioServer.start();
        // onStart does nothing, so a short sleep gives the server thread time to bind before the
        // activity connects.
        Thread.sleep(200);
        // Registered before the activity exists so that the first frames it plays are captured.
        ShadowAudioTrack.addAudioDataListener(audioListener);

        // Set before the activity is built so that it connects to these two servers.
        AppConfig.MQTT_SERVER_URI = "tcp://127.0.0.1:" + mqttPort;
        AppConfig.AUDIO_STREAM_URL = "ws://127.0.0.1:" + audioServer.getPort();
        controller = Robolectric.buildActivity(ResourceTestActivity.class).setup();
        // Blocks until the activity's MQTT client has subscribed, so no test clicks before that
        // client is connected.
        Waits.until(() -> subscriptions.contains("GID_pen_action@@@2025010000004 Topic_pen_action"));
    }

    @After
    public void tearDown() throws Exception {
        // The activity goes first so its connections close while the servers are still running.
        controller.destroy();
        ShadowAudioTrack.removeAudioDataListener(audioListener);
        subscriber.disconnect();
        subscriber.close();
        audioServer.stop();
        broker.stopServer();
    }

    /**
     * Depth-first search returning the first EditText under view, or null when the subtree has
     * none.
     */
    private static EditText editTextOf(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editTextOf(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clicks a button and returns the first message the device got after the click. The count
     * taken before the click is the index of that message, and the success toast must also appear.
     */
    private String send(int button) throws Exception {
        int before = received.size();
        controller.get().findViewById(button).performClick();
        Waits.until(() -> received.size() > before);
        Waits.until(() -> "发送消息成功".equals(ShadowToast.getTextOfLatestToast()));
        return received.get(before);
    }

    @Test
    public void eachButtonPublishesItsCommandToTheDevice() throws Exception {
        int[] buttons = {R.id.download_package, R.id.download_resource, R.id.delete_package, R.id.delete_resource,
                R.id.resource_play, R.id.ota, R.id.key_open, R.id.key_close, R.id.unbind, R.id.power};
        // expected[i] is a fragment of the payload sent by buttons[i]; for key_open it includes a
        // space after the colon, so that command's exact spacing matters.
        String[] expected = {"\"type\":\"DOWNLOAD_PACKAGE\"", "\"type\":\"LOCAL_RESOURCE\"", "\"packageNames\"",
                "\"resources\"", "\"type\":\"RESOURCE_PLAY\"", "\"type\":\"OTA_UPGRADE\"", "\"action\": \"OPEN\"",
                "\"action\": \"CLOSE\"", "\"type\":\"UNBIND\"", "\"type\":\"POWER\""};
        for (int i = 0; i < buttons.length; i++) {
            String payload = send(buttons[i]);
            assertTrue(i + ": " + payload, payload.contains(expected[i]));
            // The JSONObject constructor throws on invalid JSON, which fails the test.
            new JSONObject(payload); // the device reads each command as JSON
        }
    }

    @Test
    public void editedCommandIsSentAndEmptyEditRefused() throws Exception {
        // Opens the edit dialog for the unbind command, prefilled with its current JSON.
        controller.get().findViewById(R.id.rl_unbind).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = editTextOf(dialog.getWindow().getDecorView());
        assertTrue(input.getText().toString().contains("UNBIND"));
        input.setText("{\"type\":\"UNBIND\",\"force\":true}");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The unbind button now sends the edited text exactly as typed.
        assertEquals("{\"type\":\"UNBIND\",\"force\":true}", send(R.id.unbind));

        controller.get().findViewById(R.id.rl_unbind).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A whitespace-only edit is refused with a toast, and the previously edited command is
        // still the one sent.
        editTextOf(dialog.getWindow().getDecorView()).setText("  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("数据不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"type\":\"UNBIND\",\"force\":true}", send(R.id.unbind));
    }

    @Test
    public void streamedAudioReachesTheAudioTrack() throws Exception {
        // Waits for at least 6 bytes, then requires exactly 6, so nothing beyond the two frames
        // was played; index 4 holding 5 shows that the second frame followed the first.
        Waits.until(() -> {
            synchronized (played) {
                return played.size() >= 6;
            }
        });
        synchronized (played) {
            assertEquals(6, played.size());
            assertEquals(5, played.toByteArray()[4]);
        }
    }

    @Test
    public void notificationPermissionDenials() {
        ResourceTestActivity activity = controller.get();
        // Building the activity already requested POST_NOTIFICATIONS; the recorded request carries
        // the code to answer with.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // With a rationale due, a denial is expected to bring up an explanation dialog whose
        // positive button asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());

        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read again because the positive button made a new request.
        request = shadowOf(activity).getLastRequestedPermission();
        // Without a rationale the denial counts as permanent, and the activity is expected to open
        // this app's details page in system settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
