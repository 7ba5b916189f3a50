/*
 * Runs the strobe screen: the user picks a mode from a ring of bubbles and a speed from a vertical
 * bar, and each change is sent to every LED device through the LED manager. A Handler loop redraws
 * two circle views every 500 ms to preview the chosen mode. The loop reads the shared fields
 * active, speed and the prebuilt shaders. initView builds those shaders from dimension resources
 * and must run before the loop starts. Mode and speed are restored in onResume and saved in
 * onPause, so the last choice comes back when the screen is shown again.
 */
package com.teldenor.app.moment.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.bluetooth.led.ILedManager;
import com.teldenor.app.moment.bluetooth.led.LedConst;
import com.teldenor.app.moment.service.ICoreService;
import com.teldenor.app.moment.ui.interfaces.ILightSwitchNotify;
import com.teldenor.app.moment.ui.model.HStrobeData;
import com.teldenor.app.moment.ui.widget.AnnularBubblesView;
import com.teldenor.app.moment.ui.widget.MyCircleView;
import com.teldenor.app.moment.ui.widget.VerticalSeekBar;
import com.teldenor.app.moment.util.MyBitmap;
import com.teldenor.app.moment.util.MyConfig;

public class HStrobeFragment extends BaseFragment implements AnnularBubblesView.OnClickListener,
        VerticalSeekBar.OnSeekBarChangeListener, ILightSwitchNotify {
    private static final String TAG = "HStrobeFragment";
    private Context context = null;
    private ICoreService coreService = null;
    private View contentView = null;
    private AnnularBubblesView bubblesView = null;
    /**
     * Selected bubble index, which is also the row used in modeGradients and the index into
     * LedConst.MODE_STROBE; it is replaced by the value from MyConfig when that value is not -1.
     */
    private int active = 0;
    /**
     * Speed value sent to the LEDs; the seek bar shows it inverted, as SPEED_VALUE_MAX minus
     * speed.
     */
    private int speed = 1;
    private MyCircleView circleView1 = null;
    private MyCircleView circleView2 = null;
    private VerticalSeekBar seekBar = null;
    private Bitmap bgBmp = null;
    /**
     * Each row is a pair of centre colour and edge colour for one RadialGradient. The edge value
     * has no alpha byte, so each gradient fades from an opaque centre to a fully transparent rim.
     */
    private static final int RAINBOW_COLORS[][] = {
        {Color.RED, 0xff0000},
        {0xffff6100, 0xff6100},
        {Color.YELLOW, 0xffff00},
        {Color.GREEN, 0xff00},
        {Color.CYAN, 0xffff},
        {Color.BLUE, 0xff},
        {0xffa020f0, 0xa020f0}
    };
    private LinearGradient linearGradient = null;
    private static final int RAINBOW_GRADIENT_COLORS[] = {
            Color.RED, 0xfdff6100, 0xfbffff00, 0xf000ff00,
            0xee00ffff, 0xec0000ff, 0xeaa020f0
    };

    private static final float RAINBOW_GRADIENT_POSITIONS[] = {
            0.0f, 0.16f, 0.38f, 0.54f, 0.70f, 0.86f, 1.0f
    };

    private RadialGradient rainbowGradients[] = new RadialGradient[7];
    /**
     * Indexed by active. Each row gives the same centre-to-transparent pair as RAINBOW_COLORS,
     * used for the inner and outer circle of that mode.
     */
    private static final int MODE_COLORS[][] = {
        {0, 0},
        {Color.RED, 0xff0000},
        {Color.GREEN, 0xff00},
        {Color.BLUE, 0xff},
        {0, 0},
        {Color.YELLOW, 0xffff00},
        {Color.CYAN, 0xffff},
        {0xffa020f0, 0xa020f0},
        {Color.WHITE, 0x00ffffff},
    };
    /**
     * One pair per MODE_COLORS row: index 0 is sized for circleView1 and index 1 for circleView2.
     */
    private RadialGradient modeGradients[][] = new RadialGradient[9][2];
    /**
     * Time of the last speed write made while dragging, used to throttle writes to one per
     * LedConst.WRITE_INTERVAL_TIME.
     */
    private long lastChangeTime = 0;
    private Handler handler = new Handler();
    private boolean isRunning = false;
    /**
     * Preview loop that reposts itself every 500 ms while isRunning is true; count lives in the
     * runnable, so the animation phase survives when the loop is stopped and started again.
     */
    private Runnable runnable = new Runnable() {
        private int count = 0;
        @Override
        public void run() {
            if (isRunning) {
                if ((active == -1) || (active == 0)) {
                    // A 14-tick cycle (7 s): even ticks show one of the 7 rainbow colours and odd
                    // ticks blank the inner circle. For example, count 6 gives flag 6 and colour
                    // index 3, and count 7 gives flag 7, which hides the circle.
                    int flag = count % 14;
                    if ((flag % 2) == 1) {
                        circleView1.setVisibility(View.INVISIBLE);
                    } else {
                        circleView1.setVisibility(View.VISIBLE);
                        circleView1.setShader(rainbowGradients[flag / 2]);
                    }
                    circleView2.setShader(linearGradient);
                } else if (active == 4) {
                    // This mode steps through the seven rainbow colours one per tick with no blank
                    // ticks, so it makes the circle visible again in case an earlier mode left it
                    // hidden.
                    if (circleView1.getVisibility() != View.VISIBLE) {
                        circleView1.setVisibility(View.VISIBLE);
                    }
                    circleView1.setShader(rainbowGradients[count % 7]);
                    circleView2.setShader(linearGradient);
                } else {
                    // All other modes blink their own colour on the inner circle at 1 Hz while the
                    // outer circle stays lit; active must lie in 0..8 to index modeGradients.
                    if ((count % 2) == 0) {
                        circleView1.setVisibility(View.VISIBLE);
                        circleView1.setShader(modeGradients[active][0]);
                    } else {
                        circleView1.setVisibility(View.INVISIBLE);
                    }
                    circleView2.setShader(modeGradients[active][1]);
                }
                ++count;
                handler.postDelayed(runnable, 500);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach");
        super.onAttach(context);
        this.context = context;
        coreService = (ICoreService)context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        contentView = inflater.inflate(R.layout.fragment_home_strobe, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    /**
     * Every gradient is built here because its centre and radius depend on the circle sizes from
     * dimension resources, and the runnable reads these arrays on its first tick.
     */
    private void initView() {
        RelativeLayout root = (RelativeLayout)contentView.findViewById(R.id.home_strobe_root);
        bgBmp = MyBitmap.decode(context, R.drawable.home_strobe_bg);
        root.setBackground(new BitmapDrawable(bgBmp));
        bubblesView = (AnnularBubblesView)contentView.findViewById(R.id.home_strobe_bubbles_view);
        bubblesView.setNormalBitmap(R.drawable.home_gradient_btn);
        bubblesView.setSelectedBitmap(R.drawable.home_gradient_btn_selected);
        bubblesView.setActive(active);
        bubblesView.setListener(this);
        seekBar = (VerticalSeekBar)contentView.findViewById(R.id.home_strobe_seek_bar);
        // The bar starts at its maximum until restoreData overwrites it with the stored speed.
        seekBar.setMax(30);
        seekBar.setProgress(30);
        seekBar.setOnSeekBarChangeListener(this);
        circleView1 = (MyCircleView)contentView.findViewById(R.id.home_strobe_circle_1);
        circleView2 = (MyCircleView)contentView.findViewById(R.id.home_strobe_circle_2);
        float size1 = getResources().getDimension(R.dimen.home_strobe_circle_1_size);
        float size2 = getResources().getDimension(R.dimen.home_strobe_circle_2_size);
        // Horizontal gradient across the full width of circleView2, drawn along its vertical
        // centre.
        linearGradient = new LinearGradient(0, size2 / 2,
                size2, size2 / 2, RAINBOW_GRADIENT_COLORS, RAINBOW_GRADIENT_POSITIONS, Shader.TileMode.CLAMP);
        for (int i = 0; i < rainbowGradients.length; ++i) {
            rainbowGradients[i] = new RadialGradient(size1 / 2, size1 / 2, size1 / 2,
                    RAINBOW_COLORS[i][0], RAINBOW_COLORS[i][1], Shader.TileMode.CLAMP);
        }
        for (int i = 0; i < modeGradients.length; ++i) {
            modeGradients[i][0] = new RadialGradient(size1 / 2, size1 / 2, size1 / 2,
                    MODE_COLORS[i][0], MODE_COLORS[i][1], Shader.TileMode.CLAMP);
            modeGradients[i][1] = new RadialGradient(size2 / 2, size2 / 2, size2 / 2,
                    MODE_COLORS[i][0], MODE_COLORS[i][1], Shader.TileMode.CLAMP);
        }
        isRunning = true;
        // Removing any pending post first keeps a single loop running if the view is created again
        // while the fragment lives.
        handler.removeCallbacks(runnable);
        handler.post(runnable);
    }

    @Override
    public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser) {
        // Only user drags send data, so setProgress from restoreData does not write to the LEDs.
        // Drags are throttled, and writes inside the interval are dropped.
        if (fromUser) {
            long t = System.currentTimeMillis();
            if ((t - lastChangeTime) >= LedConst.WRITE_INTERVAL_TIME) {
                lastChangeTime = t;
                speed = LedConst.SPEED_VALUE_MAX - progress;
                setLedMode();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar bar) {

    }

    @Override
    public void onStopTrackingTouch(VerticalSeekBar bar) {
        // Always sends the final position, because the throttle in onProgressChanged may have
        // dropped the last drag step.
        speed = LedConst.SPEED_VALUE_MAX - bar.getProgress();
        setLedMode();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        restoreData();
        entry();
    }

    private void restoreData() {
        HStrobeData data = new HStrobeData();
        MyConfig.restoreHStrobeData(context, data);
        // -1 marks a value that was never stored. The bubbles are only updated when the value
        // differs.
        if (data.getActive() != -1) {
            int a = data.getActive();
            if (a != active) {
                active = a;
                bubblesView.setActive(active);
            }
        }
        // The upper bound keeps the derived progress from going negative.
        if ((data.getSpeed() != -1) && (data.getSpeed() <= LedConst.SPEED_VALUE_MAX)) {
            speed = data.getSpeed();
            seekBar.setProgress(LedConst.SPEED_VALUE_MAX - speed);
        }
    }

    private void saveData() {
        HStrobeData data = new HStrobeData(active, speed);
        MyConfig.saveHStrobeData(context, data);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        saveData();
        exit();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // 退出
        isRunning = false;
        handler.removeCallbacks(runnable);
        // 释放背景
        if (bgBmp != null && !bgBmp.isRecycled()) {
            bgBmp.recycle();
            bgBmp = null;
            System.gc();
        }
    }

    @Override
    public void onClick(int i, String text) {
        // The bubble index becomes the mode and is sent at once with the current speed.
        active = i;
        setLedMode();
    }

    /**
     * Does nothing when there is no service or manager, or when active has no entry in
     * MODE_STROBE. Speed is narrowed to a byte.
     */
    private void setLedMode() {
        if (coreService != null) {
            ILedManager ledManager = coreService.getLedManager();
            if (ledManager != null) {
                if (active < LedConst.MODE_STROBE.length) {
                    ledManager.setMode(LedConst.DEVICE_ALL, LedConst.MODE_STROBE[active], (byte)speed);
                }
            }
        }
    }

    @Override
    public void onStatus(boolean status) {
        if (status) {
            setLedMode();
        }
    }

    @Override
    public void onEntry() {
        Log.i(TAG, "onEntry");
        bubblesView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onExit() {
        Log.i(TAG, "onExit");
        bubblesView.setVisibility(View.INVISIBLE);
    }
}
