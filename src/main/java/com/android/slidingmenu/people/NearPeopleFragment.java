/*
 * Shows nearby user profiles in a grid, fetched in pages from the server's findNewPeople endpoint.
 * loadPeople is the one fetch path, reached from onResume for the first load (from 0), from the
 * scroll listener when the grid's end comes into view (from 1) and from pull-to-refresh (from 2).
 * Each reply is merged into persons, and seenIds records the ids already shown so repeats are
 * dropped and so they go back to the server as oldUsers. onPause saves persons as JSON under
 * "listPersons", and onResume restores from that instead of fetching. Network callbacks pass their
 * work to the UI thread before touching views or lists.
 */
package com.android.slidingmenu.people;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.slidingmenu.Analitycs.MyApplication;
import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.adapters.ProfileListAdapter;
import com.android.slidingmenu.activities.SelectCityActivity;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.flamer.model.UserProfile;
import com.talrodor.flamer.model.UsersResponse;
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

import org.json.JSONObject;

/**
 * Registered as the swipe layout's refresh listener in onCreateView, so a pull on the grid calls
 * onRefresh.
 */
public class NearPeopleFragment extends Fragment implements WaveSwipeRefreshLayout.OnRefreshListener {

    public WaveSwipeRefreshLayout refreshLayout;
    /**
     * The last reply parsed by onResponse; each successful reply replaces it.
     */
    public UsersResponse response;
    public MainActivity mainActivity;
    public ProfileListAdapter adapter;
    /**
     * Profiles shown in the grid, in arrival order; created empty with each view, cleared on
     * refresh and replaced wholesale in onResume when a cached list exists.
     */
    public ArrayList<UserProfile> persons;
    /**
     * Ids of the profiles in persons, kept in step with it so a profile is added at most once;
     * also the source of the oldUsers field in every request.
     */
    public ArrayList<String> seenIds = new ArrayList<>();
    public AVLoadingIndicatorView loadingIndicator;

