/*
 * Runs the microphone mode screen: a once-a-second loop keeps the core service's micro mode
 * running and plays three staggered ripple rings. onAttach takes the core service and the main
 * activity from the host. onViewCreated builds the views and animations, and onEntry starts
 * microRun. Each ring's animation starts the next ring 600 ms later through the listeners and
 * handler. onExit stops micro mode, ends the loop and clears the rings. onDestroy frees the two
 * decoded bitmaps.
 */
package com.teldenor.app.moment.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.service.ICoreService;
import com.teldenor.app.moment.ui.interfaces.IMainActivity;
import com.teldenor.app.moment.util.DisplayUtils;
import com.teldenor.app.moment.util.MyBitmap;

/*
 * 麦克风模式界面
 */
public class MicroFragment extends BaseFragment implements View.OnClickListener {
	private final static String TAG = "MicroFragment";

	private Bitmap bgBmp = null;
	private Bitmap circleBmp = null;

	private View contentView = null;
	private IMainActivity mainActivity = null;

	/**
	 * One set per ring, so each ring runs its own copy of the same 1800 ms scale-and-fade cycle.
	 */
	private AnimationSet animSet1 = null, animSet2 = null, animSet3 = null;

	private ImageView circle1 = null, circle2 = null, circle3 = null;

	private Handler handler = new Handler();

	/**
	 * Posted by listener1 600 ms after ring 1 starts, and run3 by listener2 600 ms after ring 2,
	 * so the three rings sit a third of the 1800 ms cycle apart (0, 600, 1200 ms).
	 */
	private Runnable run2 = new Runnable() {
		@Override
		public void run() {
			circle2.setVisibility(View.VISIBLE);
			circle2.startAnimation(animSet2);
		}
	};

	private Runnable run3 = new Runnable() {
		@Override
		public void run() {
			circle3.setVisibility(View.VISIBLE);
			circle3.startAnimation(animSet3);
		}
	};

	public MicroFragment() {
	}

	/**
	 * Set by onStart and onEntry, and cleared by the next microRun tick after that tick restarts
	 * the rings, so the rings restart once per entry, not every second.
	 */
	private boolean startAnim = true;

	private Animation.AnimationListener listener1 = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			Log.i(TAG, "1 onAnimationStart");

