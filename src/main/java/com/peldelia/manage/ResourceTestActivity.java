/*
 * Test screen that sends commands to a device over MQTT and plays a streamed audio feed. On
 * creation it asks for the notification permission on Android 13 and later, starts a 16-bit mono
 * PCM player shared with a WebSocket client, creates an MQTT client wrapped in MqttSimple, and
 * fills dataList with ten JSON command templates. Each row click stores a slot index in
 * selectIndex and opens an editor for that template. Each send button publishes the template at a
 * fixed index to targetClientId. onDestroy releases the MQTT client's resources and closes the
 * WebSocket.
 */
package com.peldelia.manage;

import android.Manifest;
import android.content.Intent;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.peldelia.manage.config.AppConfig;
import com.peldelia.manage.mqtt.MqttSimple;
import com.peldelia.manage.util.AudioStreamPlayer;
import com.peldelia.manage.util.AudioWebSocketClient;

import info.mqtt.android.service.Ack;
import info.mqtt.android.service.MqttAndroidClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ResourceTestActivity extends AppCompatActivity {
    private MqttAndroidClient mqttAndroidClient;
    private String targetClientId;
    private String deviceNo;
    /**
     * Ten JSON command strings, indexed 0 to 9 in the order initData adds them; the row and send
     * listeners refer to slots by these fixed positions.
     */
    private List<String> dataList = new ArrayList<>();
    /**
     * Slot that showEditDialog edits; set by each row click just before the dialog opens.
     */
    private int selectIndex;
    private AudioWebSocketClient audioWebSocketClient;
    private AudioStreamPlayer audioPlayer;
    private ActivityResultLauncher<String> notificationPermissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource);
        deviceNo = "123456789";
        // Id that every published command is addressed to; with the deviceNo set here it becomes
        // GID_pen_action@@@123456789.
        targetClientId = "GID_pen_action@@@" + deviceNo;
        // 注册 ActivityResultLauncher 来处理（请求通知）
        notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // The callback acts only on Android 13 and later. On a refusal it shows the
                    // rationale dialog when the system says one should be shown, and otherwise
                    // opens the app settings page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (isGranted) {
                            handleNotificationPermissionGranted();
                        } else {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                                showNotificationPermissionRationale();
                            } else {
                                showSettingDialog();
                            }

                        }
                    }
                });
        checkAndRequestNotificationPermission();
        // 音频播放器
        audioPlayer = new AudioStreamPlayer();
        // 24000 Hz mono 16-bit PCM is 2 bytes per sample, so one second of audio is 48000 bytes;
        // these values must match what the stream sends.
        audioPlayer.initialize(24000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT); // 根据服务端配置调整参数
        // 初始化 WebSocket 客户端
        URI serverUri = URI.create(AppConfig.AUDIO_STREAM_URL); // 替换为您的服务器地址和端口
        // The same player instance is handed to the WebSocket client, which is then connected and
        // told to play the stream.
        audioWebSocketClient = new AudioWebSocketClient(serverUri, audioPlayer);
        // 连接到服务器并开始接收音频数据
        audioWebSocketClient.connect();
        audioWebSocketClient.playAudioStream();

        // The MQTT client has its own fixed client id, built from a different number than
        // deviceNo, and uses automatic acknowledgement; MqttSimple.init runs before any publish
        // can happen.
        mqttAndroidClient = new MqttAndroidClient(getApplicationContext(), AppConfig.MQTT_SERVER_URI, "GID_pen_action@@@" + "2025010000004", Ack.AUTO_ACK, null, false, 1000);
        MqttSimple mqttSimple = new MqttSimple(mqttAndroidClient);
        mqttSimple.init();
        // initData must run before any listener fires so that dataList.get for indices 0 to 9
        // finds a value.
        initData();
        findViewById(R.id.rl_package_download).setOnClickListener(v -> {
            // Rows set slots 0 to 8 before opening the editor; no row sets slot 9, the power
            // query, so it always sends the template from initData.
            selectIndex = 0;
            showEditDialog();
        });
        findViewById(R.id.rl_resource_download).setOnClickListener(v -> {
            selectIndex = 1;
            showEditDialog();
        });
        findViewById(R.id.rl_package_delete).setOnClickListener(v -> {
            selectIndex = 2;
            showEditDialog();
        });
        findViewById(R.id.rl_resource_delete).setOnClickListener(v -> {
            selectIndex = 3;
            showEditDialog();
        });
        findViewById(R.id.rl_resource_play).setOnClickListener(v -> {
            selectIndex = 4;
            showEditDialog();
        });
        findViewById(R.id.rl_ota).setOnClickListener(v -> {
            selectIndex = 5;
            showEditDialog();
        });
        findViewById(R.id.rl_key_open).setOnClickListener(v -> {
            selectIndex = 6;
            showEditDialog();
        });
        findViewById(R.id.rl_key_close).setOnClickListener(v -> {
            selectIndex = 7;
            showEditDialog();
        });
        findViewById(R.id.rl_unbind).setOnClickListener(v -> {
            selectIndex = 8;
            showEditDialog();
        });

        // Send buttons read the slot when clicked, so an edit saved in the dialog is what gets
        // published, and every command goes to the same targetClientId.
        findViewById(R.id.download_package).setOnClickListener(v -> {
            //下发下载绘本包
            mqttSimple.publishMessage(this, dataList.get(0), targetClientId);
        });
        findViewById(R.id.download_resource).setOnClickListener(v -> {
            //下发下载外部音频
            mqttSimple.publishMessage(this, dataList.get(1), targetClientId);
        });
        findViewById(R.id.delete_package).setOnClickListener(v -> {
            //下发删除绘本包
            mqttSimple.publishMessage(this, dataList.get(2), targetClientId);
        });
        findViewById(R.id.delete_resource).setOnClickListener(v -> {
            //下发删除外部音频
            mqttSimple.publishMessage(this, dataList.get(3), targetClientId);
        });
        findViewById(R.id.resource_play).setOnClickListener(v -> {
            //下发播放外部音频
            mqttSimple.publishMessage(this, dataList.get(4), targetClientId);
        });
        findViewById(R.id.ota).setOnClickListener(v -> {
            //下发OTA升级
            mqttSimple.publishMessage(this, dataList.get(5), targetClientId);
        });
        findViewById(R.id.key_open).setOnClickListener(v -> {
            //下发对话按键功能开启
            mqttSimple.publishMessage(this, dataList.get(6), targetClientId);
        });
        findViewById(R.id.key_close).setOnClickListener(v -> {
            //下发对话按键功能关闭
            mqttSimple.publishMessage(this, dataList.get(7), targetClientId);
        });
        findViewById(R.id.unbind).setOnClickListener(v -> {
            //下发设备解绑
            mqttSimple.publishMessage(this, dataList.get(8), targetClientId);
        });
        findViewById(R.id.power).setOnClickListener(v -> {
            //下发电量查询
            mqttSimple.publishMessage(this, dataList.get(9), targetClientId);
        });
    }

    /**
     * Below Android 13 nothing is requested, and when the permission is already granted the
     * launcher is not started, so the callback only runs after a real prompt.
     */
    private void checkAndRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            int notificationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (notificationPermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * 显示( 通知)权限说明对话框
     */
    private void showNotificationPermissionRationale() {
        // The allow button launches the same permission request again; cancel just closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("通知权限请求")
                .setMessage("应用需要通知权限以提供提醒和更新。请授予权限以继续使用通知功能。")
                .setPositiveButton("允许", (dialog, which) -> {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 打开应用设置页，引导用户手动开启权限
     */
    private void showSettingDialog() {
        // Builds a package: URI from this app's package name to open its detail page in system
        // settings, then shows a long toast asking the user to enable notifications there.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
        Toast.makeText(this, "请在设置中开启通知权限以正常接收提醒。", Toast.LENGTH_LONG).show();
    }

    /**
     * 处理通知权限已授予的逻辑
     */
    private void handleNotificationPermissionGranted() {
        // The snackbar is anchored to the content root so it appears over this screen's layout.
        Snackbar.make(findViewById(android.R.id.content), "通知权限已授予。", Snackbar.LENGTH_LONG)
                .setAction("操作", null)
                .show();
    }

    private void initData() {
        // Clearing first keeps the list at exactly ten entries if initData runs again; any edits
        // made in the dialog are lost at that point.
        dataList.clear();
        dataList.add("{\n" +
                " \"type\":\"DOWNLOAD_PACKAGE\",\n" +
                "    \"params\":[\n" +
                "{\n" +
                "  \"packageId\": \"f046a72c040da3dcd48d324e1880799b\",\n" +
                "  \"bookCode\": \"56002\",\n" +
                "  \"packageName\": \"RAZ-A\",\n" +
                "  \"url\": \"https://packages.example/click_package/book56002.bnl\"\n" +
                "},{\n" +
                "  \"packageId\": \"48d324e1880799bf046a72c040da3dcd\",\n" +
                "  \"bookCode\": \"56003\",\n" +
                "  \"packageName\": \"RAZ-B\",\n" +
                "  \"url\": \"https://packages.example/click_package/book56003.bnl\"\n" +
                "}\n" +
                "]\n" +
                "}");
        dataList.add("{\n" +
                "\"type\":\"LOCAL_RESOURCE\"\n" +
                "}");
        // Slots 2 and 3 both have type FILE_DELETE; the package delete lists names under
        // packageNames, while the resource delete lists file names grouped by resource type.
        dataList.add("{\n" +
                "\"type\":\"FILE_DELETE\",\n" +
                "\"params\":{\n" +
                "\"packageNames\": [\"book56002.bnl.bnl\",\"book56003.bnl.bnl\"]\n" +
                "}\n" +
                "}");
        dataList.add("{\n" +
                "\"type\":\"FILE_DELETE\",\n" +
                "\"params\":{\n" +
                "\"resources\": [\n" +
                "{\n" +
                "\"type\":\"STORY\",\n" +
                "\"typeName\":\"故事\",\n" +
                "\"fileNames\":[\"25.刻舟求剑.mp3\",\"26.南辕北辙.mp3\",\"27.守株待兔.mp3\"]\n" +
                "}\n" +
                "]\n" +
                "}\n" +
                "}");
        dataList.add("{\n" +
                "\"type\":\"RESOURCE_PLAY\",\n" +
                "\"params\":{\n" +
                "\"type\": \"STORY\",\n" +
                "\"typeName\": \"故事\",\n" +
                "\"audioId\": \"8e84a2d3cb00789fe7ae3a3f0cce084b\",\n" +
                "\"urls\": [\"https://media.example/APP清单2/010 安徒生童话/002.安琪儿.mp3\"]\n" +
                "}\n" +
                "}");
        // firmwareUrl is sent as JSON null, so the upgrade gives only a program URL and a version
        // number.
        dataList.add("{\n" +
                "\"type\":\"OTA_UPGRADE\",\n" +
                "\"params\":{\n" +
                "\"programUrl\": \"https://media.example/program.deb\",\n" +
                "\"firmwareUrl\": null,\n" +
                "\"versionNo\": \"1.0.0\"\n" +
                "}\n" +
                "}");
        // Slots 6 and 7 differ only in the action value, OPEN versus CLOSE.
        dataList.add("{\n" +
                "\"type\":\"DOCHILD_LOCK\",\n" +
                "\"params\":{\n" +
                "\"action\": \"OPEN\"\n" +
                "}\n" +
                "}");
        dataList.add("{\n" +
                "\"type\":\"DOCHILD_LOCK\",\n" +
                "\"params\":{\n" +
                "\"action\": \"CLOSE\"\n" +
                "}\n" +
                "}");
        dataList.add("{\n" +
                "\"type\":\"UNBIND\"\n" +
                "}");
        dataList.add("{\n" +
                "\"type\":\"POWER\"\n" +
                "}");
    }

    private void showEditDialog() {
        // A new EditText is built for each dialog and filled with the slot's current text, so the
        // editor always shows the latest saved edit.
        final EditText inputField = new EditText(this);
        inputField.setText(dataList.get(selectIndex));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("自定义消息数据");
        builder.setView(inputField);
        builder.setPositiveButton("确认", (dialog, which) -> {
            // The input is trimmed before it is saved; blank input only shows a toast and leaves
            // the slot unchanged.
            String input = inputField.getText().toString().trim();
            if (TextUtils.isEmpty(input)) {
                Toast.makeText(this, "数据不能为空", Toast.LENGTH_SHORT).show();
            } else {
                dialog.dismiss();
                dataList.set(selectIndex, input);
            }
        });
        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the MQTT client's resources; the WebSocket is closed only if it was created.
        mqttAndroidClient.unregisterResources();
        if (audioWebSocketClient != null) {
            audioWebSocketClient.close();
        }
    }
}
