/*
 * Runs the music rhythm screen. It plays three bundled tracks from a list with previous,
 * play/pause and next buttons, and a seek bar. A 200 ms polling runnable mirrors the player's
 * state into the labels and seek bar, moves to the next track when playback stops, and picks a new
 * random color entry every 25 ticks. The fragment is passed to the player as a Visualizer capture
 * listener. Each waveform capture is reduced to 31 averaged levels, which drive the MusicAFView
 * display. Their overall mean becomes the brightness of one color sent to every LED. onExit stops
 * polling and playback and restores the idle UI.
 */
package com.teldenor.app.moment.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.bluetooth.led.ILedManager;
import com.teldenor.app.moment.bluetooth.led.LedConst;
import com.teldenor.app.moment.music.IMusicPlayer;
import com.teldenor.app.moment.music.MusicInfo;
import com.teldenor.app.moment.service.ICoreService;
import com.teldenor.app.moment.ui.interfaces.IMainActivity;
import com.teldenor.app.moment.ui.widget.MusicAFView;
import com.teldenor.app.moment.util.DisplayUtils;
import com.teldenor.app.moment.util.MyColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * 音乐节奏Fragment
 */
public class MusicFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		Visualizer.OnDataCaptureListener {

	private final static String TAG = "MusicFragment";

	private ICoreService coreService = null;
	private IMainActivity mainActivity = null;

	private View contentView = null;
	private TextView nameText = null;
	private TextView singerText = null;
	private Button playPauseBtn = null;
	private TextView playTimeText = null;
	private TextView totalTimeText = null;
	private SeekBar seekBar = null;

	/**
	 * The track list and the row holders run in parallel and are indexed by the same position.
	 */
	private List<MusicInfo> musicsInfo = new ArrayList<MusicInfo>();
	private MusicListAdapter musicListAdapter;
	private List<ViewItem> viewItems = new ArrayList<ViewItem>();

	private Handler handler = new Handler();

	private MusicAFView musicAFView = null;

	/**
	 * -1 means no track has been chosen yet. startPreviousMusic, startNextMusic and playPauseMusic
	 * all handle that value.
	 */
	private int curItem = -1; // 当前播放音乐
	/**
	 * While true, the polling runnable leaves the seek bar and time labels alone, so it does not
	 * fight the user's drag.
	 */
	private boolean isSeeking = false; // 是否正在拖动播放条
	/**
	 * The last position chosen by a drag. The polling runnable clears it only when it is at or
	 * beyond the track duration.
	 */
	private int seekValue = -1; // 拖动后的值

	/**
	 * Guards the polling runnable: it reposts itself only while this is true, and startTheMusic
	 * starts it only when it is false.
	 */
	private boolean isRunning = false;

	/**
	 * The 31 averaged waveform levels. The same array is refilled and handed to musicAFView on
	 * every capture.
	 */
	private float[] wave = new float[31];

	/**
	 * Holds up to 1024 waveform samples shifted into the range 0..255.
	 */
	private int[] tempArray = new int[1024];

	/**
	 * Index into MyColor.MUSIC_HSB_TABLE, picked at random by the polling runnable and read by
	 * handleWaveform.
	 */
	private int colorIndex = 0;

	/**
	 * Holds the widgets of one list row so later restyling can skip the findViewById lookups.
	 */
	private class ViewItem {
		TextView order;
		ImageView horn;
		TextView name;
		TextView singer;
		ImageView state;
	}

	public MusicFragment() {
	}

	@Override
	public void onAttach(Context context) {
		Log.i(TAG, "onAttach");
		super.onAttach(context);

		this.context = context;
		// The host activity must implement both ICoreService and IMainActivity, or these casts
		// throw ClassCastException.
		coreService = (ICoreService) context;
		mainActivity = (IMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root,
                             Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		contentView = inflater.inflate(R.layout.fragment_music, null);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);

		initView();
	}

	private void initMusicData() {
		musicsInfo.clear();
		musicsInfo.add(new MusicInfo("Happy Together", "The Turtles",
				R.raw.music_happy_together));
		musicsInfo.add(new MusicInfo("Animals", "Maroon 5",
				R.raw.music_animals));
		musicsInfo.add(new MusicInfo("FANTASTIC BABY", "BIGBANG",
				R.raw.music_fantastic_baby));
		// a row's holder, set when the list builds that row
		viewItems = new ArrayList<ViewItem>(Collections.nCopies(musicsInfo.size(), null));

		musicListAdapter = new MusicListAdapter();
	}

