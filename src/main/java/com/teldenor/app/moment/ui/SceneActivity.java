/*
 * Plays a scene taken from the launching intent: onCreate reads the SceneInfo extra, layers the
 * scene's own layout over the base layout, and sets up the background, title and animations in
 * initView. A Runnable on the main-thread Handler walks the scene's rgb table. For each row it
 * sends the colour to the LED manager, tints the animation view, then reposts itself after that
 * row's delay. Binding to CoreService starts the scene's music once connected, and the music icon
 * toggles pause and resume. onDestroy stops the loop and the music, unbinds, and frees the
 * background bitmap, so sceneInfo must be set before any of these run.
 */
package com.teldenor.app.moment.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.bluetooth.led.ILedManager;
import com.teldenor.app.moment.bluetooth.led.LedConst;
import com.teldenor.app.moment.music.IMusicPlayer;
import com.teldenor.app.moment.music.MusicState;
import com.teldenor.app.moment.scene.SceneInfo;
import com.teldenor.app.moment.service.CoreService;
import com.teldenor.app.moment.util.DisplayUtils;
import com.teldenor.app.moment.util.MyBitmap;

/**
 * This file defines a class named SceneActivity.
 * The class is based on the Activity class.
 * This activity shows the scene passed in the intent: its background, animation,
 * LED colour sequence and music.
 */
public class SceneActivity extends Activity implements View.OnClickListener, Visualizer.OnDataCaptureListener {

    private final static String TAG = "SceneActivity";

    /**
     * Read from the "sceneInfo" intent extra in onCreate; the runnable, initView and the service
     * callback all read it afterwards.
     */
    private SceneInfo sceneInfo = null;

    /**
     * This CoreService object is applied to LedManager and MusicPlayer object as interface.
     */
    private CoreService coreService = null;

    /**
     * Connection callbacks arrive on the main thread; coreService stays null until
     * onServiceConnected, so every user checks it first.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            coreService = ((CoreService.MyBinder) service).getService();
            if (coreService != null) {
                // Music starts as soon as the service is bound, using the scene's music id; the
                // true flag and this activity are passed straight to startMusic.
                coreService.getMusicPlayer().startMusic(sceneInfo.getMusicId(), true, SceneActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference sends the runnable and the click handler back to their
            // null-checked paths.
            coreService = null;
        }
    };

    private ImageView animImg = null;
    /**
     * Created on the main thread, so the runnable and its view updates run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Guards the colour loop: set true in initView and false in onDestroy, so a run already queued
     * stops reposting after destruction.
     */
    private boolean isRunning = false;

    private Runnable runnable = new Runnable() {
        // Position in the rgb table, kept between runs; it wraps to 0 after the last row.
        int index = 0;

        @Override
        public void run() {
            if (isRunning) {
                // Each row holds red, green and blue, then the alpha for the view, then the delay
                // in milliseconds before the next row; e.g. {255, 0, 0, 128, 500} shows
                // half-transparent red for 500 ms.
                int[][] rgb = sceneInfo.getRgb();
                if (rgb != null && coreService != null) {
                    ILedManager ledManager = coreService.getLedManager();
                    if (ledManager != null) {
                        // Values above 127 become negative when cast to byte but keep the same low
                        // 8 bits.
                        ledManager.setColorAndWarm(LedConst.DEVICE_ALL, (byte) rgb[index][0], (byte) rgb[index][1],
                                (byte) rgb[index][2], (byte) 0, LedConst.SET_RGB_FLAG);
                        animImg.setBackgroundColor(Color.argb(rgb[index][3], rgb[index][0], rgb[index][1],rgb[index][2]));
                        // Reposted before advancing, so the delay comes from the row just shown.
                        handler.postDelayed(runnable, rgb[index][4]);
                        index++;
                        if (index >= rgb.length) {
                            index = 0;
                        }
                        // Returning skips the one-second retry below, so only one run is pending
                        // at a time.
                        return;
                    }
                }
                // While the table, the service or the LED manager is missing, the loop retries
                // every second until they appear.
                handler.postDelayed(runnable, 1000);
            }
        }
    };

