package com.peldelia.manage.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records mono 16-bit PCM at 44100 Hz from the microphone into a WAV file, finishing on a
 * background thread and reporting through the listener.
 */
public class AudioRecorderToWav {

    private static final int SAMPLE_RATE = 44100; // 采样率 CD质量
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO; // 单声道
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; // 16位采样
    /**
     * Bytes per read; at 44100 Hz mono 16-bit (88200 bytes per second) 2048 bytes is about 23 ms
     * of audio.
     */
    private static final int BUFFER_SIZE = 2048; // 输入缓冲区大小（音频数据的缓冲区）

    private volatile boolean isRecording = false; // 录音状态
    private volatile boolean isCancel = false; // 取消状态
    private Thread recordingThread; // 录音线程
    private OnRecordingCompleteListener listener;
    private Context context;

    private long startTime = 0;
    private long endTime = 0;


    public AudioRecorderToWav(OnRecordingCompleteListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Each call writes to the same file name, so a new recording overwrites the previous one.
     */
    public void startRecording() {
        // 获取录音所需的缓冲区大小
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);

        // 初始化 AudioRecord
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);

        // 创建输出文件
        File wavFile = getFilePath();
        // getFilePath() can return null on API 29+; FileOutputStream then throws
        // NullPointerException, which fails the recording like an IOException.
        try {
            FileOutputStream fos = new FileOutputStream(wavFile);

            // 写 WAV 文件头
            writeWavHeader(fos, SAMPLE_RATE, 1, 16, 0);

            // 开始录音
            audioRecord.startRecording();

            startTime = System.currentTimeMillis();

            // isRecording is set before the thread starts so the read loop runs; stopRecording()
            // and cancelRecording() clear it from another thread.
            isRecording = true;
            isCancel = false;

            // 在后台线程中处理录音数据
            recordingThread = new Thread(() -> {
                byte[] data = new byte[BUFFER_SIZE];

                // 读取录音数据并写入 WAV 文件
                while (isRecording) {
                    int read = audioRecord.read(data, 0, data.length);
                    if (read > 0) {
                        try {
                            fos.write(data, 0, read);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A write failure reports null once and ends the recording like a
                            // cancel, so the partial file is deleted and never reported.
                            if (listener != null) listener.onRecordingComplete(null); // 返回null表示录音失败
                            isCancel = true;
                            isRecording = false;
                        }
                    }
                }

                // 录音结束后处理 WAV 文件头并关闭文件流
                audioRecord.stop();

                //计算时长
                endTime = System.currentTimeMillis();

                // The recorder is stopped and released before the header is patched so no more
                // samples arrive after the sizes are computed.
                audioRecord.release();
                try {
                    // 更新 WAV 文件头的大小信息
                    updateWavHeader(wavFile);

                    System.out.println("录音保存为 WAV 格式完成： " + wavFile.getAbsolutePath());

                    // On cancel the file is deleted and the listener is not called; otherwise the
                    // finished file is passed on.
                    if (listener != null && !isCancel) {
                        listener.onRecordingComplete(wavFile); // 回调返回生成的 WAV 文件
                    } else if (isCancel){
                        if (wavFile.exists()) {
                            wavFile.delete();
                            System.out.println("录音已删除！ ");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) listener.onRecordingComplete(null); // 返回null表示录音失败
                }finally {
                    try {
                        // Closing happens after the header update, so the header patch runs while
                        // this stream is still open on the same file.
                        fos.close(); // 关闭输出流
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (listener != null) listener.onRecordingComplete(null); // 返回null表示录音失败
                    }
                }
            });

            recordingThread.start();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            audioRecord.release();
            if (listener != null) listener.onRecordingComplete(null); // 返回null表示录音失败
        }
    }