	private void initView() {
		RelativeLayout titleLayout = (RelativeLayout) contentView
				.findViewById(R.id.music_title);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				titleLayout.getLayoutParams());
		// Pushes the title below the status bar by using the status bar height as the top margin.
		lp.setMargins(0, DisplayUtils.getStatusBarHeight(context), 0, 0);
		titleLayout.setLayoutParams(lp);

		LinearLayout returnBtn = (LinearLayout) contentView
				.findViewById(R.id.music_return_btn);
		returnBtn.setOnClickListener(this);

		musicAFView = (MusicAFView) contentView
				.findViewById(R.id.music_audio_display);

		nameText = (TextView) contentView.findViewById(R.id.music_name);
		singerText = (TextView) contentView.findViewById(R.id.music_singer);

		playPauseBtn = (Button) contentView.findViewById(R.id.music_play_pause);
		playPauseBtn.setOnClickListener(this);
		contentView.findViewById(R.id.music_previous).setOnClickListener(this);
		contentView.findViewById(R.id.music_next).setOnClickListener(this);

		playTimeText = (TextView) contentView
				.findViewById(R.id.music_play_time);
		totalTimeText = (TextView) contentView
				.findViewById(R.id.music_total_time);
		seekBar = (SeekBar) contentView.findViewById(R.id.music_seek_bar);
		seekBar.setOnSeekBarChangeListener(new MySeekBarListener());

