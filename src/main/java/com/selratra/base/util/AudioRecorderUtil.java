/*
 * Records microphone audio to an AMR-NB file and plays audio files back. startRecord has to come
 * before stopRecord or cancelRecord: it stores the target path and opens the per-instance
 * MediaRecorder, and the later calls stop and release that recorder, then return the path or
 * delete the file. The MediaPlayer is static, so every instance shares one player. Each playVoice
 * call resets that player before loading the next file, which cuts off any clip still playing.
 */
package com.selratra.base.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

public class AudioRecorderUtil {

    public final String TAG = "AudioRecorderUtil";

    /**
     * Static, so all instances share it; it is created lazily on the first playVoice call and
     * reused after that.
     */
    private static MediaPlayer mMediaPlayer;// 媒体播放器
    private static boolean isPause;// 是否暂停

    // 文件路径
    public String filePath;

    // 录音时长
    public final int MAX_LENGTH = 1000 * 15;//最大录音时长，毫秒

    public int BASE = 1;
    public int SPACE = 100;

    // MediaRecorder 录音工具类
    public MediaRecorder mMediaRecorder;

    // 录音开始时间
    public long startTime;
    // 录音结束时间
    public long endTime;

    public AudioRecorderUtil() {
        super();
    }

    //--------------------------录制音频-----------------------------------//
    // 开始录音 使用AMR_NB的编码格式
    public void startRecord(String path) {
        Log.v(TAG, "startRecord:" + path);
        // 开始录音
        /* ①Initial：实例化MediaRecorder对象 */
        filePath = path;
        // A recorder left open by an earlier startRecord, without a stop or cancel, is reused here
        // rather than replaced.
        if (mMediaRecorder == null)
            mMediaRecorder = new MediaRecorder();

        // The setters must run in this order (source, format, encoder, output file, prepare,
        // start), because MediaRecorder rejects calls made outside its state sequence. A failure
        // is only logged, so the caller gets no signal and startTime keeps its old value.
        try {
            /* ②setAudioSource/setVedioSource */
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);// 设置麦克风
            /*
                * ②设置输出格式
                * DEFAULT 是默认的，
                * THREE_GPP(3gp格式，H263视频/ARM音频编码)、
                * MPEG_4、RAW_AMR(只支持音频且音频编码要求为AMR_NB)
                */
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            /*setAudioEncoder 设置音频的编码格式*/
            // 用AMR_NB编码
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            /*③准备 */
            mMediaRecorder.setOutputFile(filePath);
            mMediaRecorder.setMaxDuration(MAX_LENGTH);
            mMediaRecorder.prepare();
            /*④开始 */
            // 启动音频
            mMediaRecorder.start();
            // 记录录音开始时间
            startTime = System.currentTimeMillis();
            Log.v(TAG, "startRecord startTime:" + startTime);
        } catch (Exception e) {
            Log.e(TAG, "startRecord Exception:" + e.getMessage());
        }
    }

    // 停止录音
    public String stopRecord() {
        Log.v(TAG, "stopRecord");

        // Without a startRecord there is nothing to stop, so an empty string stands for no
        // recording.
        if (mMediaRecorder == null) {
            return "";
        }
        // 记录录音结束时间
        endTime = System.currentTimeMillis();
        // On success the recorder is released and set to null, so the next startRecord builds a
        // fresh one.
        try {
            // 停止捕获音频
            mMediaRecorder.stop();
            // 重置
            mMediaRecorder.reset();
            // 释放
            mMediaRecorder.release();
            // 恢复状态
            mMediaRecorder = null;
        } catch (Exception e) {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when stop follows start almost at once. The partial file is then deleted and
            // "" is returned, so callers treat "" as no recording.
            Log.e(TAG, "stopRecord Exception:" + e.getMessage());
            // 重置
            mMediaRecorder.reset();
            // 释放
            mMediaRecorder.release();
            // 恢复状态
            mMediaRecorder = null;
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            return "";
        }
        // The logged length is wall-clock time: start 1000 and stop 4500 give 3500 ms. It can
        // exceed the 15 000 ms actually recorded if the cap was hit.
        Log.v(TAG, "stopRecord length:" + (endTime - startTime));
        return filePath;
    }

    /**
     * Discards a recording: it releases the recorder like stopRecord does, whether or not stop
     * succeeds, and then deletes the file.
     */
    public void cancelRecord() {
        if (mMediaRecorder == null) {
            return;
        }
        try {
            // 停止捕获音频
            mMediaRecorder.stop();
            // 重置
            mMediaRecorder.reset();
            // 释放
            mMediaRecorder.release();
            // 恢复状态
            mMediaRecorder = null;
        } catch (RuntimeException e) {
            // 重置
            mMediaRecorder.reset();
            // 释放
            mMediaRecorder.release();
            // 恢复状态
            mMediaRecorder = null;
        }

        // 删除文件
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        // Clearing the path marks the recording as discarded.
        filePath = "";
    }

    public OnAudioStatusUpdateListener mAudioStatusUpdateListener;

    /**
     * 录音时分贝改变的监听器
     */
    public interface OnAudioStatusUpdateListener {
        void onUpdate(double db, long time);
        void onStop(String filePath);
    }

    public void setOnAudioStatusUpdateListener(OnAudioStatusUpdateListener audioStatusUpdateListener) {
        mAudioStatusUpdateListener = audioStatusUpdateListener;
    }


    //---------------播放音频----------------------------//
    public void playVoice(String filePath, final MediaPlayer.OnCompletionListener onCompletionListener) {
        Log.d(TAG, "playVoice filePath:" + filePath);
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            // Registered once, when the shared player is created. Returning false makes Android go
            // on to call the OnCompletionListener, so callers also hear that playback ended after
            // a playback error.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int error, int extra) {
                    mMediaPlayer.reset();
                    return false;
                }
            });
        } else {
            // Reset puts the shared player back to idle, so setDataSource is allowed again; any
            // clip still playing stops.
            mMediaPlayer.reset();
        }
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setDataSource(filePath);
            // Prepared synchronously, so playback has started by the time this method returns
            // unless loading failed.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "playVoice exception:" + e.getMessage());
            // As on a playback error, the caller hears of the end of playback.
            onCompletionListener.onCompletion(mMediaPlayer);
        }
    }

}
