/*
 * Records 16-bit stereo audio from the microphone at 44100 Hz and turns each read into a loudness
 * figure in decibels. startRecord creates and starts a recorder, and stopRecord stops and releases
 * it. While recording runs, parseVolume is called repeatedly to pull samples into the shared
 * buffer. The isRunning flag keeps repeated start or stop calls from creating or releasing a
 * recorder twice.
 */
package com.teldenor.app.moment.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Summary
 * Android音频录制
 */

public class MyAudioRecord {
    private static final String TAG = "MyAudioRecord";

    private final int SAMPLE_RATE_IN_HZ = 44100; // 采样频率
    private short[] buffer = null;
    private int bufferSize = 0;
    private AudioRecord audioRecord = null;
    private boolean isRunning = false;

    public MyAudioRecord() {
        // 获得缓冲区字节大小
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The array holds as many shorts as the minimum buffer has bytes, and parseVolume reads up
        // to that many samples per call.
        buffer = new short[bufferSize];
    }

    /**
     * 开始录音
     */
    public boolean startRecord() {
        boolean flag = false;
        try {
            if (isRunning) {
                // Already recording: returns true without creating a new recorder.
                flag = true;
            } else {
                Arrays.fill(buffer,(short)0); //清空之前的声音

                // 创建AudioRecord对象
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        SAMPLE_RATE_IN_HZ,
                        AudioFormat.CHANNEL_IN_STEREO, //立体声
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize);

                audioRecord.startRecording();
                isRunning = true;
                flag = true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // If startRecording throws, the recorder just created is released and the method
            // returns false.
            audioRecord.release();
            audioRecord = null;
        }

        return flag;
    }

    /**
     * 停止录音
     */
    public boolean stopRecord() {
        // Returns true when nothing was recording. Returns false if the recorder is null or stop
        // throws; in that case isRunning stays true.
        boolean flag = true;
        try {
            if (isRunning) {
                if (audioRecord == null) {
                    flag = false;
                }else {
                    audioRecord.stop();// 停止录音
                    audioRecord.release();// 释放资源
                    audioRecord = null;
                    isRunning = false;
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * 解析声音数据
     * 
     * @return 音量值
     */
    public double parseVolume() {
        double volume = 0;
        try {
            if (isRunning && audioRecord != null) {
                // This read blocks until samples arrive. Left and right samples are interleaved,
                // so both channels count in the mean.
                int r = audioRecord.read(buffer, 0, bufferSize);
                if (r > 0) {
                    long v = 0;
                    // 将 buffer 内容取出，进行平方和运算
                    for (int i = 0; i < r; i++) {
                        // Each square is at most 2^30, so it fits in an int, and the sum is kept
                        // in a long.
                        v += buffer[i] * buffer[i];
                    }

                    // 平方和除以数据总长度，得到音量大小。
                    double mean = v / (double) r;
                    if (mean > 0) {
                        // Example: every sample at 100 gives a mean of 10000 and a volume of 40.
                        // The result stays 0 when not running, when nothing was read, or when all
                        // samples are zero.
                        volume = 10 * Math.log10(mean);
                    }

                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return volume;
    }

}
