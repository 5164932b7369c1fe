/*
 * Static helpers that measure audio length in several ways: MediaMetadataRetriever on a file or
 * content URI, MediaPlayer, parsing a WAV header directly, or running an ffmpeg process and
 * reading its output. Each method catches its own failures and returns a sentinel (-1 or 0)
 * instead of throwing; the one exception is the URI variant, which rethrows a failed release
 * unchecked. Units differ: some methods return whole seconds, the header and ffmpeg readers return
 * fractional seconds, and the URI retriever returns milliseconds. A private MediaStore lookup maps
 * a file path to its audio row id.
 */
package com.peldelia.manage.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class AudioUtil {

    /**
     * 获取音频文件的时长（单位为秒）
     *
     * @param context  应用的上下文
     * @param audioFile 音频文件
     * @return 音频的时长（以秒为单位），如果获取失败则返回 -1
     */
    public static int getAudioDuration(Context context, File audioFile) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 在 Android 10（API 29）及以上版本使用 FileProvider URI
                Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", audioFile);
                retriever.setDataSource(context, fileUri);
            } else {
                retriever.setDataSource(audioFile.getAbsolutePath());
            }
            String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The catch releases it too when setDataSource throws.
            retriever.release();
            if (durationString != null) {
                // The metadata value is a millisecond string, and integer division truncates it,
                // so "61500" gives 61.
                int duration = Integer.parseInt(durationString) / 1000; // 返回时长（秒）
                Log.i("录音时长:", duration + "秒");
                return duration;
            } else {
                return -1; // 时长获取失败
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            return -1; // 时长获取失败
        }
    }

    /**
     * 从文件路径获取文件 ID
     *
     * @param context   应用的上下文
     * @param audioFile 音频文件
     * @return 文件的 ID，如果获取失败则返回 -1
     */
    private static long getFileIdFromPath(Context context, File audioFile) {
        // Stays -1 when the query returns no cursor or no matching row.
        long id = -1;
        String[] projection = {MediaStore.Audio.Media._ID};
        String selection = MediaStore.Audio.Media.DATA + "=?";
        String[] selectionArgs = {audioFile.getAbsolutePath()};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            cursor.close();
        }
        return id;
    }

    /**
     * 使用 MediaPlayer 获取 WAV 文件的时长
     *
     * @param wavFile WAV 文件
     * @return WAV 文件的时长，单位为秒
     */
    public static long getWavFileDurationWithMediaPlayer(File wavFile) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(wavFile.getAbsolutePath());
            mediaPlayer.prepare(); // 准备 MediaPlayer
            // Milliseconds from the prepared player; dividing by 1000 truncates, so 2999 gives 2.
            int duration = mediaPlayer.getDuration(); // 获取时长（以毫秒为单位）
            mediaPlayer.release();
            Log.i("录音时长:", duration / 1000 + "秒");
            // Truncated to whole seconds; the catch releases the player when prepare() throws.
            return duration / 1000;  // 返回秒数
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            // This method reports failure as 0, whereas getAudioDuration uses -1.
            return 0;
        }
    }

    public static double getWavFileDuration(File wavFile) {
        // Reads fixed offsets of a canonical 44-byte header: audio format at 20, channels at 22,
        // sample rate at 24, bits per sample at 34 and data size at 40. RandomAccessFile reads
        // big-endian, so each value is byte-reversed to decode the little-endian WAV fields.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(wavFile.getAbsolutePath(), "r")) {
            // 跳过前 4 个字节 ("RIFF" 标记)
            randomAccessFile.seek(4);
            // 读取文件大小 (ChunkSize)
            int chunkSize = Integer.reverseBytes(randomAccessFile.readInt());  // 小端序
            // 跳过到 "fmt " 子块的开始位置
            randomAccessFile.seek(20);  // Audio Format
            short audioFormat = Short.reverseBytes(randomAccessFile.readShort());  // 1 表示 PCM
            short channels = Short.reverseBytes(randomAccessFile.readShort());  // 通道数
            int sampleRate = Integer.reverseBytes(randomAccessFile.readInt());  // 采样率
            // After the sample rate the position is 28; skipping the 4-byte byte rate and the
            // 2-byte block align lands on bits per sample at 34.
            randomAccessFile.skipBytes(6);  // 跳过 ByteRate 和 BlockAlign
            short bitsPerSample = Short.reverseBytes(randomAccessFile.readShort());  // 位深度
            // 跳过到 "data" 子块开始的位置
            randomAccessFile.seek(40);  // 跳过到 data chunk header
            // Example: dataSize 88200 at 44100 Hz, 16-bit mono gives 2 bytes per sample, so 88200
            // / (44100 * 2) = 1.0 second. The division runs before the check, but double division
            // by zero yields Infinity or NaN rather than throwing, and the check below then
            // rejects those values.
            int dataSize = Integer.reverseBytes(randomAccessFile.readInt());  // 数据大小（字节数）
            // 每个样本的字节数 (bytesPerSample)
            int bytesPerSample = (bitsPerSample / 8) * channels;
            // 计算 WAV 文件的总时长（秒）
            double duration = (double) dataSize / (sampleRate * bytesPerSample);
            // 检查是否有非法值
            if (sampleRate <= 0 || bytesPerSample <= 0 || dataSize <= 0) {
                throw new IllegalStateException("Invalid WAV file properties: sampleRate=" + sampleRate +
                        ", bytesPerSample=" + bytesPerSample + ", dataSize=" + dataSize);
            }
            // 输出调试信息
            System.out.println("音频格式: " + audioFormat);
            System.out.println("声道数: " + channels);
            System.out.println("采样率: " + sampleRate);
            System.out.println("位深度: " + bitsPerSample);
            System.out.println("数据大小: " + dataSize);
            System.out.println("每个样本的字节数: " + bytesPerSample);
            Log.i("录音时长:", duration + "秒");
            return duration; // 返回时长（秒）
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            // Unreadable files and headers with a zero or negative rate, sample size or data size
            // all return 0.
            return 0; // 读取失败返回0
        }
    }

    public static long getWavFileDuration(Context context, Uri audioUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        ContentResolver contentResolver = context.getContentResolver();
        long duration = 0;

        try {
            // 使用ContentResolver获取FileDescriptor
            try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(audioUri, "r")) {
                // The descriptor is closed once setDataSource returns. If openFileDescriptor
                // returns null, the resulting exception is caught and the method returns 0.
                retriever.setDataSource(descriptor.getFileDescriptor());
            }

            // 获取音频时长（以毫秒为单位）
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            Log.i("录音时长:", durationStr + "秒");
            if (durationStr != null) {
                // The value is in milliseconds and is left unconverted; without metadata the
                // method keeps 0.
                duration = Long.parseLong(durationStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return duration;
    }

    public static Uri getAudioFileUri(Context context, String filePath) {
        // Returns the MediaStore audio table URI for the volume that holds the path, not a URI for
        // the file itself.
        return MediaStore.Audio.Media.getContentUriForPath(filePath);
    }

    public static double getWavFileDurationUsingFFmpeg(String wavFilePath) {
        try {
            // ffmpeg命令来获取WAV文件时长
            String[] command = {"ffmpeg", "-i", wavFilePath};
            Process process = Runtime.getRuntime().exec(command);
            // ffmpeg prints stream information on stderr, which is why the error stream is read.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("Duration")) {
                    // Expects a line like "  Duration: 00:01:02.50, ..."; the field after
                    // "Duration:", up to its comma, is taken as HH:MM:SS.ss.
                    String[] parts = line.trim().split("[ ,]+")[1].split(":");
                    // Example: "00:01:02.50" gives 0 * 3600 + 1 * 60 + 2.50 = 62.5 seconds.
                    double duration = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
                    Log.i("录音时长:", duration + "秒");
                    process.destroy();
                    return duration; // 返回时长（秒）
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no line contains "Duration" or when starting or parsing fails, for example
        // because no ffmpeg executable is found.
        return 0; // 失败返回0
    }
}
