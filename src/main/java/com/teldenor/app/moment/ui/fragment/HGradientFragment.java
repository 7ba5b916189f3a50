/*
 * Lets the user pick one of several LED gradient modes from a bubbles view and a speed from a
 * vertical seek bar, and sends the mode and speed to every LED device through the host's
 * ICoreService LED manager. The active index does two jobs: it picks both the background drawable
 * (offset from home_gradient_bg_01) and the entry in LedConst.MODE_GRADIENT. Speed is the inverse
 * of the bar's progress. The state is restored from MyConfig in onResume and saved in onPause. The
 * bubbles view is shown on entry and hidden on exit.
 */
package com.teldenor.app.moment.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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
import com.teldenor.app.moment.ui.model.HGradientData;
import com.teldenor.app.moment.ui.widget.RandomBubblesView;
import com.teldenor.app.moment.ui.widget.VerticalSeekBar;
import com.teldenor.app.moment.util.MyBitmap;
import com.teldenor.app.moment.util.MyConfig;

public class HGradientFragment extends BaseFragment implements
        VerticalSeekBar.OnSeekBarChangeListener, RandomBubblesView.OnClickListener,
        ILightSwitchNotify {
    private static final String TAG = "HGradientFragment";

    private View contentView = null;
    private ICoreService coreService = null;

    private RelativeLayout rootLayout = null;
    /**
     * Index of the selected gradient; it is used both as a drawable id offset and as an index into
     * MODE_GRADIENT.
     */
    private int active = 0;
    /**
     * Stored as SPEED_VALUE_MAX minus the bar's progress and sent to the device as a byte.
     */
    private int speed = 1;

    private Bitmap bgBmp = null;

    /**
     * Throttle timestamp used only by the seek bar's user-drag events.
     */
    private long lastPrgChangeTime = 0;

    private Context context = null;

    private VerticalSeekBar mySeekBar = null;
    private RandomBubblesView bubblesView = null;

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "onAttach");
        super.onAttach(context);
        this.context = context;

        // The host activity must implement ICoreService, otherwise this cast throws
        // ClassCastException.
        coreService = (ICoreService) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        contentView = inflater.inflate(R.layout.fragment_home_gradient, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    private void init() {
        rootLayout = (RelativeLayout) contentView.findViewById(R.id.home_gradient_root);
        // The first background matches the initial active value of 0.
        bgBmp = MyBitmap.decode(context, R.drawable.home_gradient_bg_01);
        rootLayout.setBackground(new BitmapDrawable(bgBmp));

        mySeekBar = (VerticalSeekBar) contentView.findViewById(R.id.home_gradient_seek_bar);
        // Shows the bar at its top position before restoreData may move it.
        mySeekBar.setMax(30);
        mySeekBar.setProgress(30);
        mySeekBar.setOnSeekBarChangeListener(this);

        bubblesView = (RandomBubblesView) contentView.findViewById(R.id.home_gradient_bubbles);
        bubblesView.setNormalBitmap(R.drawable.home_gradient_btn);
        bubblesView.setSelectedBitmap(R.drawable.home_gradient_btn_selected);
        bubblesView.setActive(active);
        bubblesView.setListener(this);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        restoreData();

        entry(); // on entry
    }

    private void restoreData() {
        HGradientData hGradientData = new HGradientData();
        MyConfig.restoreHGradientData(context, hGradientData);

        // -1 means no mode was saved; the background is swapped only when the saved index differs
        // from the current one.
        if (hGradientData.getActive() != -1) {
            int index = hGradientData.getActive();
            if (index != active) {
                // The old bitmap is recycled only after the new one has replaced it as the
                // background, so the layout never draws a recycled bitmap.
                Bitmap lastBmp = bgBmp;
                bgBmp = MyBitmap.decode(context,
                        R.drawable.home_gradient_bg_01 + index);
                rootLayout.setBackground(new BitmapDrawable(bgBmp));

                if (lastBmp != null && !lastBmp.isRecycled()) {
                    lastBmp.recycle();
                }

                active = index;
                // The bubbles view is told about the change because it came from storage, not from
                // a tap on the view.
                bubblesView.setActive(active);
            }
        }

        // A speed above SPEED_VALUE_MAX is ignored; setting progress to SPEED_VALUE_MAX - speed
        // reverses the mapping in onProgressChanged.
        if (hGradientData.getSpeed() != -1 && hGradientData.getSpeed() <= LedConst.SPEED_VALUE_MAX) {
            speed = hGradientData.getSpeed();
            mySeekBar.setProgress(LedConst.SPEED_VALUE_MAX - speed);
        }
    }

    private void saveData() {
        HGradientData hGradientData = new HGradientData(active, speed);
        MyConfig.saveHGradientData(context, hGradientData);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        saveData();

        exit(); // on exit
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // Frees the current background once; the isRecycled check prevents a second recycle.
        if (bgBmp != null && !bgBmp.isRecycled()) {
            bgBmp.recycle();
            bgBmp = null;
            System.gc();
        }
    }

    @Override
    public void onClick(int index, String name) {
        // Tapping the bubble that is already selected skips the background swap but still resends
        // the mode below.
        if (index != active) {
            Bitmap lastBmp = bgBmp;
            bgBmp = MyBitmap.decode(context,
                    R.drawable.home_gradient_bg_01 + index);
            rootLayout.setBackground(new BitmapDrawable(bgBmp));

            if (lastBmp != null && !lastBmp.isRecycled()) {
                lastBmp.recycle();
            }

            active = index;
        }

        // Set LED status
        setLedMode();
    }

    //--------------------Seek bar listener begin ---------------
    @Override
    public void onProgressChanged(VerticalSeekBar vBar, int progress, boolean fromUser) {
        // Only user drags are handled, and any drag event within WRITE_INTERVAL_TIME of the last
        // accepted one is dropped.
        if (fromUser) {
            long ct = System.currentTimeMillis();
            if (ct - lastPrgChangeTime < LedConst.WRITE_INTERVAL_TIME) {
                return;
            } else {
                lastPrgChangeTime = ct;
            }

            // With progress p, speed is SPEED_VALUE_MAX - p, so a higher bar position gives a
            // lower speed value.
            speed = LedConst.SPEED_VALUE_MAX - progress;

            // LED setting
            setLedMode();
        }
    }

    @Override
    public void onStartTrackingTouch(VerticalSeekBar vBar) {}

    @Override
    public void onStopTrackingTouch(VerticalSeekBar vBar) {
        // Not throttled, so the speed where the drag ends is always sent.
        speed = LedConst.SPEED_VALUE_MAX - vBar.getProgress();

        // LED setting
        setLedMode();
    }
    //--------------------Seek bar listener end ---------------------

    private void setLedMode() {
        if (coreService != null) {
            ILedManager ledManager = coreService.getLedManager();
            // Nothing is sent when active is past the end of MODE_GRADIENT or no LED manager is
            // available.
            if (ledManager != null && active < LedConst.MODE_GRADIENT.length) {
                ledManager.setMode(LedConst.DEVICE_ALL, LedConst.MODE_GRADIENT[active], (byte)speed);
            }
        }
    }

    // -------- Notify BEGIN ----------
    @Override
    public void onStatus(boolean isOn) {
        // Resends the current mode and speed when the lights are switched on.
        if (isOn) {
            setLedMode();
        }
    }

    @Override
    public void onEntry() {
        Log.i(TAG, "onEntry");
        // The bubbles are visible only while this page is entered; onExit hides them again.
        bubblesView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onExit() {
        Log.i(TAG, "onExit");
        bubblesView.setVisibility(View.INVISIBLE);
    }
    // -------- Notify END ----------
}