    private Bitmap bgBmp = null;
    /**
     * Frame animation of the music icon, stopped and started in step with pause and resume in
     * onClick.
     */
    private AnimationDrawable musicAnim = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A translucent status bar is available from KitKat on; initView pushes the title down by
        // the status-bar height so the bar does not cover it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // A missing extra leaves sceneInfo null, and the getLayoutId call below then throws.
        sceneInfo = (SceneInfo) getIntent().getSerializableExtra("sceneInfo");
        setContentView(R.layout.activity_scene);

        // The scene layout is inflated without a parent and added on top of the base layout,
        // filling it; initView then looks up views across both layouts.
        View animView = getLayoutInflater().inflate(sceneInfo.getLayoutId(), null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(animView, params);

        // Runs before binding, so the colour loop starts while coreService is null and uses the
        // one-second retry until the service connects.
        initView();
        // bind core service.
        Intent intent = new Intent(this, CoreService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; music starts in
        // onServiceConnected.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * initialize the widgets and start animation
     */
    private void initView() {
        RelativeLayout rootView = findViewById(R.id.the_scene_root);
        // Kept in a field so onDestroy can recycle it.
        bgBmp = MyBitmap.decode(this, sceneInfo.getBgImgId());
        rootView.setBackground(new BitmapDrawable(bgBmp));

        RelativeLayout title = findViewById(R.id.the_scene_title);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(title.getLayoutParams());
        // A top margin equal to the status-bar height keeps the title below the status bar.
        params.setMargins(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
        title.setLayoutParams(params);

        LinearLayout returnBtn = findViewById(R.id.the_scene_return_btn);
        returnBtn.setOnClickListener(this);
        TextView titleTxt = findViewById(R.id.the_scene_title_txt);
        titleTxt.setText(sceneInfo.getTitleStrId());

        ImageView musicIcon = findViewById(R.id.the_scene_music_icon);
        musicIcon.setOnClickListener(this);
        // The icon's drawable must be an AnimationDrawable, or this cast throws.
        musicAnim = (AnimationDrawable) musicIcon.getDrawable();
        musicAnim.start();

        animImg = findViewById(R.id.scene_anim);
        AnimationDrawable animDrawable = (AnimationDrawable) animImg.getDrawable();
        animDrawable.start();
        isRunning = true;
        // The first run is posted at once; after that the runnable reposts itself.
        handler.post(runnable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.the_scene_return_btn:
                finish();
                break;
            case R.id.the_scene_music_icon:
                // Only the playing and paused states toggle; any other state, or no service yet,
                // makes the click do nothing.
                if (coreService != null) {
                    IMusicPlayer musicPlayer = coreService.getMusicPlayer();
                    if (musicPlayer != null && musicPlayer.getMusicState() == MusicState.STATE_PLAYING) {
                        musicPlayer.pauseMusic();
                        musicAnim.stop();
                    } else if (musicPlayer != null && musicPlayer.getMusicState() == MusicState.STATE_PAUSE) {
                        musicPlayer.resumeMusic();
                        musicAnim.start();
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared first so a run already dequeued stops reposting; then any pending
        // runs are removed.
        isRunning = false;
        handler.removeCallbacks(runnable);
        if (coreService != null) {
            coreService.getMusicPlayer().stopMusic();
        }
        // onCreate always binds, so the matching unbind is made here.
        unbindService(serviceConnection);
        if (bgBmp != null) {
            if (!bgBmp.isRecycled()) {
                // Only a bitmap not yet recycled is freed, and the field is cleared afterwards.
                bgBmp.recycle();
                bgBmp = null;
            }
        }
        System.gc();
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {

    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {

    }

}
