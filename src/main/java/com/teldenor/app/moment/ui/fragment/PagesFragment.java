/*
 * Hosts three pages in a horizontal pager and tells each child when it becomes visible or hidden.
 * initView builds the page list, reusing any fragment the FragmentManager already holds under the
 * adapter's tag for that position, then opens on the middle page. onPageSelected is the single
 * place that calls entry() or exit() on the children and toggles canScrollVPager. onEntry and
 * onExit both route through it, passing the current index or -1.
 */
package com.teldenor.app.moment.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teldenor.app.moment.R;
import com.teldenor.app.moment.ui.adapter.HorizontalPagerAdapter;
import com.teldenor.app.moment.ui.interfaces.IMainActivity;
import com.teldenor.app.moment.ui.widget.HorizontalViewPager;

import java.util.ArrayList;
import java.util.List;

public class PagesFragment extends  BaseFragment implements ViewPager.OnPageChangeListener{

	private static final String TAG = "PagesFragment";
	private View contentView = null;
	private HorizontalViewPager hViewPager = null;
	private HorizontalPagerAdapter adapter = null;
	private IMainActivity mainActivity = null;
	/**
	 * Holds exactly three fragments in pager order once initView has run; onPageSelected casts
	 * each one to BaseFragment.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	@Override
	public void onAttach(Context context) {
		Log.i(TAG, "onAttach");
		super.onAttach(context);
		mainActivity = (IMainActivity) context;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		contentView = inflater.inflate(R.layout.fragment_pages, null);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i(TAG, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		initView();
	}

	private void initView() {
		hViewPager = (HorizontalViewPager) contentView.findViewById(R.id.horizontal_pager);
		// Cleared first so a recreated view does not append a second set of three pages.
		fragments.clear();

		// Reuse fragments already restored by the FragmentManager, otherwise create them
		String musicFragmentTag = HorizontalPagerAdapter.makeFragmentName(R.id.horizontal_pager , 0 );
		Fragment fragment = FragmentFactory.getFragmentByTag(getFragmentManager() ,musicFragmentTag);
		if(fragment == null){
			fragment  = FragmentFactory.getInstance(FragmentFactory.Tag.MusicFragment);
		}
		fragments.add(fragment );

		String homeFragmentTag = HorizontalPagerAdapter.makeFragmentName(R.id.horizontal_pager , 1 );
		fragment = FragmentFactory.getFragmentByTag(getFragmentManager() ,homeFragmentTag);
		if(fragment == null){
			fragment = FragmentFactory.getInstance(FragmentFactory.Tag.HomeFragment);
		}
		fragments.add(fragment);


		String sportFragmentTag = HorizontalPagerAdapter.makeFragmentName(R.id.horizontal_pager , 2 );
		fragment = FragmentFactory.getFragmentByTag(getFragmentManager() ,sportFragmentTag);
		if(fragment == null){
		    fragment = FragmentFactory.getInstance(FragmentFactory.Tag.SportFragment);
		}
		fragments.add(fragment);

		adapter = new HorizontalPagerAdapter(getFragmentManager() ,fragments);
		// A limit of 2 from the middle page keeps all three pages attached, so neighbours are not
		// torn down while swiping.
		hViewPager.setOffscreenPageLimit(2);
		hViewPager.setAdapter(adapter );
		hViewPager.setOnPageChangeListener(this);
		// Starts on the middle page; with the next line this matches the position-1 rule in
		// onPageSelected.
		hViewPager.setCurrentItem(1);
		mainActivity.canScrollVPager(true);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {	
		// The selected index gets entry() and every other non-null page gets exit(); with position
		// -1 no index matches, so all pages exit.
		for(int i = 0 ; i< fragments.size() ; i++){
			BaseFragment fragment = (BaseFragment) fragments.get(i);
			if(fragment != null){
				if( i == position )
					fragment.entry();
				else
					fragment.exit();
			}
		}
		// -1 comes from onExit and leaves the scroll flag as it was; only the middle page (1)
		// allows canScrollVPager.
		if(position != -1){
			if(position == 1){
			    mainActivity.canScrollVPager(true);
			}else{
				mainActivity.canScrollVPager(false);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
	@Override
	public void onEntry() {
		Log.i(TAG, "onEntry");
		if(hViewPager != null){
			// Replays the selection for the page already showing, so its entry() runs again when
			// this fragment becomes visible.
			onPageSelected(hViewPager.getCurrentItem());
		}
	}
	@Override
	public void onExit() {
		Log.i(TAG, "onExit");
		onPageSelected(-1);
	}
	@Override
	public int getCurrentItem(){
		// Returns -1 before the view exists, the same sentinel onExit uses.
		return hViewPager != null ? hViewPager.getCurrentItem() : -1;
	}
	@Override
	public void setCurrentItem(int item){
		if(hViewPager != null){
			hViewPager.setCurrentItem(item);
		}
	}
}