			handler.postDelayed(run2, 600);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			Log.i(TAG, "1 onAnimationRepeat");
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Log.i(TAG, "1 onAnimationEnd");
		}
	};

	private Animation.AnimationListener listener2 = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			Log.i(TAG, "2 onAnimationStart");

			handler.postDelayed(run3, 600);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			Log.i(TAG, "2 onAnimationRepeat");
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Log.i(TAG, "2 onAnimationEnd");
		}
	};

	/**
	 * The host activity must implement both ICoreService and IMainActivity, or these casts throw
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Context context) {
		Log.i(TAG, "onAttach");
		super.onAttach(context);

		this.context = context;
		coreService = (ICoreService) context;
		mainActivity = (IMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root,
							 Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		contentView = inflater.inflate(R.layout.fragment_micro, null);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		initView();
	}

	private void initView() {
		Log.i(TAG, "initView");

		RelativeLayout rootLayout = (RelativeLayout) contentView
				.findViewById(R.id.micro_root);
		bgBmp = MyBitmap.decode(context, R.drawable.micro_bg);
		rootLayout.setBackground(new BitmapDrawable(bgBmp));

		RelativeLayout titleLayout = (RelativeLayout) contentView
				.findViewById(R.id.micro_title);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				titleLayout.getLayoutParams());
		// Pushes the title down by the status bar height so it is drawn below the status bar. The
		// other margins are 0.
		lp.setMargins(0, DisplayUtils.getStatusBarHeight(context), 0, 0);
		titleLayout.setLayoutParams(lp);

		LinearLayout returnBtn = (LinearLayout) contentView
				.findViewById(R.id.micro_return_btn);
		returnBtn.setOnClickListener(this);

		// Only sets 1 and 2 get listeners, because each listener schedules the next ring and ring
		// 3 is the last in the chain.
		animSet1 = getAnimationSet();
		animSet1.setAnimationListener(listener1);
		animSet2 = getAnimationSet();
		animSet2.setAnimationListener(listener2);
		animSet3 = getAnimationSet();

		// One bitmap is shared by all three rings and is recycled once in onDestroy.
		circleBmp = MyBitmap.decode(context, R.drawable.micro_circle);
		circle1 = (ImageView) contentView.findViewById(R.id.micro_circle1);
		circle1.setImageBitmap(circleBmp);
		circle2 = (ImageView) contentView.findViewById(R.id.micro_circle2);
		circle2.setImageBitmap(circleBmp);
		circle3 = (ImageView) contentView.findViewById(R.id.micro_circle3);
		circle3.setImageBitmap(circleBmp);
	}

	/**
	 * Removes the pending run2 and run3 first, so a delayed start cannot make a ring visible again
	 * after the cancel. Then it stops and hides every ring. This needs initView to have set the
	 * rings.
	 */
	private void cancelAnimation() {
		handler.removeCallbacks(run2);
		handler.removeCallbacks(run3);

		circle1.clearAnimation();
		circle1.setVisibility(View.INVISIBLE);
		circle2.clearAnimation();
		circle2.setVisibility(View.INVISIBLE);
		circle3.clearAnimation();
		circle3.setVisibility(View.INVISIBLE);
	}

	@SuppressWarnings("deprecation")
	private AnimationSet getAnimationSet() {
		AnimationSet animationSet = new AnimationSet(true);
		// Scales from 1.0 to 2.3 times around the view's centre, while the alpha step fades from
		// 1.0 to 0.1. Both repeat forever.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 2.3f, 1.0f,
				2.3f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(1800);
		scaleAnimation.setRepeatCount(Animation.INFINITE);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
		alphaAnimation.setRepeatCount(Animation.INFINITE);

		// The set's duration is given to its children, so the alpha step, which sets no duration
		// of its own, also runs 1800 ms.
		animationSet.setDuration(1800);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(alphaAnimation);

		return animationSet;
	}

	private void showAnimation() {
		circle1.setVisibility(View.VISIBLE);
		circle1.startAnimation(animSet1);
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();

		startAnim = true;
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();

		exit();

		// Bitmaps are recycled only after exit(), and each is nulled so a second call skips it.
		if (bgBmp != null && !bgBmp.isRecycled()) {
			bgBmp.recycle();
			bgBmp = null;
		}
		if (circleBmp != null && !circleBmp.isRecycled()) {
			circleBmp.recycle();
			circleBmp = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.micro_return_btn:
				// The return button asks the host to show page 1 of its vertical pager.
				mainActivity.setCurrentVPager(1);
				break;
		}
	}

	@Override
	public void onEntry() {
		Log.i(TAG, "onEntry");

		// Removing first means repeated onEntry calls keep a single loop, not several posting in
		// parallel.
		handler.removeCallbacks(microRun);
		microRunning = true;
		startAnim = true;
		handler.post(microRun);
	}

	@Override
	public void onExit() {
		Log.i(TAG, "onExit");

		// Micro mode is stopped before the flag is cleared and the loop removed. A tick already
		// queued then sees microRunning false and does not repost.
		if (coreService != null)
			coreService.stopMicroMode();
		microRunning = false;
		handler.removeCallbacks(microRun);
		cancelAnimation();
	}

	private Context context = null;
	private ICoreService coreService = null;
	private boolean microRunning = false;

	/**
	 * Ticks every 1000 ms while microRunning. It restarts the rings when startAnim is set, and
	 * starts micro mode again whenever the service reports it is not running.
	 */
	private Runnable microRun = new Runnable() {

		@Override
		public void run() {
			if (microRunning) {
				if (startAnim) {
					startAnim = false;
					cancelAnimation();
					showAnimation();
				}

				if (coreService != null && !coreService.microRunning())
					coreService.startMicroMode();

				handler.postDelayed(microRun, 1000);
			}
		}
	};
}
