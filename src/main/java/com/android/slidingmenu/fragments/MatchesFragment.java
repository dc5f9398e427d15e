/*
 * Shows the user's matches in a grid, using the same cache-or-fetch flow as the favorites screen
 * but with serviceId "3", adapter mode 3 and the cache key "request_match". Its grid and empty
 * panel are stored in MainActivity's gridView and gridContainer fields, so after each view
 * creation the activity holds this fragment's views. The "service_execute" flag is the same
 * Preferences key favorites uses, so while a load is running on one screen a swipe on the other
 * stops at once. The first non-empty load also records "first_match".
 */
package com.android.slidingmenu.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.Analitycs.MyApplication;
import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.adapters.ProfileListAdapter;
import com.android.slidingmenu.model.MatchListResponse;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.flamer.model.UserProfile;
import com.google.gson.Gson;
import com.quimica.android.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MatchesFragment extends Fragment implements WaveSwipeRefreshLayout.OnRefreshListener {
	/**
	 * Empty at start so onPause writes nothing before a load. restoreMatches and each successful
	 * load replace it whole.
	 */
	public ArrayList<UserProfile> matches = new ArrayList<>();
	public ProfileListAdapter adapter;
	public Button actionButton;
	public WaveSwipeRefreshLayout swipeRefresh;
	public MainActivity activity;
	public TextView title, subTitle;
	public AVLoadingIndicatorView loadingIndicator;

	public MatchesFragment() {
	}

	public MatchesFragment(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.searchactivity, null);
		if (activity == null)
			activity = (MainActivity) getActivity();
		ViewUtils.show(activity.titleText);
		activity.titleText.setText(activity.getString(R.string.matches));
		// Resets the stored "counter_matchs" to "0" each time this view is built.
		Preferences.putString("counter_matchs", "0", activity);

		swipeRefresh = (WaveSwipeRefreshLayout) rootView.findViewById(R.id.main_swipe);
		swipeRefresh.setColorSchemeColors(Color.WHITE, Color.WHITE);
		swipeRefresh.setWaveColor(Color.parseColor("#e2156c"));
		swipeRefresh.setOnRefreshListener(this);
		// Assigned into MainActivity fields instead of this fragment, replacing whatever views
		// they held. Every grid and empty-panel update in this class goes through them.
		activity.gridView = (GridView)rootView.findViewById(R.id.search_gridview);
		activity.gridContainer = (RelativeLayout)rootView.findViewById(R.id.containerMatchEmpty);
		actionButton = (Button)rootView.findViewById(R.id.btnPLayWalla);
		actionButton.setTransformationMethod(null);
		loadingIndicator = (AVLoadingIndicatorView)rootView.findViewById(R.id.progressBarMatch);
        title = (TextView)rootView.findViewById(R.id.txtTitle);
        subTitle = (TextView)rootView.findViewById(R.id.txtSubTitle);

        title.setTypeface(FontUtils.getTypeface(activity));
        subTitle.setTypeface(FontUtils.getTypeface(activity));
        actionButton.setTypeface(FontUtils.getTypeface(activity));

		// Set during view creation, whereas favorites sets its button listener in onViewCreated.
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.showFragment(new GameFragment(activity));
			}
		});
		return rootView;
	}

	public void restoreMatches(){
		String json = Preferences.getString("request_match", activity);
		// Example: a cached "[]" gives an empty array, and the else branch shows gridContainer.
		UserProfile[] data = new Gson().fromJson(json, UserProfile[].class);

		//json a arraylist
		matches = new ArrayList<UserProfile>(Arrays.asList(data));

		if (matches != null && matches.size() > 0) {
			adapter = new ProfileListAdapter(activity, matches, 3);
			activity.gridView.setAdapter(adapter);
			ViewUtils.show(activity.gridView);
			ViewUtils.hide(activity.gridContainer);
		} else {
			ViewUtils.hide(activity.gridView);
			ViewUtils.show(activity.gridContainer);

		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// buscar matches de forma asincrona
		if (Preferences.containsKey("request_match", activity)) {
			// Handler() on the main thread, so restoreMatches runs on the UI thread after the
			// delay.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					restoreMatches();
				}
			}, 260);

		} else {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Type 1 shows loadingIndicator for this first load.
					fetchMatches(1);
				}
			}, 300);
		}
	}

	@Override public void onRefresh() {
		// Unlike favorites, the empty panel is hidden before the test below, so that test reads
		// its visibility after ViewUtils.hide has run.
		ViewUtils.hide(activity.gridContainer);
		// "service_execute" is "Y" while a request is running
		if (Preferences.containsKey("service_execute", activity)) {
			// Example: flag "N" starts fetchMatches(0) when gridContainer reads GONE. Flag "Y"
			// only stops the spinner.
			if (!Preferences.getString("service_execute", activity).equals("Y") && activity.gridContainer.getVisibility() == View.GONE) {
				Preferences.putString("service_execute", "Y", activity);
				fetchMatches(0);
			} else {
				swipeRefresh.setRefreshing(false);
			}
		} else {
			if (activity.gridContainer.getVisibility() == View.GONE) {
				Preferences.putString("service_execute", "Y", activity);
				fetchMatches(0);
			} else {
				swipeRefresh.setRefreshing(false);
			}
		}
	}

	public void fetchMatches(int type) {
		if(type==1)
			ViewUtils.show(loadingIndicator);

		final OkHttpClient client = new OkHttpClient();
		// Same endpoint and token as favorites; serviceId "3" is the only difference in the form.
		FormBody formBody = new FormBody.Builder()
				.add("sessionToken", ""+ Preferences.getString("sessionToken", activity))
				.add("serviceId","3")
				.build();
		Request request = new Request.Builder()
				.url(activity.getString(R.string.url_server) + "/api/getMyUsers")
				.post(formBody)
				.build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Same Looper pattern as favorites: prepare, post the UI work, quit, then loop(),
				// which returns at once because quit() came first.
				Looper.prepare();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppHelper.showModalDialog(activity, "", activity.getResources().getString(R.string.check_internet));
						ViewUtils.hide(loadingIndicator);
						Preferences.putString("service_execute", "N", activity);
						swipeRefresh.setRefreshing(false);
					}
				});
				Looper.myLooper().quit();
				Looper.loop();
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				final String json = response.body().string();
				Log.d("RTE","respuesta match: "+json);
				Looper.prepare();
				if (response.isSuccessful()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// As in favorites, the flag reset and the end of refresh come
								// first. They therefore also happen when success is false or the
								// body doesn't parse.
								Preferences.putString("service_execute", "N", activity);
								swipeRefresh.setRefreshing(false);
								MatchListResponse listResponse = new Gson().fromJson(json, MatchListResponse.class);
								if (listResponse.success) {
									matches = listResponse.results;
									if (matches != null && matches.size() > 0) {
										// Written only once; later loads leave "first_match" as
										// "Y".
										if(!Preferences.containsKey("first_match",activity)){
											Preferences.putString("first_match","Y",activity);
										}
										adapter = new ProfileListAdapter(activity, matches, 3);
										activity.gridView.setAdapter(adapter);
										ViewUtils.show(activity.gridView);
										ViewUtils.hide(activity.gridContainer);
									} else {
										ViewUtils.hide(activity.gridView);
										ViewUtils.show(activity.gridContainer);
										// Removing the cache sends the next view creation to the
										// server.
										Preferences.removeString("request_match", activity);
									}
									ViewUtils.hide(loadingIndicator);
								} else {
									// Here a false success shows the connection toast, where
									// favorites shows the server-error one.
									Toast.makeText(activity, R.string.check_internet, Toast.LENGTH_SHORT).show();
								}
								ViewUtils.hide(loadingIndicator);
							} catch (Exception e) {
								ViewUtils.hide(loadingIndicator);
								e.printStackTrace();
								Toast.makeText(activity,R.string.error_reponse_server,Toast.LENGTH_SHORT).show();
							}finally {
								response.body().close();
							}
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, R.string.check_internet, Toast.LENGTH_SHORT).show();
							ViewUtils.hide(loadingIndicator);
							Preferences.putString("service_execute", "N", activity);
							swipeRefresh.setRefreshing(false);
						}
					});
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MyApplication.getInstance().trackScreen("fragment matches");
		// Sends the analytics screen name and reloads the profile on MainActivity at every resume.
		activity.refreshProfile();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Same caching rule as favorites: an empty list writes nothing (a load that came back
		// empty has removed the stored "request_match").
		if (matches != null && matches.size() > 0) {
			String userListDetails = new Gson().toJson(matches);
			Preferences.putString("request_match", userListDetails, activity);
		}

	}


}