    public NearPeopleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_nearby_person, null);
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        // swipe refresh para recargar u traer mas personas cercanas a la ubicacion del usuario
        refreshLayout = (WaveSwipeRefreshLayout) view.findViewById(R.id.main_swipe);
        refreshLayout.setColorSchemeColors(Color.WHITE, Color.WHITE);
        refreshLayout.setWaveColor(Color.parseColor("#e2156c"));
        refreshLayout.setOnRefreshListener(this);

        // grid de perfiles cerca a ti
        mainActivity.gridView = (GridView) view.findViewById(R.id.gridview);
        // persons starts empty with each new view. The grid assigned just above is a field of the
        // activity that NewPeopleFragment also assigns, so the listener and adapter code here
        // reach whichever grid was set last.
        persons = new ArrayList<>();

        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.progressBarFavoritesWallas);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // cargar mas personas cercanas cada vez que termina este grid
        mainActivity.gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int endlist = mainActivity.gridView.getCount();
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Pages only when scrolling stops with the last cell in view: with 20 profiles
                    // getCount() is 20, and a last visible position of 19 meets 19 >= 19, so
                    // another page is fetched.
                    if (mainActivity.gridView.getLastVisiblePosition() >= endlist - 1) {
                        loadPeople(1);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void onRefresh() {
        // The "service" key marks a request in flight. It is set here and removed in both network
        // callbacks, or at once when no request is sent, so pulling again while waiting does
        // nothing. NewPeopleFragment uses the same key.
        if (!Preferences.containsKey("service", mainActivity)) {
            Preferences.putString("service", "Y", mainActivity);
            // Both lists are emptied before the fetch so oldUsers goes out empty and the reply
            // rebuilds the grid from nothing.
            seenIds.clear();
            persons.clear();
            loadPeople(2);
        }
    }

    /**
     * Posts one findNewPeople request and merges the reply into persons on the UI thread. The from
     * argument only steers the UI: 2 (refresh) skips the loading indicator because the swipe
     * layout shows its own, 0 (first load) makes the reply install a new adapter, and 1 comes from
     * scrolling.
     */
    public void loadPeople(final int from) {
        if (from != 2) {
            ViewUtils.show(loadingIndicator);
        }
        final JSONObject dataObject = new JSONObject();
        // Serializes seenIds as an object keyed by 1-based position, so ids [a, b] become
        // {"1":"a","2":"b"}; a failing put is only logged and that id is left out.
        for (int i = 0, l = seenIds.size(); i < l; i++) {
            try {
                dataObject.put("" + (i + 1), "" + seenIds.get(i));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Localizacion y location
        Log.wtf("RTE", "Latitud y Longitd al hacer Find New People BEGIN::::::::::");
        Log.wtf("RTE", "latitud: " + Preferences.getString("lat_user", mainActivity));
        Log.wtf("RTE", "Longitud: " + Preferences.getString("lng_user", mainActivity));
        Log.wtf("RTE", "Latitud y Longitd al hacer Find New People END::::::::::::");

        // True only when fine location permission is missing and either stored coordinate is empty
        // or null; with the permission granted, or with both coordinates stored, the request goes
        // out.
        boolean permiso = ContextCompat.checkSelfPermission(mainActivity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ("".equals(Preferences.getString("lat_user", mainActivity))
                || Preferences.getString("lat_user", mainActivity) == null
                || "".equals(Preferences.getString("lng_user", mainActivity))
                || Preferences.getString("lng_user", mainActivity) == null);

        if (permiso) {
            // No request is sent on this branch; SelectCityActivity is started instead, after the
            // spinner is stopped.
            Preferences.removeString("service", mainActivity);
            refreshLayout.setRefreshing(false);
            startActivity(new Intent(getContext(), SelectCityActivity.class));
        } else {
            OkHttpClient client = new OkHttpClient();
            // Each value is prefixed with "" so a null preference is sent as the text "null".
            FormBody formBody = new FormBody.Builder()
                    .add("sessionToken", "" + Preferences.getString("sessionToken", mainActivity))
                    .add("latitud", "" + Preferences.getString("lat_user", mainActivity))
                    .add("longitud", "" + Preferences.getString("lng_user", mainActivity))
                    .add("typeId", "2")
                    .add("oldUsers", "" + dataObject.toString())
                    .build();
            Request request = new Request.Builder()
                    .url(mainActivity.getString(R.string.url_server) + "/api/findNewPeople")
                    .post(formBody)
                    .build();
            // enqueue runs the call on OkHttp's own threads, so both callbacks arrive off the UI
            // thread and hand their work to runOnUiThread before touching views or the lists.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Error
                    Looper.prepare();
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Hides the indicator and releases the in-flight key so a later pull
                            // can refresh again, then tells the user to check the connection.
                            ViewUtils.hide(loadingIndicator);
                            Preferences.removeString("service", mainActivity);
                            AppHelper.showModalDialog(mainActivity, "", mainActivity.getResources().getString(R.string.check_internet));
                            refreshLayout.setRefreshing(false);
                        }
                    });
                    Looper.myLooper().quit();
                    Looper.loop();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here on the callback thread, because it can be read only
                    // once and reading it does network I/O; the UI runnable then works from this
                    // string.
                    final String responseStr = response.body().string();
                    Log.d("quimicaT", "respuesta findNewPeople: " + responseStr);
                    // Successful
                    Looper.prepare();
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ViewUtils.hide(loadingIndicator);
                                Preferences.removeString("service", mainActivity);

                                refreshLayout.setRefreshing(false);

                                Gson g = new Gson();
                                // A reply whose success is false changes nothing on screen; JSON
                                // Gson cannot map, a null reply or a null usersProfiles raises
                                // inside the try and ends in the catch below.
                                NearPeopleFragment.this.response = g.fromJson(responseStr, UsersResponse.class);
                                if (NearPeopleFragment.this.response.success) {
                                    for (UserProfile newitem : NearPeopleFragment.this.response.usersProfiles) {
                                        // Skips profiles already shown, so a reply that repeats
                                        // earlier users adds only the new ones: with seenIds [a,
                                        // b] and a reply [b, c], only c is appended to both lists.
                                        if (!seenIds.contains(newitem.userId)) {
                                            seenIds.add(newitem.userId);
                                            persons.add(newitem);
                                        }

                                    }
                                    Log.d("quimicaT", " cantidad personas: " + persons.size() + " from: " + from);
                                    // The first load sets the adapter, even over an empty list, so
                                    // that later loads (pages, refresh) show in it; a later load
                                    // sets it if the first one failed.
                                    if (from == 0 || adapter == null) {
                                        if (persons != null) {
                                            adapter = new ProfileListAdapter(mainActivity, persons, 5);
                                            mainActivity.gridView.setAdapter(adapter);
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Catches any failure in parsing or merging; the indicator, key
                                // and spinner were already reset at the top of the try, so only
                                // the toast remains.
                                Toast.makeText(mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            });
        }
    }

    /**
     * A saved list takes priority over the network: when "listPersons" exists, persons and seenIds
     * are rebuilt from it and no request is sent, so new profiles arrive only by scrolling or
     * refreshing.
     */
    public void onResume() {
        super.onResume();
        if (Preferences.containsKey("listPersons", mainActivity)) {
            String json = Preferences.getString("listPersons", mainActivity);
            Log.d("quimicaT", "maches resume: " + json);
            Gson g = new Gson();
            UserProfile[] cachedPersons = g.fromJson(json, UserProfile[].class);
            // seenIds is rebuilt from the cached profiles so later pages still exclude them; a
            // duplicate id in the cache is recorded once, though persons keeps every entry.
            seenIds.clear();
            for (UserProfile userProfile : cachedPersons) {
                if (!seenIds.contains(userProfile.userId)) {
                    seenIds.add(userProfile.userId);
                }
            }
            persons = new ArrayList<>(Arrays.asList(cachedPersons));
            if (persons != null && persons.size() > 0) {
                adapter = new ProfileListAdapter(mainActivity, persons, 5);
                mainActivity.gridView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        } else {
            // With no cache, the first load goes through loadPeople(0), posted 300 ms later on the
            // main thread's handler, so its reply installs a fresh adapter.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPeople(0);
                }
            }, 300);
        }
        MyApplication.getInstance().trackScreen("fragment near to you");
    }

    /**
     * Saves the current list for the next onResume; an empty list writes nothing, so any earlier
     * saved list stays in place.
     */
    public void onPause() {
        super.onPause();
        if (persons != null && persons.size() > 0) {
            Gson g = new Gson();
            String listPersonStr = g.toJson(persons);
            Preferences.putString("listPersons", listPersonStr, mainActivity);
        }
    }
}
