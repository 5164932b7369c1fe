/*
 * Exercises the WAV recorder, the duration helpers and the player wrapper under Robolectric
 * shadows. The recording tests feed audio through a shadow AudioRecord source, and tearDown clears
 * it afterwards. The duration tests build a two-second WAV by hand and register matching metadata
 * with the shadow retriever and the shadow media player, because those shadows return only what
 * was registered for a data source. The player test reaches the private ExoPlayer by reflection to
 * read its playback state.
 */
package com.peldelia.manage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The audio source is static shadow state, so clearing it keeps one test's fake input from
        // reaching the next test.
        ShadowAudioRecord.clearSource();
    }

    /** Two seconds of silence, 8 kHz mono 16-bit, in the app's recordings folder. */
    private File writeWav() throws Exception {
        // 8000 samples a second × 2 bytes a sample × 2 seconds = 32000 bytes of data.
        int dataSize = 8000 * 2 * 2;
        // 44 bytes is the standard PCM WAV header. A freshly allocated buffer is zeroed, so the
        // data section after the header is silence.
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size 36 + data, fmt chunk size 16, format 1 (PCM), 1
        // channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2, 16 bits per sample, then
        // the data size.
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "two_seconds.wav");
        Files.write(file.toPath(), wav.array());
        return file;
    }

    /**
     * WAV header fields are little-endian, so getInt on this buffer reads them the way writeWav
     * laid them out.
     */
    private static ByteBuffer little(File file) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void recordingEndsInAWavWhoseHeaderMatches() throws Exception {
        AtomicLong fed = new AtomicLong();
        // Each read fills the requested range with a counting byte pattern and adds the size to
        // fed, so the file length can be checked. It also sleeps 2 ms, so the 100 ms window yields
        // many small reads.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                for (int i = offset; i < offset + size; i++) {
                    audioData[i] = (byte) i;
                }
                fed.addAndGet(size);
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        List<File> done = new ArrayList<>();
        AudioRecorderToWav recorder = new AudioRecorderToWav(done::add, app);
        recorder.startRecording();
        // Gives the recorder time to pull reads from the source before it is stopped.
        Thread.sleep(100);
        recorder.stopRecording();

        assertEquals(1, done.size());
        ByteBuffer wav = little(done.get(0));
        // The file must hold exactly the 44-byte header plus every byte the source handed over, so
        // no read was dropped or written twice.
        assertEquals(44 + fed.get(), wav.limit());
        // Offset 4 is the RIFF size, which is the file length minus the 8 bytes of RIFF id and
        // size. Offset 40 is the data size, which is the length minus the header.
        assertEquals(wav.limit() - 8, wav.getInt(4));
        assertEquals(wav.limit() - 44, wav.getInt(40));
        // Offsets 24 and 28 are the sample rate and the byte rate. 88200 = 44100 × 2 bytes per
        // frame.
        assertEquals(44100, wav.getInt(24));
        assertEquals(88200, wav.getInt(28));
        assertEquals(0, recorder.getAudioDuration()); // whole seconds of a ~0.1 s recording
    }

    @Test
    public void cancelledRecordingIsDeleted() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                // Reports every read as complete without writing anything into the buffer.
                return size;
            }
        });
        List<File> done = new ArrayList<>();
        AudioRecorderToWav recorder = new AudioRecorderToWav(done::add, app);
        recorder.startRecording();
        Thread.sleep(20);
        // Cancelling must not call the completion callback and must not leave recorded_audio.wav
        // in the music folder.
        recorder.cancelRecording();
        assertTrue(done.isEmpty());
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "recorded_audio.wav").exists());
    }

    @Test
    public void withoutStorageTheRecordingFails() {
        // An empty source falls back to the shadow's default behaviour.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
        });
        // The wrapper answers null for the external files directory, as happens when storage is
        // unavailable.
        Context noStorage = new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        List<File> done = new ArrayList<>();
        new AudioRecorderToWav(done::add, noStorage).startRecording();
        // The failure is reported as a single callback carrying null instead of a file.
        assertEquals(Collections.singletonList(null), done);
    }

    @Test
    public void durationReaders() throws Exception {
        File wav = writeWav();
        assertEquals(2.0, AudioUtil.getWavFileDuration(wav), 1e-9);
        File empty = new File(app.getCacheDir(), "empty.wav");
        // 44 bytes and no data section must read as 0 seconds.
        Files.write(empty.toPath(), new byte[44]);
        assertEquals(0.0, AudioUtil.getWavFileDuration(empty), 0);
        assertEquals(2.0, AudioUtil.getWavFileDurationUsingFFmpeg(wav.getAbsolutePath()), 0.01);

        // The retriever shadow matches metadata by data source, so the 2000 ms duration is
        // registered under the FileProvider content URI for this file. getAudioDuration must turn
        // it into 2 whole seconds.
        Uri shared = FileProvider.getUriForFile(app, app.getPackageName() + ".fileProvider", wav);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, shared),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        assertEquals(2, AudioUtil.getAudioDuration(app, wav));

        // This time the data source is the plain path. MediaInfo takes a 2000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        assertEquals(2, AudioUtil.getWavFileDurationWithMediaPlayer(wav));
    }

    @Test
    public void playerPlaysThroughExoPlayer() throws Exception {
        AudioPlayer player = new AudioPlayer(app);
        // exoPlayer is private, so it is read through reflection to check its state directly.
        Field field = AudioPlayer.class.getDeclaredField("exoPlayer");
        field.setAccessible(true);
        ExoPlayer exoPlayer = (ExoPlayer) field.get(player);
        player.playAudio(ByteBuffer.wrap(new byte[16]));
        // Runs the work the player posted to the main looper before its state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exoPlayer.getPlayWhenReady());
        // The 16-byte buffer must become exactly one queued media item, and stop must return the
        // player to STATE_IDLE.
        assertEquals(1, exoPlayer.getMediaItemCount());
        player.stop();
        assertEquals(Player.STATE_IDLE, exoPlayer.getPlaybackState());
        player.release();
    }
}
