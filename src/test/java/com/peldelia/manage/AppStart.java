/*
 * Runs both scenarios in one process under Robolectric, with static configuration as the shared
 * state. start() points InterfaceConfig at LocalBackend before any screen exists, drives the
 * launcher, a verify-code request and the login screen, then reads the result from the UserInfo
 * singleton. console() sets AppConfig's endpoints before creating ResourceTestActivity. Work done
 * on other threads is awaited by polling with Waits.until.
 */
package com.peldelia.manage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.peldelia.audioserver.AudioStreamServer;
import com.peldelia.backend.LocalBackend;
import com.peldelia.manage.bean.UserInfo;
import com.peldelia.manage.config.AppConfig;
import com.peldelia.manage.config.InterfaceConfig;
import com.peldelia.manage.login.LoginForDevActivity;
import com.peldelia.manage.net.GeneralHttpUiHandler;
import com.peldelia.manage.net.RequestManager;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: runs the app in Robolectric as its host. Boots the Application from the manifest,
 * starts the backend replacement on 127.0.0.1 and points InterfaceConfig at it, launches the
 * manifest's LAUNCHER activity, prints the screen's visible texts and writes a screenshot to
 * target/start-screen.png; then asks the backend for a verify code and logs in with it through
 * the login screen (target/start-login.png).
 * console() runs the resource test console against a local MQTT broker and the audio stream
 * server. Run with: mvn -B test -Dtest=AppStart#start [-Dphone=13800000000], -Dtest=AppStart#console
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as Android does at install: INTERNET is a normal permission
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        LocalBackend backend = new LocalBackend(0);
        // Both hosts are redirected before the launcher starts, so the screens build their
        // requests and page urls on the local backend. The H5 host gets a trailing slash, which
        // matches the agreement test's check that page urls start with getH5UrlHost() +
        // "index.html".
        InterfaceConfig.setHOST(backend.host());
        InterfaceConfig.setH5UrlHost(backend.host() + "/");
        System.out.println("backend replacement: " + backend.host());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launcher entry, so the test follows whichever
        // activity is declared there; asSubclass throws ClassCastException if that class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, which gives the
        // decor view the laid-out size that the screenshot needs.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + launcher.getName() + " ==");
        printTexts(activity.getWindow().getDecorView());
        screenshot(activity.getWindow().getDecorView(), new File("target/start-screen.png"));

        String phone = System.getProperty("phone", "13800000000");
        // A bare AppCompatActivity serves as the caller that the request API expects; no app
        // screen is needed for this request.
        AppCompatActivity caller = Robolectric.setupActivity(AppCompatActivity.class);
        List<String> answers = new ArrayList<>();
        RequestManager.getVerifyCode(caller, RequestManager.CODE_TYPE_LOGIN, phone, new GeneralHttpUiHandler<String>() {
            @Override
            public void onSuccess(AppCompatActivity activity, String result) {
                answers.add("verify code sent to " + phone);
            }
        });
        Waits.until(() -> answers.size() == 1);
        answers.forEach(System.out::println);

        // the login screen: phone, the code from the SMS, agreement, login
        LoginForDevActivity login = Robolectric.setupActivity(LoginForDevActivity.class);
        login.<EditText>findViewById(R.id.login_phone_num_edit).setText(phone);
        // The code the backend issued for this phone, which exists only because the verify-code
        // request above completed first.
        login.<EditText>findViewById(R.id.login_verify_code_edit).setText(backend.smsCode(phone));
        login.<CheckBox>findViewById(R.id.cb_contarct).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + LoginForDevActivity.class.getName() + " ==");
        printTexts(login.getWindow().getDecorView());
        screenshot(login.getWindow().getDecorView(), new File("target/start-login.png"));
        login.findViewById(R.id.login_button).performClick();
        // The login screen finishing is the signal used for success; its next started intent then
        // names the screen it opened.
        Waits.until(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        // The userId is read from the UserInfo singleton that the login stored;
        // getTextOfLatestToast returns null if no toast was shown.
        System.out.println("logged in as " + UserInfo.getInstance().getUserId() + ", toast: " + ShadowToast.getTextOfLatestToast()
                + ", next screen: " + main.getComponent().getClassName());
        backend.stop();
    }

    /**
     * The resource test console against a local MQTT broker and the audio stream server: a
     * subscriber in the device's place receives the command that the power button sends.
     */
    @Test
    public void console() throws Exception {
        int mqttPort;
        // Binding port 0 on loopback lets the OS pick a free port; the socket is closed so that
        // the broker can bind the same number.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            mqttPort = socket.getLocalPort();
        }
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(mqttPort));
        // Only a plain TCP listener on loopback is opened, with no WebSocket port and no on-disk
        // persistence, so a run leaves no broker state behind.
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("persistence_enabled", "false");
        Server broker = new Server();
        // Copy-on-write lists, because broker threads add entries while the test thread polls
        // them.
        List<String> connects = new CopyOnWriteArrayList<>();
        List<String> subscriptions = new CopyOnWriteArrayList<>();
        broker.startServer(new MemoryConfig(properties), List.of(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "start";
            }

            @Override
            public void onConnect(InterceptConnectMessage msg) {
                connects.add(msg.getClientID());
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage msg) {
                subscriptions.add(msg.getClientID());
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
        // The client id and the topic suffix carry the same number, so this client receives what
        // is sent to that device.
        MqttClient device = new MqttClient("tcp://127.0.0.1:" + mqttPort, "device-123456789", new MemoryPersistence());
        device.connect();
        // Moquette drops a SUBSCRIBE that reaches it before its CONNACK write completes; it tells
        // its interceptors of the connect only after that.
        Waits.until(() -> connects.contains("device-123456789"));
        List<String> received = new CopyOnWriteArrayList<>();
        device.subscribe("Topic_pen_action/p2p/GID_pen_action@@@123456789", (topic, message) ->
                received.add(topic + ": " + new String(message.getPayload())));

        File wav = new File("target/tone.wav");
        writeTone(wav);
        AudioStreamServer audio = new AudioStreamServer(0, wav);
        audio.start();
        // Gives the audio server time to bind before the console connects; no readiness callback
        // is used here.
        Thread.sleep(300);

        // Set before the console activity is created so that it connects to these local endpoints.
        AppConfig.MQTT_SERVER_URI = "tcp://127.0.0.1:" + mqttPort;
        AppConfig.AUDIO_STREAM_URL = "ws://127.0.0.1:" + audio.getPort();
        ResourceTestActivity console = Robolectric.setupActivity(ResourceTestActivity.class);
        System.out.println("== " + ResourceTestActivity.class.getName() + " ==");
        printTexts(console.getWindow().getDecorView());
        screenshot(console.getWindow().getDecorView(), new File("target/start-console.png"));
        // The console's own client subscribing shows that it is connected, so the power click
        // publishes over a live connection.
        Waits.until(() -> subscriptions.contains("GID_pen_action@@@2025010000004"));
        console.findViewById(R.id.power).performClick();
        Waits.until(() -> !received.isEmpty());
        Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);
        System.out.println("device received " + received.get(0).replace('\n', ' ') + "; toast: " + ShadowToast.getTextOfLatestToast());

        device.disconnect();
        audio.stop();
        broker.stopServer();
    }

    /** One second of a 440 Hz tone, 24 kHz mono 16-bit PCM, as the console's player expects. */
    private static void writeTone(File file) throws Exception {
        // At 24000 samples per second and 2 bytes per sample, one second is 48000 data bytes after
        // the 44-byte header.
        int rate = 24000;
        ByteBuffer wav = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian RIFF header: RIFF size 36 + 48000 = 48036, then a 16-byte fmt chunk with
        // PCM format 1, one channel, 24000 Hz, byte rate 48000, block align 2 and 16 bits, then a
        // data chunk of 48000 bytes.
        wav.put("RIFF".getBytes()).putInt(36 + rate * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(rate * 2);
        for (int i = 0; i < rate; i++) {
            // Sample i is 8000·sin(2π·440·i/24000), about a quarter of the 16-bit range; i = 0
            // gives 0, and one cycle spans about 54.5 samples.
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        // The buffer was sized exactly to what was put into it, so its backing array is the whole
        // file.
        Files.write(file.toPath(), wav.array());
    }

    static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so its children are skipped too; the
        // walk is depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static void screenshot(View root, File file) throws Exception {
        // The view must already be laid out, since createBitmap throws for a zero width or height;
        // native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
