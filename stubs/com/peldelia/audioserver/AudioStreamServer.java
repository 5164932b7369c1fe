/*
 * Stand-in for the audio stream server that the resource test console listens to, which can't be
 * had here: a small WebSocket server (Java-WebSocket) bound to 127.0.0.1 that streams a WAV
 * file's 16-bit PCM to each client in binary frames, paced at the file's own byte rate.
 */
package com.peldelia.audioserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class AudioStreamServer extends WebSocketServer {
    /** 100 ms of 24 kHz mono 16-bit audio */
    private static final int FRAME_BYTES = 4800;

    private final byte[] pcm;
    private final int byteRate;

    public AudioStreamServer(int port, File wav) throws IOException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
            throw new IOException("not a WAV file: " + wav);
        }
        byte[] data = null;
        int rate = 0;
        for (int at = 12; at + 8 <= in.limit(); ) {
            int id = in.getInt(at);
            int size = in.getInt(at + 4);
            if (id == 0x20746d66) { // "fmt "
                if (in.getShort(at + 8) != 1 || in.getShort(at + 22) != 16) {
                    throw new IOException("not 16-bit PCM: " + wav);
                }
                rate = in.getInt(at + 16);
            } else if (id == 0x61746164) { // "data"
                data = Arrays.copyOfRange(in.array(), at + 8, Math.min(in.limit(), at + 8 + size));
            }
            at += 8 + size + (size & 1);
        }
        if (data == null || rate == 0) {
            throw new IOException("no fmt or data chunk: " + wav);
        }
        pcm = data;
        byteRate = rate;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        new Thread(() -> {
            try {
                for (int at = 0; at < pcm.length && conn.isOpen(); at += FRAME_BYTES) {
                    byte[] frame = Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + FRAME_BYTES));
                    conn.send(frame);
                    Thread.sleep(frame.length * 1000L / byteRate);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "audio-stream").start();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("audio stream: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("audio stream server on ws://127.0.0.1:" + getPort());
    }
}