    /**
     * On API 29+ the app-specific Music directory is used; older versions write to the public
     * Downloads directory.
     */
    private File getFilePath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File audioDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            return audioDir != null ? new File(audioDir, "recorded_audio.wav") : null;
        } else {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "recorded_audio.wav");
        }
    }


    /**
     * 获取录音时长（单位为秒）
     *
     * @return 录音时长（秒）
     */
    public int getAudioDuration() {
        // Whole seconds only, truncated; 2999 ms gives 2. Both times stay 0 until a recording
        // finishes.
        Log.i("录音时长:", (int) ((endTime - startTime) / 1000) + "秒");
        return (int) ((endTime - startTime) / 1000);
    }

    /**
     * Blocks the caller until the recording thread has finished the header and called the
     * listener, so the file is complete on return.
     */
    public void stopRecording() {
        isRecording = false; // 停止录音
        // 确保录音线程已经完全结束
        if (recordingThread != null && recordingThread.isAlive()) {
            try {
                recordingThread.join(); // 等待录音线程结束
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取消录音
     */
    public void cancelRecording() {
        // isCancel is set before isRecording is cleared; the thread reads it only after leaving the
        // loop, so it always sees the cancel.
        isCancel = true; // 设置取消状态
        isRecording = false; // 停止录音
        // 确保录音线程已经完全结束
        if (recordingThread != null && recordingThread.isAlive()) {
            try {
                recordingThread.join(); // 等待录音线程结束
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 写 WAV 文件头
    private void writeWavHeader(FileOutputStream fos, int sampleRate, int channels, int bitDepth, int fileSize) throws IOException {
        // RIFF chunk size is the data size plus the 36 header bytes after the size field.
        int chunkSize = fileSize + 36; // 数据块大小
        // 44100 Hz, 1 channel, 16 bits gives 88200 bytes per second.
        int byteRate = sampleRate * channels * bitDepth / 8;

        byte[] header = new byte[44];

        // 写入 RIFF 头部
        header[0] = 'R'; header[1] = 'I'; header[2] = 'F'; header[3] = 'F';
        // All multi-byte fields are little-endian, lowest byte first.
        header[4] = (byte) (chunkSize & 0xFF); header[5] = (byte) ((chunkSize >> 8) & 0xFF);
        header[6] = (byte) ((chunkSize >> 16) & 0xFF); header[7] = (byte) ((chunkSize >> 24) & 0xFF);

        // 写入 WAVE 格式标记
        header[8] = 'W'; header[9] = 'A'; header[10] = 'V'; header[11] = 'E';

        // 写入 fmt 头部
        header[12] = 'f'; header[13] = 'm'; header[14] = 't'; header[15] = ' ';

        // Subchunk1Size (16 for PCM)
        header[16] = 16; header[17] = 0; header[18] = 0; header[19] = 0;

        // 写入音频格式（1 表示 PCM）
        header[20] = 1; header[21] = 0;

        // 写入声道数和采样率
        header[22] = (byte) channels; header[23] = 0;
        header[24] = (byte) (sampleRate & 0xFF); header[25] = (byte) ((sampleRate >> 8) & 0xFF);
        header[26] = (byte) ((sampleRate >> 16) & 0xFF); header[27] = (byte) ((sampleRate >> 24) & 0xFF);

        // 写入字节率、块对齐、位深度
        header[28] = (byte) (byteRate & 0xFF); header[29] = (byte) ((byteRate >> 8) & 0xFF);
        header[30] = (byte) ((byteRate >> 16) & 0xFF); header[31] = (byte) ((byteRate >> 24) & 0xFF);
        // Block align: bytes per sample frame, 2 for mono 16-bit.
        header[32] = (byte) (channels * bitDepth / 8); header[33] = 0;
        header[34] = (byte) bitDepth; header[35] = 0;

        // 写入 data 标记和数据块大小
        header[36] = 'd'; header[37] = 'a'; header[38] = 't'; header[39] = 'a';
        header[40] = (byte) (fileSize & 0xFF); header[41] = (byte) ((fileSize >> 8) & 0xFF);
        header[42] = (byte) ((fileSize >> 16) & 0xFF); header[43] = (byte) ((fileSize >> 24) & 0xFF);

        // 写入文件头
        fos.write(header, 0, 44);
    }

    // 更新 WAV 文件头的大小字段 (录音结束后)
    private void updateWavHeader(File wavFile) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(wavFile, "rw")) {
            // 获取整个文件的大小
            long totalFileSize = raf.length();

            // 计算 Subchunk2Size (数据部分大小)
            int subchunk2Size = (int) (totalFileSize - 44); // 文件头部分 44 字节

            // 计算 ChunkSize (总文件大小 - 8)
            int chunkSize = (int) (totalFileSize - 8);

            // 更新 RIFF 标记后的 ChunkSize（WAV 使用小端序）
            raf.seek(4);  // 跳到 ChunkSize 字段的位置
            // RandomAccessFile writes big-endian, so the bytes are reversed to get the
            // little-endian order WAV needs.
            raf.writeInt(Integer.reverseBytes(chunkSize));  // 写入新的 ChunkSize

            // 更新 data 子块中的 Subchunk2Size
            raf.seek(40); // 跳到 Subchunk2Size 字段的位置
            raf.writeInt(Integer.reverseBytes(subchunk2Size)); // 写入新的 Subchunk2Size（音频数据大小）
        }
    }

    // 录音完成回调接口
    public interface OnRecordingCompleteListener {
        void onRecordingComplete(File wavFile);
    }
}