		ListView musicListView = (ListView) contentView
				.findViewById(R.id.music_list);
		// The tracks and adapter must exist before setAdapter, since the adapter reads musicsInfo
		// and viewItems.
		initMusicData();
		musicListView.setAdapter(musicListAdapter);
		musicListView.setOnItemClickListener(this);
	}

	/**
	 * Converts milliseconds to "mm:ss". Days and hours are computed only to subtract them, so they
	 * never appear in the text: 185000 ms gives minute 3, second 5, so "03:05". 3725000 ms (1 h 2
	 * min 5 s) gives "02:05".
	 */
	private String formatTime(long time) {
		long day = time / (24 * 60 * 60 * 1000);
		long hour = (time - day * 24 * 60 * 60 * 1000) / (60 * 60 * 1000);
		long minute = (time - day * 24 * 60 * 60 * 1000 - hour * 60 * 60
				* 1000)
				/ (60 * 1000);
		long second = (time - day * 24 * 60 * 60 * 1000 - hour * 60 * 60
				* 1000 - minute * 60 * 1000)
				/ 1000;
		String minuteText = (minute < 10) ? "0" + minute : "" + minute;
		String secondText = (second < 10) ? "0" + second : "" + second;
		return minuteText + ":" + secondText;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping the current track toggles play/pause, and tapping any other row starts that
		// track.
		if (curItem == position) {
			playPauseMusic();
		} else {
			startTheMusic(position);
		}
	}

	private void startPreviousMusic() {
		// Wraps to the last track. With curItem -1 or 0 the test fails, so with three tracks it
		// starts track 2.
		if (curItem - 1 >= 0)
			startTheMusic(curItem - 1);
		else
			startTheMusic(musicsInfo.size() - 1);
	}

	private void startNextMusic() {
		// Wraps to the first track. With curItem -1 it starts track 0, and after the last track
		// (2) it also starts track 0.
		if (curItem + 1 < musicsInfo.size())
			startTheMusic(curItem + 1);
		else
			startTheMusic(0);
	}

	/**
	 * Restyles the old row back to idle and highlights the new one. The null checks skip rows the
	 * list has not built yet. It then starts the track's raw resource through the player, passing
	 * this fragment as its listener.
	 */
	private void startTheMusic(int position) {
		playTimeText.setText("00:00");
		totalTimeText.setText("00:00");

		if (curItem != -1 && viewItems.get(curItem) != null) {
			viewItems.get(curItem).order.setVisibility(View.VISIBLE);
			viewItems.get(curItem).horn.setVisibility(View.INVISIBLE);
			viewItems.get(curItem).name.setTextColor(getResources().getColor(
					R.color.musicName));
			viewItems.get(curItem).state
					.setBackgroundResource(R.drawable.music_hint_play);
		}

		curItem = position;
		if (viewItems.get(curItem) != null) {
			viewItems.get(curItem).order.setVisibility(View.INVISIBLE);
			viewItems.get(curItem).horn.setVisibility(View.VISIBLE);
			viewItems.get(curItem).name.setTextColor(
					getResources().getColor(R.color.musicListSelected));
			viewItems.get(curItem).state
					.setBackgroundResource(R.drawable.music_hint_pause);
		}

		IMusicPlayer musicPlayer = coreService.getMusicPlayer();
		if (musicPlayer != null)
			musicPlayer.startMusic(musicsInfo.get(position).getResId(), false,
					this);

		// Starts the polling loop only once, however many tracks are started.
		if (!isRunning) {
			isRunning = true;
			handler.post(runnable);
		}
	}

	private void playPauseMusic() {
		IMusicPlayer musicPlayer = coreService.getMusicPlayer();
		if (musicPlayer != null) {
			// Playing pauses and paused resumes. Any other state starts curItem again, or track 0
			// if none was chosen.
			switch (musicPlayer.getMusicState()) {
			case STATE_PLAYING:
				musicPlayer.pauseMusic();
				break;
			case STATE_PAUSE:
				musicPlayer.resumeMusic();
				break;
			default:
				curItem = curItem == -1 ? 0 : curItem;
				startTheMusic(curItem);
				break;
			}
		}
	}

	/**
	 * Restores the idle look: the current row is unhighlighted, the times and seek bar go to zero,
	 * and the button shows play. curItem is kept, so play/pause later restarts that track.
	 */
	private void resetUi() {
		if (curItem != -1 && viewItems.get(curItem) != null) {
			viewItems.get(curItem).order.setVisibility(View.VISIBLE);
			viewItems.get(curItem).horn.setVisibility(View.INVISIBLE);
			viewItems.get(curItem).name.setTextColor(getResources().getColor(
					R.color.musicName));
			viewItems.get(curItem).state
					.setBackgroundResource(R.drawable.music_hint_play);
		}
		playTimeText.setText("00:00");
		totalTimeText.setText("00:00");
		seekBar.setProgress(0);
		playPauseBtn.setBackgroundResource(R.drawable.music_play_bg);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();

		exit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.music_previous:
			startPreviousMusic();
			break;
		case R.id.music_play_pause:
			playPauseMusic();
			break;
		case R.id.music_next:
			startNextMusic();
			break;
		case R.id.music_return_btn:
			// The return button asks the host to show page 1 of its horizontal pager.
			mainActivity.setCurrentHPager(1);
			break;
		}
	}

	@Override
	public void onEntry() {
		Log.i(TAG, "onEntry");

	}

	@Override
	public void onExit() {
		Log.i(TAG, "onExit");

		// Polling is stopped before the music, so no tick sees STATE_STOP and starts the next
		// track.
		isRunning = false;
		handler.removeCallbacks(runnable);

		if (coreService != null) {
			IMusicPlayer musicPlayer = coreService.getMusicPlayer();
			if (musicPlayer != null)
				musicPlayer.stopMusic();
		}

		resetUi();
	}

	private class MySeekBarListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
			// Only drags update the label here. Progress set by the polling runnable updates the
			// label itself.
			if (isSeeking)
				playTimeText.setText(formatTime(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			isSeeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The seek is applied only in the prepared, playing or paused states. In any other
			// state the drag is dropped, but isSeeking is still cleared.
			if (isSeeking) {
				IMusicPlayer musicPlayer = coreService.getMusicPlayer();
				if (musicPlayer != null) {
					switch (musicPlayer.getMusicState()) {
					case STATE_PREPARED:
					case STATE_PLAYING:
					case STATE_PAUSE:
						seekValue = seekBar.getProgress();
						musicPlayer.seekMusic(seekValue);
						break;
					default:
						break;
					}
				}

				isSeeking = false;
			}
		}
	}

	private class MusicListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count of rows equals the size of musicsInfo, which is fixed at three entries by
			// initMusicData.
			return musicsInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return musicsInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Stays null when the row must be inflated but the fragment has no activity. A null
			// row view is then returned.
			ViewItem viewItem = null;

			if (convertView == null) {
				Activity activity = getActivity();
				if (activity != null) {
					convertView = activity.getLayoutInflater().inflate(
							R.layout.list_item_music, null);
					viewItem = new ViewItem();
					viewItem.order = (TextView) convertView
							.findViewById(R.id.music_list_item_order);
					viewItem.horn = (ImageView) convertView
							.findViewById(R.id.music_list_item_horn);
					viewItem.name = (TextView) convertView
							.findViewById(R.id.music_list_item_name);
					viewItem.singer = (TextView) convertView
							.findViewById(R.id.music_list_item_singer);
					viewItem.state = (ImageView) convertView
							.findViewById(R.id.music_list_item_state);
					convertView.setTag(viewItem);
				}
			} else {
				viewItem = (ViewItem) convertView.getTag();
			}

			if (viewItem != null) {
				viewItems.set(position, viewItem); // a row built again replaces its holder
				viewItem.order.setText((position + 1) + " ");
				viewItem.name.setText(musicsInfo.get(position).getName());
				viewItem.singer.setText(musicsInfo.get(position).getSinger());
				// Every row built here shows the play hint. startTheMusic sets the pause hint on
				// the current row.
				viewItem.state
						.setBackgroundResource(R.drawable.music_hint_play);
			}

			return convertView;
		}
	}

	private Runnable runnable = new Runnable() {
		// Counts ticks of this runnable. It is never reset.
		long count = 0;

		@Override
		public void run() {
			if (isRunning) {
				IMusicPlayer musicPlayer = coreService.getMusicPlayer();
				if (musicPlayer != null) {
					switch (musicPlayer.getMusicState()) {
					case STATE_PLAYING:
						// The title and artist are refreshed on every playing tick from curItem,
						// which startTheMusic sets before polling starts.
						nameText.setText(musicsInfo.get(curItem).getName());
						singerText.setText(musicsInfo.get(curItem).getSinger());
						playPauseBtn
								.setBackgroundResource(R.drawable.music_pause_bg);

						if (!isSeeking) {
							// If the last drag ended at or past the duration, this tick skips the
							// update once and clears seekValue.
							if (seekValue != -1
									&& seekValue >= musicPlayer
											.getMusicDuration()) {
								seekValue = -1;
							} else {
								totalTimeText.setText(formatTime(musicPlayer
										.getMusicDuration()));
								seekBar.setMax(musicPlayer.getMusicDuration());

								int curTime = musicPlayer.getMusicCurPosition();
								seekBar.setProgress(curTime);
								playTimeText.setText(formatTime(curTime));
							}
						}
						break;
					case STATE_PAUSE:
						playPauseBtn
								.setBackgroundResource(R.drawable.music_play_bg);
						break;
					case STATE_STOP:
						// A track that reaches the stop state is followed by the next one,
						// wrapping from the last track back to the first.
						startNextMusic();
						break;
					}
				}

				// At 200 ms per tick, every 25 ticks is about every 5 s. Math.random() is below 1,
				// so the index stays below the table length.
				if (count % 25 == 0)
					colorIndex = (int) (MyColor.MUSIC_HSB_TABLE.length * Math
							.random());
				count++;

				handler.postDelayed(runnable, 200);
			}
		}
	};

	@Override
	public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform,
			int samplingRate) {
		handleWaveform(waveform);
	}

	@Override
	public void onFftDataCapture(Visualizer visualizer, byte[] fft,
			int samplingRate) {
	}

	private float[] rgb = new float[3];
	private Context context = null;

	private void handleWaveform(byte[] waveform) {
		int size = waveform.length;
		// Samples past 1024 are ignored, so the 1024-slot tempArray cannot overflow.
		if (size > 1024)
			size = 1024;

		for (int i = 0; i < size; i++)
			tempArray[i] = waveform[i] + 128;

		// 把波形分成31段，每段取平均值
		int per = size / 31;
		for (int i = 0; i < 31; i++) {
			int total = 0;
			for (int j = 0; j < per; j++)
				total += tempArray[i * per + j];
			wave[i] = (float) total / per;
		}

		float total = 0;
		for (int i = 0; i < 31; i++)
			total += wave[i];
		// The mean of the 31 levels, divided by 255, gives the brightness from 0 to 1. A constant
		// waveform of 128 gives about 0.50. The table's second column is divided by 100 for the
		// saturation.
		MyColor.hsb2rgb(MyColor.MUSIC_HSB_TABLE[colorIndex][0],
				(float) (MyColor.MUSIC_HSB_TABLE[colorIndex][1] / 100.0),
				(float) (total / 31.0 / 255.0), rgb);

		musicAFView.setWave(wave);

		ILedManager manager = coreService.getLedManager();
		if (manager != null)
			manager.setColorAndWarm(LedConst.DEVICE_ALL, (byte) rgb[0],
					(byte) rgb[1], (byte) rgb[2], (byte) 0, LedConst.SET_RGB_FLAG);
	}
}
