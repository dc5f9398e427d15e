/*
 * Shows the gold plans list above a pager of five advantage pages that advances by itself.
 * onViewCreated fills the list from AppHelper.getGoldPlans through CreditsAdapter, builds the
 * pages, links the pager to a circle indicator and slides each newly selected page in. onResume
 * starts a Timer whose ticks hop to the UI thread and call advancePage, and onPause cancels it.
 * currentPage holds the index just before the next target, and both the timer path and the page
 * listener write it.
 */
package com.android.slidingmenu.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.fragments.AdvantageFragment;
import com.android.slidingmenu.util.AppHelper;
import com.quimica.android.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GoldFragment extends Fragment {
	
	public View rootView;
	public MainActivity activity;
	public ListView creditsList;		
	public CreditsAdapter adapter;
	public ViewPager pager;	
	GoldFragment.GoldPagerAdapter pagerAdapter;	
	/**
	 * One below the page the next tick will show; -1 makes the first tick go to page 0.
	 */
	public int currentPage = -1;

	private Timer timer;

	// Moves to the next page and starts over after the last one
	private void advancePage(){
		if(pager!=null){		
			// With the five pages from buildGoldItems, indices run from 0 to 4: from currentPage 3
			// the pager moves to 4, which resets currentPage to -1, so the following tick returns
			// to page 0.
			pager.setCurrentItem(currentPage + 1, true);
			if(pager.getCurrentItem() == 4){
				currentPage = -1;
			}else{		
				currentPage = currentPage + 1;
			}
		}
	}

	private void startAutoScroll() {
		 // A new Timer is made on every onResume; the first tick runs at once and then every 3300
		 // ms on the timer's own thread, so the pager change is posted to the UI thread.
		 timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						advancePage();
					}
				});
			}
		}, 0, 3300);
	}
	

	/**
	 * Insertion order is page order, and advancePage's wrap at index 4 relies on there being
	 * exactly five entries.
	 */
	private List<Fragment> buildGoldItems(){		
		List<Fragment> res = new ArrayList<Fragment>();
		res.add(AdvantageFragment.newInstance(activity.getString(R.string.title_all_unlock), activity.getString(R.string.description_all_unlock), R.drawable.llave_oro2));	
		res.add(AdvantageFragment.newInstance(activity.getString(R.string.title_visibility), activity.getString(R.string.description_visibility), R.drawable.potencia_visibilidad));
		res.add(AdvantageFragment.newInstance(activity.getString(R.string.title_request_photos), activity.getString(R.string.description_request_photos), R.drawable.fotos_privadas1));
		res.add(AdvantageFragment.newInstance(activity.getString(R.string.title_chat_want_to_you), activity.getString(R.string.descrition_chat_want), R.drawable.chatea));
		res.add(AdvantageFragment.newInstance(activity.getString(R.string.title_no_wait_more), activity.getString(R.string.description_no_wait_more), R.drawable.desbloquea_todo));
		return res;		
	}	
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		 rootView = inflater.inflate(R.layout.buy_credits_gold, container, false);	
		
		if(activity == null)
			activity = (MainActivity)getActivity();
		
		creditsList = (ListView)rootView.findViewById(R.id.listCredits);
		pager = (ViewPager)rootView.findViewById(R.id.viewpagerStore);
		
		creditsList.setClickable(false);				
		return rootView;		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {				
		super.onViewCreated(view, savedInstanceState);
				
		
		// Uses creditsList and pager as bound in onCreateView, which runs first.
		adapter = new CreditsAdapter(activity, AppHelper.getGoldPlans(activity));	
		creditsList.setAdapter(adapter);
		
		List<Fragment> fragments = buildGoldItems();
		// The pages are child fragments, so they are managed by this fragment's child fragment
		// manager.
		pagerAdapter = new GoldFragment.GoldPagerAdapter(
				getChildFragmentManager(),
				fragments);		
				
		pager.setAdapter(pagerAdapter);	
		CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.titlesStore);			
		indicator.setViewPager(pager);		
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {			
			@Override
			public void onPageScrollStateChanged(int state) {				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {				
			}
			
			@Override
			public void onPageSelected(int position) {
				// A manual swipe to position p leaves currentPage at p-1, so the next timer tick
				// asks for p again before moving on.
				currentPage = position - 1;
				// instantiateItem gives the fragment for that position so its slideIn animation
				// can run.
				AdvantageFragment frag = (AdvantageFragment) pagerAdapter.instantiateItem(
						pager, position);
				frag.slideIn();
				
			}
		});		
		
	}

	@Override
	public void onResume() {
		super.onResume();
		startAutoScroll();
				
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancelling stops further ticks; onResume builds a new Timer rather than reusing this
		// one.
		if(timer!=null){
			timer.cancel();
		}
	}

	/**
	 * Serves the prebuilt fragments in list order: getItem(position) returns the stored instance
	 * and getCount() returns the page count.
	 */
	private class GoldPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> items;
		

		public GoldPagerAdapter(FragmentManager fm,
				List<Fragment> items) {
			super(fm);
			this.items = items;			
		}

		@Override
		public Fragment getItem(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

	}	

}
