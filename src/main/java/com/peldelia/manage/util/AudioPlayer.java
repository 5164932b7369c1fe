/*
 * Wraps an ExoPlayer built from the constructor's context. playAudio builds a progressive media
 * source over a fixed file URI, using a data source factory taken from the application instance,
 * then prepares and starts the player. stop halts playback. release frees the player, and after
 * that this wrapper cannot be used again.
 */
package com.peldelia.manage.util;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.peldelia.manage.PeldeliaApplication;

import java.nio.ByteBuffer;

public class AudioPlayer {
    private ExoPlayer exoPlayer;
    private Context mContext;

    public AudioPlayer(Context context) {
        exoPlayer = new ExoPlayer.Builder(context).build();
    }

    public void playAudio(ByteBuffer audioData) {
        byte[] audioBytes = audioData.array();
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(PeldeliaApplication.instance(), "audioPlayer");

        // 创建MediaSource
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri("file:///path/to/audio/file")); // 可以使用虚拟的URI

        // 设置播放器的媒体源并播放
        exoPlayer.setMediaSource(mediaSource);
        // prepare must come before play so that the player loads the new source.
        exoPlayer.prepare();
        exoPlayer.play();
    }

    public void stop() {
        exoPlayer.stop();
    }

    public void release() {
        exoPlayer.release();
    }
}
