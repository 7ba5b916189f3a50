/*
 * Plays one raw audio resource at a time through a single MediaPlayer. The player is created once
 * and reused. Its progress is mirrored in the class's own MusicState field, which the control
 * methods check before touching the player. startMusic stops whatever was playing, then loads,
 * prepares and starts the new resource synchronously. A Visualizer bound to the player's audio
 * session sends waveform and FFT captures back into this object, which forwards them to the
 * caller's listener only while the state is STATE_PLAYING. destroy releases the player and the
 * visualizer.
 */
package com.teldenor.app.moment.music;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;

import java.io.IOException;

/**
 * 功能说明：播放raw资源中的音乐
 */

public class MyMusicPlayer implements IMusicPlayer,MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, Visualizer.OnDataCaptureListener {
    /**
     * Created in the constructor and nulled only by destroy; the control and query methods other
     * than startMusic and initVisualizer check it for null.
     */
    private MediaPlayer mediaPlayer = null;
    //1:文件raw
    private int resType = -1;
    //类型不同，资源Id不同
    private int resId = -1;
    //是否循环
    private boolean isLooping = false;
    //播放状态
    private MusicState musicState = MusicState.STATE_STOP;
    private Context context = null;
    //频谱
    private Visualizer visualizer = null;
    //频谱监听器
    private Visualizer.OnDataCaptureListener listener = null;

    public MyMusicPlayer(Context context) {
        this.context = context;
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public void initVisualizer() {
        // Runs once; later calls keep the existing Visualizer, which is bound to this player's
        // session and so captures only its output.
        if (visualizer == null) {
            visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
            // 参数需要是2的指数次方，对应FFT的Size
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // 第二个参数为刷新率，第三个是波形，第四个是频率
            visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, true);
            // Callbacks come to this object rather than straight to the caller's listener, so they
            // can be filtered by playback state below.
            visualizer.setEnabled(true);
        }
    }

    @Override
    public void startMusic(int resId, boolean isLooping, Visualizer.OnDataCaptureListener listener) {
        // Ids of zero or below are ignored and leave the current playback untouched.
        if (resId > 0) {
            // Stopping first resets the player to idle so setDataSource is accepted. It also
            // clears the old listener, which is why the new listener is assigned only afterwards.
            stopMusic();
            resType = 1;
            this.resId = resId;
            this.isLooping = isLooping;
            this.listener = listener;
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the player is reset and the state stays STATE_STOP, as left by the
                // stopMusic call above.
                mediaPlayer.reset();
                return;
            }
            mediaPlayer.setLooping(isLooping);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.start();
            setMusicState(MusicState.STATE_PLAYING);
        }
    }

    @Override
    public void resumeMusic() {
        if (getMusicState() == MusicState.STATE_PREPARED || getMusicState() == MusicState.STATE_PAUSE) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                setMusicState(MusicState.STATE_PLAYING);
            }
        }
    }

    @Override
    public void pauseMusic() {
        if (getMusicState() == MusicState.STATE_PLAYING) {
            // Both the tracked state and isPlaying must agree before the state moves to
            // STATE_PAUSE.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                setMusicState(MusicState.STATE_PAUSE);
            }
        }
    }

    @Override
    public void stopMusic() {
        if (getMusicState() != MusicState.STATE_STOP) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                // reset returns the player to idle so the same MediaPlayer can take a new data
                // source in the next startMusic.
                mediaPlayer.reset();
                listener = null;
            }
            setMusicState(MusicState.STATE_STOP);
        }
    }

    @Override
    public void destroy() {
        // The visualizer is released only inside this branch, so a second destroy call does
        // nothing.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            if (visualizer != null) {
                visualizer.setEnabled(false);
                visualizer.release();
                visualizer = null;
            }
        }
    }

    @Override
    public synchronized MusicState getMusicState() {
        return musicState;
    }

    private synchronized void setMusicState(MusicState musicState) {
        this.musicState = musicState;
    }

    @Override
    public void seekMusic(int mSec) {
        // Seeking is accepted only in the prepared, playing and pause states; the seek-complete
        // callback is registered after the request and has an empty body.
        if (getMusicState() == MusicState.STATE_PREPARED || getMusicState() == MusicState.STATE_PLAYING || getMusicState() == MusicState.STATE_PAUSE) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(mSec);
                mediaPlayer.setOnSeekCompleteListener(this);
            }
        }
    }

    @Override
    public int getMusicDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getMusicCurPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Acts only on STATE_PREPARING: it moves to STATE_PREPARED, whose state check in
        // resumeMusic then lets playback start.
        if (getMusicState() == MusicState.STATE_PREPARING) {
            setMusicState(MusicState.STATE_PREPARED);
            //自动开始
            resumeMusic();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (!this.isLooping) {
            stopMusic();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer go on to call onCompletion, where stopMusic finds
        // STATE_STOP and returns at once.
        stopMusic();
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        // Paused or stopped playback, or a missing listener, sends nothing to the caller.
        if (getMusicState() == MusicState.STATE_PLAYING && listener != null) {
            listener.onWaveFormDataCapture(visualizer, waveform, samplingRate);
        }
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        if (getMusicState() == MusicState.STATE_PLAYING && listener != null) {
            listener.onFftDataCapture(visualizer, fft, samplingRate);
        }
    }
}
