/*
 * Lets the user choose an LED color from seven preset buttons or a color wheel and a brightness
 * from a horizontal seek bar, then sends the result to every LED device through the host's
 * ICoreService LED manager. Preset clicks, picker moves and bar changes all update the shared
 * color, active and progress fields and end in setLedColor, which turns the color into HSB, forces
 * saturation and brightness, and sends RGB bytes. Picker and bar drags are throttled by one shared
 * timestamp. State is restored from MyConfig in onResume, after initView has built the views, and
 * saved back in onPause.
 */
package com.teldenor.app.moment.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.bluetooth.led.ILedManager;
import com.teldenor.app.moment.bluetooth.led.LedConst;
import com.teldenor.app.moment.service.ICoreService;
import com.teldenor.app.moment.ui.interfaces.ILightSwitchNotify;
import com.teldenor.app.moment.ui.model.HColorData;
import com.teldenor.app.moment.ui.widget.ColorPickerView;
import com.teldenor.app.moment.ui.widget.HorizontalSeekBar;
import com.teldenor.app.moment.util.DisplayUtils;
import com.teldenor.app.moment.util.MyBitmap;
import com.teldenor.app.moment.util.MyColor;
import com.teldenor.app.moment.util.MyConfig;

public class HColorFragment extends BaseFragment implements
        ColorPickerView.OnColorChangedListener,
        SeekBar.OnSeekBarChangeListener, ILightSwitchNotify {
    private static final String TAG = "HColorFragment";
    /**
     * Each row is the color of one preset button, and its index equals that button's offset from
     * R.id.home_color_01; rows 3 and 6 are the ones calculateRgb gives zero saturation.
     */
    private static final int[][] COLOR_TABLE = {   // alpha, red, green, blue
            {255, 226, 158, 50},   // yellow
            {255, 170, 50, 245},   // purple
            {255, 240, 44, 16},    // red
            {255, 235, 245, 249},  // white
            {255, 62, 187, 231},   // blue
            {255, 12, 206, 12},    // green
            {255, 248, 242, 228},  // warm white
    };

    private static final int BRIGHTNESS_MAX = 100;

    private Context context = null;
    private ColorPickerView colorPickerView = null;

    private ICoreService coreService = null;
    private View contentView = null;

    private ImageView[] colorImgArray = new ImageView[7];
    /**
     * Index of the highlighted preset, or -1 when no preset is selected and the picker's color is
     * in effect.
     */
    private int active = -1;
    /**
     * Starts as row 4 of the table until restoreData, a preset click or a picker move replaces it.
     */
    private int color = Color.argb(
            COLOR_TABLE[4][0], COLOR_TABLE[4][1],
            COLOR_TABLE[4][2], COLOR_TABLE[4][3]
    );
    private TextView centerTxt = null;

    /**
     * Scratch buffers that calculateRgb overwrites on every call; rgb is what setLedColor sends.
     */
    private float[] hsb = new float[3];
    private float[] rgb = new float[3];

    /**
     * Range 0 to BRIGHTNESS_MAX; calculateRgb divides it by BRIGHTNESS_MAX to get the HSB
     * brightness.
     */
    private int progress = BRIGHTNESS_MAX; // default brightness

    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Relies on the seven button ids being consecutive from home_color_01; any other id
            // gives an index outside 0 to 6 and the click is ignored.
            int index = v.getId() - R.id.home_color_01;
            if (index < 0 || index >= colorImgArray.length) {
                return;
            }

            // Clicking the preset that is already active skips the view changes but still resends
            // the color below.
            if (index != active) {
                resetActiveColor();

                color = Color.argb(
                        COLOR_TABLE[index][0], COLOR_TABLE[index][1],
                        COLOR_TABLE[index][2], COLOR_TABLE[index][3]
                );
                // Uses the same offset arithmetic on the string ids, so the seven label strings
                // must also have consecutive ids.
                centerTxt.setText(R.string.str_home_color_text_01 + index);

                // change image state
                colorImgArray[index].setBackgroundResource(
                        R.drawable.home_color_btn_01_selected + index
                );

                // change center color
                colorPickerView.setCenterColor(
                        COLOR_TABLE[index][0], COLOR_TABLE[index][1],
                        COLOR_TABLE[index][2], COLOR_TABLE[index][3]
                );

                // set active
                active = index;
            }

            // led setting
            setLedColor();
        }
    };

    /**
     * Shared by onColorChanged and onProgressChanged, so an accepted picker event also blocks bar
     * events for WRITE_INTERVAL_TIME, and the other way round.
     */
    private long lastChangeTime = 0;

    private Bitmap bgBmp = null;

    // resume data
    private HorizontalSeekBar seekBar = null;
    /**
     * -1 means no picker position is known; restoreData treats it as "nothing saved".
     */
    private float pickerX = -1;
    private float pickerY = -1;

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
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        contentView = inflater.inflate(R.layout.fragment_home_color, null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    private void initView() {
        // content view margins
        contentView.setPadding(0, DisplayUtils.getStatusBarHeight(context) +
                getResources().getDimensionPixelSize(R.dimen.title_bar_height), 0, 0);

        RelativeLayout rootLayout = (RelativeLayout) contentView.findViewById(R.id.home_color_root);
        // Kept in a field so onDestroy can recycle it.
        bgBmp = MyBitmap.decode(context, R.drawable.home_color_bg);
        rootLayout.setBackground(new BitmapDrawable(bgBmp));

        colorPickerView = (ColorPickerView) contentView.findViewById(R.id.home_color_picker);
        colorPickerView.setColorChangedListener(this);

        // Button i is found by id home_color_01 + i, and all seven share one listener that works
        // out i from the id.
        for (int i = 0; i < colorImgArray.length; ++i) {
            colorImgArray[i] = (ImageView) contentView.findViewById(R.id.home_color_01 + i);
            colorImgArray[i].setOnClickListener(colorClickListener);
        }

        centerTxt = (TextView) contentView.findViewById(R.id.home_color_center_txt);

        seekBar = (HorizontalSeekBar) contentView.findViewById(R.id.home_color_seek_bar);
        seekBar.setMax(BRIGHTNESS_MAX);
        // Shows the default brightness; restoreData may replace it in onResume.
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // restoreData needs the views that initView created, and it runs before entry().
        restoreData();

        entry(); // on entry
    }

    private void restoreData() {
        HColorData hColorData = new HColorData();
        MyConfig.restoreHColorData(context, hColorData);

        pickerX = hColorData.getX();
        pickerY = hColorData.getY();
        // A saved preset wins over a saved picker position: the preset's color is rebuilt from the
        // table, and the picker is only restored when no preset was saved.
        if (hColorData.getActive() != -1) {
            int index = hColorData.getActive();
            if (index >= 0 && index < colorImgArray.length && index != active) {
                resetActiveColor();

                color = Color.argb(
                        COLOR_TABLE[index][0], COLOR_TABLE[index][1],
                        COLOR_TABLE[index][2], COLOR_TABLE[index][3]
                );
                centerTxt.setText(R.string.str_home_color_text_01 + index);

                // change image state
                colorImgArray[index].setBackgroundResource(
                        R.drawable.home_color_btn_01_selected + index
                );

                // change center color
                colorPickerView.setCenterColor(
                        COLOR_TABLE[index][0], COLOR_TABLE[index][1],
                        COLOR_TABLE[index][2], COLOR_TABLE[index][3]
                );

                // set active
                active = index;
            }
        } else if (pickerX != -1 && pickerY != -1) {
            resetActiveColor();

            colorPickerView.setInitXY(pickerX, pickerY);
            // -1 marks "no color saved"; without a saved color the previous color field is kept.
            if (hColorData.getColor() != -1) {
                color = hColorData.getColor();
            }
        }

        // -1 marks "no brightness saved"; calling setProgress here does not send to the LEDs,
        // because onProgressChanged acts only on user changes.
        if (hColorData.getProgress() != -1) {
            progress = hColorData.getProgress();
            seekBar.setProgress(progress);
        }
    }

    private void saveData() {
        // Both the picker position and the active preset are stored, and restoreData decides which
        // one applies.
        HColorData hColorData = new HColorData(
                pickerX, pickerY, color, active, progress
        );
        MyConfig.saveHColorData(context, hColorData);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        // Saves state before exit() so the values written are the ones shown when the user left.
        saveData();

        exit(); // on exit
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Frees the background pixels once; the isRecycled check prevents a second recycle.
        if (bgBmp != null && !bgBmp.isRecycled()) {
            bgBmp.recycle();
            bgBmp = null;
            System.gc();
        }
    }

    @Override
    public void onColorChanged(float x, float y, int color) {
        long ct = System.currentTimeMillis();
        // Events that come within WRITE_INTERVAL_TIME of the last accepted one are dropped
        // completely, so neither the stored position nor the color changes for them.
        if (ct - lastChangeTime < LedConst.WRITE_INTERVAL_TIME) {
            return;
        } else {
            lastChangeTime = ct;
        }

        // reset active
        resetActiveColor();

        pickerX = x;
        pickerY = y;
        this.color = color;

        // led setting
        setLedColor();
    }

    /**
     * Always clears the centre text, and if a preset is active, puts back its normal drawable
     * (home_color_btn_01 + active) and sets active to -1.
     */
    private void resetActiveColor() {
        // reset center text
        centerTxt.setText("");

        // reset active image
        if (active >= 0 && active < colorImgArray.length) {
            colorImgArray[active].setBackgroundResource(
                    R.drawable.home_color_btn_01 + active
            );

            active = -1;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are sent, so a programmatic setProgress from restoreData does not write
        // to the LEDs.
        if (fromUser) {
            long ct = System.currentTimeMillis();
            if (ct - lastChangeTime < LedConst.WRITE_INTERVAL_TIME) {
                return;
            } else {
                lastChangeTime = ct;
            }

            this.progress = progress;

            // led setting
            setLedColor();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Not throttled, so the value where the drag ends is always sent, even if the last move
        // events were dropped.
        progress = seekBar.getProgress();

        // led setting
        setLedColor();
    }

    /**
     * Keeps the color's hue and overrides the rest: saturation 0 for the white presets 3 and 6,
     * otherwise 1, and brightness progress / BRIGHTNESS_MAX. For example, progress 50 with active
     * 3 gives saturation 0 and brightness 0.5, which is a grey-white at half intensity.
     */
    private void calculateRgb() {
        MyColor.rgb2hsb(Color.red(color), Color.green(color),
                Color.blue(color), hsb);
        if (active == 3 || active == 6) {
            hsb[1] = 0.0f; // set saturation as zero
        } else {
            hsb[1] = 1.0f; // full saturation
        }
        hsb[2] = (float)progress / BRIGHTNESS_MAX; // brightness
        MyColor.hsb2rgb(hsb[0], hsb[1], hsb[2], rgb);
    }

    private void setLedColor() {
        // Does nothing when the service or its LED manager is not available, so input made then is
        // only kept in the fields.
        if (coreService != null) {
            ILedManager ledManager = coreService.getLedManager();
            if (ledManager != null) {
                calculateRgb();

                // Each float component is cast straight to a byte and sent to all devices with
                // warm value 0 and SET_RGB_FLAG.
                ledManager.setColorAndWarm(LedConst.DEVICE_ALL, (byte)rgb[0],
                        (byte)rgb[1], (byte)rgb[2], (byte) 0, LedConst.SET_RGB_FLAG);
            }
        }
    }

    // -------- Notify BEGIN ----------
    @Override
    public void onStatus(boolean isOn) {
        // Resends the current color when the lights are switched on, so the device matches what
        // the screen shows.
        if (isOn) {
            setLedColor();
        }
    }

    @Override
    public void onEntry() {
        Log.i(TAG, "onEntry");
    }

    @Override
    public void onExit() {
        Log.i(TAG, "onExit");
    }
    // -------- Notify END ----------
}
