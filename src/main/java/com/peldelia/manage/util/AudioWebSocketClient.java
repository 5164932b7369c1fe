/*
 * Connects to a WebSocket server and plays its binary messages through an AudioStreamPlayer.
 * Binary frames arrive on the socket's thread and go into an unbounded queue. playAudioStream
 * starts a thread that takes each chunk in arrival order and posts it to the main looper, where it
 * is written to the player. Opening the connection starts the player, and a close or an error
 * stops it.
 */
package com.peldelia.manage.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class AudioWebSocketClient extends WebSocketClient {

    private static final String TAG = "AudioWebSocketClient";
    private AudioStreamPlayer audioPlayer;
    private LinkedBlockingQueue<ByteBuffer> audioQueue;

    public AudioWebSocketClient(URI serverUri, AudioStreamPlayer audioPlayer) {
        super(serverUri);
        this.audioPlayer = audioPlayer;
        this.audioQueue = new LinkedBlockingQueue<>();
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.d(TAG, "Connected to server.");
        // 在连接成功时启动播放
        audioPlayer.startPlaying();
    }

    @Override
    public void onMessage(String message) {
        // 处理文本消息（无需处理）
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        // 将接收到的音频数据放入队列
        audioQueue.offer(bytes);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "Closed connection: " + reason);
        // 在连接关闭时停止播放
        audioPlayer.stopPlaying();
    }

    @Override
    public void onError(Exception ex) {
        Log.e(TAG, "Error: " + ex.getMessage());
        audioPlayer.stopPlaying();
    }

    // 启动音频播放线程
    public void playAudioStream() {
        new Thread(() -> {
            while (true) {
                try {
                    // take blocks until a chunk arrives. An interruption is only logged and the
                    // loop continues, so this thread never ends on its own.
                    ByteBuffer audioData = audioQueue.take(); // 从队列中取出数据并播放
                    new Handler(Looper.getMainLooper()).post(() -> {
                        audioPlayer.playAudioData(audioData);
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
