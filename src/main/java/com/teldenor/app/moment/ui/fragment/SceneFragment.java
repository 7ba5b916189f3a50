/*
 * Shows a full-screen list of scene banners. Tapping one starts SceneActivity with that scene's
 * SceneInfo, and the return button asks the activity to switch its vertical pager to page 1. The
 * scene data is built in code, and the list adapter decodes banner bitmaps lazily into bmpMap.
 * onDestroy shares that map and recycles its bitmaps together with the background bitmap. initView
 * must run initScenesData before setting the adapter, because that method creates
 * sceneListAdapter.
 */
package com.teldenor.app.moment.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.scene.SceneInfo;
import com.teldenor.app.moment.ui.SceneActivity;
import com.teldenor.app.moment.ui.interfaces.IMainActivity;
import com.teldenor.app.moment.util.DisplayUtils;
import com.teldenor.app.moment.util.MyBitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SceneFragment extends BaseFragment implements AdapterView.OnItemClickListener , View.OnClickListener {

	private static final String TAG = "SceneFragment";
	private Context context = null;
	private IMainActivity mainActivity = null;
	private View contentView = null;
	private Bitmap bgBmp = null;
	private SceneListAdapter sceneListAdapter = null;
	private List<SceneInfo> scenesInfo = new ArrayList<SceneInfo>();
	/**
	 * Cache of decoded banners keyed by list position as a string ("0" for the first row), filled
	 * by getView and emptied in onDestroy.
	 */
	private HashMap<String, Bitmap> bmpMap = new HashMap<String, Bitmap>(5);
	@Override
	public void onAttach(Context context) {
		Log.i(TAG, "onAttach");
		super.onAttach(context);
		this.context = context;
		mainActivity = (IMainActivity) context;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		contentView = inflater.inflate(R.layout.fragment_scene, null);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		initView();
	}
	private void initView() {
		
		RelativeLayout rootLayout = (RelativeLayout) contentView.findViewById(R.id.scene_root);
		bgBmp = MyBitmap.decode(context, R.drawable.scene_bg);
		// The background bitmap is kept in bgBmp so onDestroy can recycle it.
		rootLayout.setBackground(new BitmapDrawable(bgBmp));
		
		RelativeLayout title = (RelativeLayout) contentView.findViewById(R.id.scene_title);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(title.getLayoutParams());
		// The top margin equals the status bar height so the title sits below it; the other
		// margins are set to zero, replacing any from the layout.
		params.setMargins(0, DisplayUtils.getStatusBarHeight(context), 0, 0);
		title.setLayoutParams(params);
		
		LinearLayout returnBtn = (LinearLayout) contentView.findViewById(R.id.scene_return_btn);
		returnBtn.setOnClickListener(this);
		
		ListView listView = (ListView) contentView.findViewById(R.id.scene_list);
		// Must precede setAdapter: it assigns sceneListAdapter, which would otherwise still be
		// null.
		initScenesData();
		listView.setAdapter(sceneListAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(scrollListener);
	}	
	private void initScenesData(){
		// Five rows of five ints, passed unchanged to SceneInfo for the single scene below.
		int[][] rgb = {
				{255,0,0,255,3000},
				{0,255,0,255,3000},
				{0,0,255,255,3000},
				{0,0,0,255,3000},
				{255,255,255,255,3000}
				};
		// Appends rather than replaces, so the list has one entry after a single call.
		scenesInfo.add(new SceneInfo(R.drawable.scene_halloween_banner  ,  R.drawable.scene_halloween_bg  ,  R.string.halloween ,  R.raw.music_halloween ,  rgb ,  R.layout.scene_halloween));
		sceneListAdapter = new SceneListAdapter();	
	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
/**
 * 当不滚动时
SCROLL_STATE_IDLE = 0;
当滚动时	
SCROLL_STATE_TOUCH_SCROLL = 1;
 * 由于用户的操作，屏幕产生惯性滑动
SCROLL_STATE_FLING = 2 
 */
			Log.i(TAG, "onScrollStateChanged scrollState: "+scrollState);
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Logs only; scrolling has no other effect here.
			Log.i(TAG, "onScroll firstVisibleItem: "+firstVisibleItem+", visibleItemCount: "+visibleItemCount+", totalItemCount: "+totalItemCount);
		}
	};
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// Recycles each cached banner once; the isRecycled check skips any already freed, and the
		// map is cleared afterwards so later lookups miss.
		for(String key : bmpMap.keySet()){
			Bitmap bmp = bmpMap.get(key);
			if(bmp != null && !bmp.isRecycled()){
				bmp.recycle();
			}
		}
		bmpMap.clear();
		if(bgBmp != null && !bgBmp.isRecycled()){
			bgBmp.recycle();
			bgBmp = null;
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.scene_return_btn:			
			// The return button targets page 1 of the activity's vertical pager.
			mainActivity.setCurrentVPager(1);
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(context, SceneActivity.class);
		// The position indexes scenesInfo directly, matching getItemId, which returns the position
		// itself.
		intent.putExtra("sceneInfo", scenesInfo.get(position));
		startActivity(intent);
	}	
	@Override
	public void onEntry() {
		Log.i(TAG, "onEntry");
	}
	@Override
	public void onExit() {
		Log.i(TAG, "onExit");
	}
	private class SceneListAdapter extends BaseAdapter {
		/**
		 * Row holder stored as the view tag so recycled rows skip findViewById.
		 */
		private class ViewItem {
			ImageView imageView;
		}
		@Override
		public int getCount() {
			return scenesInfo.size();
		}
		@Override
		public Object getItem(int position) {
			return scenesInfo.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewItem item = null;
			// With no attached activity no row is inflated and item stays null, so getView returns
			// null.
			if(convertView == null){
				Activity activity = getActivity();
				if(activity != null){
					convertView = activity.getLayoutInflater().inflate(R.layout.list_item_scene, null);
					item = new ViewItem();
					item.imageView = (ImageView) convertView.findViewById(R.id.scene_list_item_Img);
					convertView.setTag(item);
				}
			}else{
				item = (ViewItem) convertView.getTag();
			}
			if(item != null){
				String key = String.valueOf(position);
				// Decodes a banner only on the first request for that position; later rows reuse
				// the cached bitmap, so each position is decoded once until onDestroy.
				if(bmpMap.get(key) == null){
					Bitmap bmp = MyBitmap.decode(context, scenesInfo.get(position).getBannerImgId());
					bmpMap.put(key, bmp);
				}
				item.imageView.setImageBitmap(bmpMap.get(key));
			}
			return convertView;
		}
	}
}
