/*
 * Streams raw PCM chunks to an AudioTrack in streaming mode. initialize creates the track,
 * startPlaying starts it and sets the playing flag, playAudioData writes chunks only while that
 * flag is set, and stopPlaying stops and releases the track and clears the flag. Calls must follow
 * that order. Any chunk passed before startPlaying or after stopPlaying is dropped without error.
 */
package com.peldelia.manage.util;

import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

public class AudioStreamPlayer {
    private AudioTrack audioTrack;
    private int bufferSize;
    private boolean isPlaying = false; // 播放状态

    // 初始化播放器
    public void initialize(int sampleRate, int channelConfig, int audioFormat) {
        // 计算合适的缓冲区大小
        bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 4;

        // 创建 AudioTrack
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat,
                bufferSize, AudioTrack.MODE_STREAM);
    }

    // 开始播放
    public void startPlaying() {
        if (audioTrack != null) {
            audioTrack.play();
            isPlaying = true;
        }
    }

    // 停止播放
    public void stopPlaying() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            isPlaying = false;
        }
    }

    // 播放音频数据
    public void playAudioData(ByteBuffer audioData) {
        if (isPlaying && audioTrack != null) {
            // array() needs an array-backed buffer, and the write covers the whole backing array
            // from index 0, whatever the buffer's position and limit are.
            byte[] audioBytes = audioData.array();
            audioTrack.write(audioBytes, 0, audioBytes.length);
        }
    }
}
