/*
 * Shows a grid of profiles from the same findNewPeople endpoint as NearPeopleFragment, but
 * requests them with typeId 4 and without checking location permission or stored coordinates.
 * loadNewPeople is the one fetch path: onResume triggers the first load when nothing is cached,
 * scrolling to the grid's end loads more while the list holds at most 100 profiles, and
 * pull-to-refresh clears the lists and reloads. Replies are merged on the UI thread into persons,
 * with repeats dropped through seenIds. The list is saved as JSON under "listnewpersons" on pause
 * and restored from it on resume, and the "service" key is shared with NearPeopleFragment.
 */
package com.android.slidingmenu.people;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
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

public class NewPeopleFragment extends Fragment implements WaveSwipeRefreshLayout.OnRefreshListener {

    public WaveSwipeRefreshLayout refreshLayout;
    public UsersResponse response;
    public MainActivity mainActivity;
    public ProfileListAdapter adapter;
    /**
     * Profiles shown in the grid; new with each view, emptied by a refresh and replaced from the
     * cache in onResume.
     */
    public ArrayList<UserProfile> persons;
    /**
     * Ids of the profiles in persons, used to drop repeats and sent to the server as oldUsers.
     */
    public ArrayList<String> seenIds = new ArrayList<>();
    public AVLoadingIndicatorView loadingIndicator;

    public NewPeopleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_nearby_person, null);
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        refreshLayout = (WaveSwipeRefreshLayout) view.findViewById(R.id.main_swipe);
        refreshLayout.setColorSchemeColors(Color.WHITE, Color.WHITE);
        refreshLayout.setWaveColor(Color.parseColor("#e2156c"));
        refreshLayout.setOnRefreshListener(this);
        // Assigns the activity-wide grid field that NearPeopleFragment also writes; the scroll
        // listener and adapter code below read that field, not a local.
        mainActivity.gridView = (GridView) view.findViewById(R.id.gridview);
        persons = new ArrayList<>();
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.progressBarFavoritesWallas);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int endlist = mainActivity.gridView.getCount();
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (mainActivity.gridView.getLastVisiblePosition() >= endlist - 1) {
                        Log.d("quimicaT", "loading more data");
                        // Paging stops once the list passes 100: at 100 profiles another page is
                        // fetched, at 101 or more scrolling to the end does nothing.
                        if (persons != null && persons.size() <= 100)
                            loadNewPeople(1);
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
        // The "service" key is set only by a refresh here or in NearPeopleFragment, so a pull
        // waits while a refresh request from either tab is still pending.
        if (!Preferences.containsKey("service", mainActivity)) {
            Preferences.putString("service", "Y", mainActivity);
            // Both lists are emptied first so oldUsers goes out empty and the reply rebuilds the
            // grid from nothing.
            seenIds.clear();
            persons.clear();
            loadNewPeople(2);
        }
    }

    /**
     * Posts a findNewPeople request with the stored session token, coordinates and ids already
     * shown, then merges the reply on the UI thread. from is 0 for the first load, which installs
     * a new adapter, 1 for scroll paging, and 2 for refresh, which leaves the loading indicator
     * hidden because the swipe layout shows its own.
     */
    public void loadNewPeople(final int from) {
        if (from != 2) {
            ViewUtils.show(loadingIndicator);
        }

        JSONObject dataObject = new JSONObject();
        // oldUsers is a JSON object keyed by 1-based position: seenIds [x, y] become
        // {"1":"x","2":"y"}; an id whose put fails is only logged and left out.
        for (int i = 0, l = seenIds.size(); i < l; i++) {
            try {
                dataObject.put("" + (i + 1), "" + seenIds.get(i));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Coordinates are sent as stored; through the "" prefix a null preference becomes the text
        // "null".
        OkHttpClient client = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("sessionToken", "" + Preferences.getString("sessionToken", mainActivity))
                .add("latitud", "" + Preferences.getString("lat_user", mainActivity))
                .add("longitud", "" + Preferences.getString("lng_user", mainActivity))
                .add("typeId", "4")
                .add("oldUsers", "" + dataObject.toString())
                .build();
        Request request = new Request.Builder()
                .url(mainActivity.getString(R.string.url_server) + "/api/findNewPeople")
                .post(formBody)
                .build();
        // Both callbacks run off the UI thread and move their work into runOnUiThread; each clears
        // the "service" key so a later pull can refresh again.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Error
                Looper.prepare();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
                // The body is read once, here, before switching threads; the UI runnable parses
                // this string.
                final String responseStr = response.body().string();
                Log.d("quimicaT", "respuesta findNewPeople news persons: " + responseStr);
                // Successful
                Looper.prepare();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ViewUtils.hide(loadingIndicator);
                            Preferences.removeString("service", mainActivity);

                            refreshLayout.setRefreshing(false);

                            // Unparseable JSON, a null reply or a null usersProfiles raises inside
                            // the try and ends in the toast; the indicator, key and spinner were
                            // reset before that point.
                            Gson g = new Gson();
                            NewPeopleFragment.this.response = g.fromJson(responseStr, UsersResponse.class);
                            if (NewPeopleFragment.this.response.success) {
                                for (UserProfile newitem : NewPeopleFragment.this.response.usersProfiles) {
                                    // A reply that repeats earlier ids adds only the new ones:
                                    // with seenIds [a, b] and a reply [b, c], only c is appended
                                    // to both lists.
                                    if (!seenIds.contains(newitem.userId)) {
                                        seenIds.add(newitem.userId);
                                        persons.add(newitem);
                                    }
                                }
                                Log.d("quimicaT", " cantidad personas nuevas: " + persons.size() + " from: " + from);
                                // The first load sets the adapter, even over an empty list; other
                                // loads notify it, or set it if the first load failed.
                                if (from == 0 || adapter == null) {
                                    if (persons != null) {
                                        adapter = new ProfileListAdapter(mainActivity, persons, 5);
                                        mainActivity.gridView.setAdapter(adapter);
                                    }
                                } else {
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mainActivity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    public void onResume() {
        super.onResume();
        // A saved list replaces the network load: persons and seenIds come from the cache and no
        // request is sent; without one, loadNewPeople(0) runs 300 ms later on the main thread.
        if (Preferences.containsKey("listnewpersons", mainActivity)) {
            String json = Preferences.getString("listnewpersons", mainActivity);
            Log.d("quimicaT", "maches resume: " + json);
            Gson g = new Gson();
            UserProfile[] cachedPersons = g.fromJson(json, UserProfile[].class);
            seenIds.clear();
            for (UserProfile userProfile : cachedPersons) {
                if (!seenIds.contains(userProfile.userId)) {
                    seenIds.add(userProfile.userId);
                }
            }
            persons = new ArrayList<>(Arrays.asList(cachedPersons));
            // An empty cached array leaves the current adapter in place.
            if (persons != null && persons.size() > 0) {
                adapter = new ProfileListAdapter(mainActivity, persons, 5);
                mainActivity.gridView.setAdapter(adapter);
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNewPeople(0);
                }
            }, 300);
        }
        MyApplication.getInstance().trackScreen("fragment new persons");
    }

    /**
     * Saves a non-empty list for the next onResume; an empty one leaves any earlier save
     * untouched.
     */
    public void onPause() {
        super.onPause();
        if (persons != null && persons.size() > 0) {
            Gson g = new Gson();
            String listPersonStr = g.toJson(persons);
            Preferences.putString("listnewpersons", listPersonStr, mainActivity);
        }
    }
}
