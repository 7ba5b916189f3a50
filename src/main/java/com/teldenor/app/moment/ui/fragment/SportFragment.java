/*
 * Turns live GPS speed into a speedometer reading and an LED colour while the page is visible.
 * onEntry starts the GPS and a Handler loop. On each tick, runnable reads the GPS state, shows or
 * hides the status panel and clamps the speed to 0–320. It then rotates the dial, prints the value
 * and sends a colour from calculateRGB to LedConst.DEVICE_ALL. onExit stops the GPS and the loop,
 * and onDestroy also recycles the three background bitmaps decoded in initView.
 */
package com.teldenor.app.moment.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.bluetooth.led.ILedManager;
import com.teldenor.app.moment.bluetooth.led.LedConst;
import com.teldenor.app.moment.gps.IGps;
import com.teldenor.app.moment.service.ICoreService;
import com.teldenor.app.moment.ui.interfaces.IMainActivity;
import com.teldenor.app.moment.ui.widget.PointImageView;
import com.teldenor.app.moment.util.DisplayUtils;
import com.teldenor.app.moment.util.MyBitmap;
import com.teldenor.app.moment.util.MyColor;

public class SportFragment extends BaseFragment implements View.OnClickListener{

	private static final String TAG = "SportFragment";
	private View contentView = null;
	private RelativeLayout gpsStateView = null;
	private Handler handler = new Handler();
	/**
	 * Guards the polling loop: run() only does work and reschedules itself while this is true.
	 */
	private boolean isRunning = false;
	private Button gpsOpenBtn = null;
	private TextView gpsStateTxt = null;
	private PointImageView pointImg = null;
	private TextView speedTxt = null;
	private ICoreService coreService = null;
	private IMainActivity mainActivity = null;
	/**
	 * Output of calculateRGB, read as three channels by the LED call; shared between ticks, so it
	 * holds the last colour computed.
	 */
	private float[] rgb = new float[3];
    @Override
	public void onAttach(Context context) {
		Log.i(TAG, "onAttach");
		super.onAttach(context);
		this.context = context;
		// The host context must implement both ICoreService and IMainActivity, or these casts
		// throw ClassCastException.
		coreService = (ICoreService) context;
		mainActivity = (IMainActivity) context;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		contentView = inflater.inflate(R.layout.fragment_sport, null);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		initView();
	}
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// The base exit() runs before the bitmaps below are recycled.
		exit();
		if(speedBgBmp != null && !speedBgBmp.isRecycled()){
			speedBgBmp.recycle();
			speedBgBmp = null;
		}
		if(pointBgBmp != null && !pointBgBmp.isRecycled()){
			pointBgBmp.recycle();
			pointBgBmp = null;
		}
		if(bgBmp != null && !bgBmp.isRecycled()){
			bgBmp.recycle();
			bgBmp = null;
		}
		
	}
	@Override
	public void onEntry() {
		Log.i(TAG, "onEntry");
		if(coreService != null){
			IGps gps = coreService.getGps();
			if(gps != null){
				gps.start();
			}
		}
		// Removing pending callbacks first keeps repeated onEntry calls from starting a second
		// polling chain.
		handler.removeCallbacks(runnable);
		isRunning = true;	
		handler.post(runnable);
	}
	@Override
	public void onExit() {
		Log.i(TAG, "onExit");
		if(coreService != null){
			IGps gps = coreService.getGps();
			if(gps != null){
				gps.stop();	
			}
		}
		isRunning = false;	
		// Both steps matter: clearing the flag stops a tick already running from rescheduling, and
		// removeCallbacks drops the one already queued.
		handler.removeCallbacks(runnable);
	
	}
	// Polls the GPS state and speed about three times a second
	private Runnable runnable = new Runnable() {
		long count = 0;
		@Override
		public void run() {
			if(isRunning){
				// Speed stays 0 unless the state is STATE_AVAILABLE, so the dial and LEDs drop to
				// zero in every other state.
				float speed = 0 ;
				IGps gps =  coreService.getGps();
				if(gps != null){
					switch(gps.getGpsState()){
					case STATE_DISABLED:
						gpsStateTxt.setText(R.string.not_gps_hint);
						gpsOpenBtn.setVisibility(View.VISIBLE);
						gpsStateView.setVisibility(View.VISIBLE);
						break;
					case STATE_ENABLED:
						gpsStateView.setVisibility(View.INVISIBLE);
						break;
					case STATE_TEMP_UNAVAILABLE:
					case STATE_OUT_OF_SERVICE:
						gpsStateTxt.setText(R.string.gps_weak);
						gpsOpenBtn.setVisibility(View.INVISIBLE);
						gpsStateView.setVisibility(View.VISIBLE);
						break;
					case STATE_AVAILABLE:						
						// The raw GPS value is multiplied by 3.6; for example, 10 becomes 36 km/h
						// on screen.
						speed = gps.getSpeed()*3.6f;
						break;
					default:
						break;
					}				
					// Clamped to 0–320 so the dial angle and calculateRGB only see this range.
					if(speed < 0){
						speed = 0;
					}else if(speed > 320){
						speed = 320;
					}
					// The angle grows linearly with speed: 100 km/h gives about 27.95 degrees, and
					// 320 gives about 89.4.
					pointImg.setDegree((float) (0.2795031055900621*speed));
					speedTxt.setText((int) speed + " km/h");
					
					if(coreService != null){
						ILedManager ledManager = coreService.getLedManager();
						if(ledManager != null){
							calculateRGB(speed);
							// The float channels are narrowed to byte for the LED call; the fourth
							// value is fixed at zero.
							ledManager.setColorAndWarm(LedConst.DEVICE_ALL, (byte)rgb[0], (byte)rgb[1], (byte)rgb[2], (byte)0x00, LedConst.SET_RGB_FLAG);
						}
					}
					
				}
				count++;
				// Reposts only inside the isRunning branch, so the first tick after onExit ends
				// the chain.
				handler.postDelayed(runnable, 333);
			}
		}
	};
	private void initView() {
		Log.i(TAG, "initView");
    	// The title margin is pushed down by the status bar height, as in SceneFragment.
    	RelativeLayout title = (RelativeLayout) contentView.findViewById(R.id.sport_title);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(title.getLayoutParams());
		params.setMargins(0, DisplayUtils.getStatusBarHeight(context), 0, 0);
		title.setLayoutParams(params);
		RelativeLayout rootLayout = (RelativeLayout) contentView.findViewById(R.id.sport_root);
		bgBmp = MyBitmap.decode(context, R.drawable.sport_bg);
		rootLayout.setBackground(new BitmapDrawable(bgBmp));
		
		LinearLayout returnBtn = (LinearLayout) contentView.findViewById(R.id.sport_return_btn);
		returnBtn.setOnClickListener(this);
		
		gpsStateView= (RelativeLayout) contentView.findViewById(R.id.sport_gps_state);
		gpsStateTxt= (TextView) contentView.findViewById(R.id.sport_gps_state_txt);
		gpsOpenBtn = (Button) contentView.findViewById(R.id.sport_gps_open_btn);
		gpsOpenBtn.setOnClickListener(this);
		
		RelativeLayout speedLayout = (RelativeLayout) contentView.findViewById(R.id.sport_speed_layout);
		speedBgBmp = MyBitmap.decode(context, R.drawable.sport_speed_bg);
		speedLayout.setBackground(new BitmapDrawable(speedBgBmp));
		speedTxt = (TextView) contentView.findViewById(R.id.sport_speed);
		pointImg = (PointImageView) contentView.findViewById(R.id.sport_plate );
		pointBgBmp = MyBitmap.decode(context, R.drawable.sport_plate_bg);
		pointImg.setBackground(new BitmapDrawable(pointBgBmp));
		
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){	
		case R.id.sport_return_btn:
			// The return button goes to page 1 of the activity's horizontal pager.
			mainActivity.setCurrentHPager(1);
		    break;
		case R.id.sport_gps_open_btn:
			// Opens the system location settings so the user can enable GPS after the disabled
			// hint appears.
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	// Maps the speed (km/h) to an HSB colour for the LEDs
	private void calculateRGB(float speed){
		// Saturation is always 1; each band picks a hue and ramps brightness from 0 to 1 across
		// it. For example, 50 km/h gives h 142 and b (50-30)/40 = 0.5, while 31 km/h restarts at b
		// 0.025.
		float h ,s ,b;
		s = 1;
		if(speed <= 0){
			h = b = 0;
		}else if(speed <= 30){
			h = 210;
			b = speed / 30;
		}else if(speed <= 70){
			h = 142;
			b = (speed - 30) / 40;
		}else if(speed <= 100){
			h = 128;
			b = (speed - 70) / 30;
		}else if(speed <= 200){
			h = 20;
			b = (speed - 100) / 100;
		}else if(speed <= 280){
			h = 8;
			b = (speed - 200) / 80;
		}else if(speed <= 320){
			h = 0;
			b = (speed - 280) / 40;
		}else{
			h = 0;
			b = 1;
		}	
		MyColor.hsb2rgb(h, s, b, rgb);
	}
	/**
	 * Decoded in initView and recycled in onDestroy.
	 */
	private Bitmap bgBmp = null;
	private Bitmap pointBgBmp = null;
	private Bitmap speedBgBmp = null;
	private Context context = null;
}
