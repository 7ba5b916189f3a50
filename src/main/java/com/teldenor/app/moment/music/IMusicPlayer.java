/*
 * Declares the playback contract: start a raw resource with optional looping and a spectrum
 * listener, then resume, pause, stop, seek, destroy and query the player. In the implementation,
 * times and positions are MediaPlayer milliseconds.
 */
package com.teldenor.app.moment.music;

import android.media.audiofx.Visualizer;

public interface IMusicPlayer {
    //初始化频谱对象，需要开始音频录制权限
    public void initVisualizer();
    //开始播放本地文件
    public void startMusic(int resId, boolean isLooping, Visualizer.OnDataCaptureListener listener);
    //恢复播放(准备好和暂停中可以)
    public void resumeMusic();
    //暂停播放(只有播放状态的才行)
    public void pauseMusic();
    //停止播放(除了停止，其它都可以)
    public void stopMusic();
    //销毁播放器
    public void destroy();

    /**
     * 跳到指定的位置
     */
    public void seekMusic(int mSec);

    /**
     * 获取播放音乐的总时长
     */
    public int getMusicDuration();

    /**
     * 获取当前播放位置
     */
    public int getMusicCurPosition();

    /**
     * 获取播放状态
     */
    public MusicState getMusicState();
}
