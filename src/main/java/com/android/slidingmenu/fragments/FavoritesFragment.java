/*
 * Shows the user's favorites in a grid with a pull-to-refresh wave, or an empty-state panel whose
 * button opens GameFragment. When the view is created it either rebuilds the list from JSON cached
 * in Preferences under "request_favorites" or, with no cache, posts to the server's getMyUsers
 * endpoint with serviceId "2". OkHttp answers on a background thread, and each callback hops to
 * the UI thread to fill the adapter, switch between grid and empty panel, and reset the shared
 * "service_execute" flag. onPause writes a non-empty list back to the cache, so later visits read
 * the cache and only a swipe asks the server again.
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
import android.widget.ImageView;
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

/**
 * Keeps its view references in public fields. Both restoreFavorites and a successful load replace
 * favorites with a new list instead of editing the existing one.
 */
public class FavoritesFragment extends Fragment implements WaveSwipeRefreshLayout.OnRefreshListener {
    private GridView gridView;
    public RelativeLayout emptyContainer;
    /**
     * Starts empty, so onPause before any load stores nothing. A successful load can set it to
     * null when the response has no results, which is why every size check also tests for null.
     */
    public ArrayList<UserProfile> favorites = new ArrayList<>();
    public ProfileListAdapter adapter;
    public WaveSwipeRefreshLayout swipeRefresh;
    /**
     * Set either by the one-argument constructor or from getActivity() in onCreateView. Every
     * later callback reads it without a null check, so all of them rely on the view having been
     * built first.
     */
    public MainActivity activity;
    public Button playButton;
    public ImageView heartImage, genderImage;
    public AVLoadingIndicatorView loadingIndicator;
    public TextView title, subTitle;

    /**
     * Leaves activity null; the view builder below then takes it from getActivity().
     */
    public FavoritesFragment() {
    }

    /**
     * Passing the activity here skips the getActivity() lookup in the view builder.
     */
    public FavoritesFragment(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so any layout params on the layout's root that depend on a
        // container are not applied.
        View rootView = inflater.inflate(R.layout.flechazosactivity, null);
        if (activity == null)
            activity = (MainActivity) getActivity();
        // The title bar belongs to MainActivity. This fragment makes it visible and sets its text
        // to R.string.favorites.
        ViewUtils.show(activity.titleText);
        activity.titleText.setText(activity.getString(R.string.favorites));

        swipeRefresh = (WaveSwipeRefreshLayout) rootView.findViewById(R.id.main_swipe);
        swipeRefresh.setColorSchemeColors(Color.WHITE, Color.WHITE);
        swipeRefresh.setWaveColor(Color.parseColor("#e2156c"));
        // This fragment is registered as the swipe listener, so it must implement
        // WaveSwipeRefreshLayout.OnRefreshListener.
        swipeRefresh.setOnRefreshListener(this);
        gridView = (GridView)rootView.findViewById(R.id.search_gridview);
        emptyContainer = (RelativeLayout)rootView.findViewById(R.id.containerMatchEmpty);
        playButton = (Button)rootView.findViewById(R.id.btnPLayWalla);
        // A null transformation method stops the theme from changing the case of the button label,
        // so the text shows as written.
        playButton.setTransformationMethod(null);
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.progressBarFavoritesWallas);
        title = (TextView)rootView.findViewById(R.id.txtTitle);
        subTitle = (TextView)rootView.findViewById(R.id.txtSubTitle);
        genderImage = (ImageView)rootView.findViewById(R.id.imageView13);
        heartImage = (ImageView) rootView.findViewById(R.id.imageView17);
        heartImage.setImageResource(R.drawable.corazon_favorite);
        // The "" + concatenation only turns the resource text into a String. These texts are set
        // once and don't change with the load result.
        title.setText("" + activity.getResources().getString(R.string.title_favorites_empty));
        subTitle.setText("" + activity.getResources().getString(R.string.message_favorites_empty));
        title.setTypeface(FontUtils.getTypeface(activity));
        subTitle.setTypeface(FontUtils.getTypeface(activity));
        playButton.setTypeface(FontUtils.getTypeface(activity));

        //GENERO
        String myGender = "1";
        // A missing key keeps the default "1". Only the value "2" selects R.drawable.hombre; for
        // example, a stored "3" or the default "1" both give R.drawable.mujer.
        if (Preferences.containsKey("genere", activity)) {
            myGender = Preferences.getString("genere", activity);
        }
        if (myGender.equals("2"))
            genderImage.setImageResource(R.drawable.hombre);
        else
            genderImage.setImageResource(R.drawable.mujer);
        return rootView;

    }

    /**
     * Rebuilds the list from the JSON that onPause() stores. A non-empty list gets a new adapter in mode
     * 2 (matches use 3). An empty one gives gridView and emptyContainer the opposite ViewUtils
     * calls.
     */
    public void restoreFavorites(){
        // Example: a stored "[]" parses to an empty array, so the else branch shows the empty
        // panel. onPause itself never writes an empty list.
        String json = Preferences.getString("request_favorites", activity);
        UserProfile[] data = new Gson().fromJson(json, UserProfile[].class);

        //json a arraylist
        favorites = new ArrayList<UserProfile>(Arrays.asList(data));

        if (favorites != null && favorites.size() > 0) {
            adapter = new ProfileListAdapter(activity, favorites, 2);
            gridView.setAdapter(adapter);
            ViewUtils.show(gridView);
            ViewUtils.hide(emptyContainer);
        } else {
            ViewUtils.hide(gridView);
            ViewUtils.show(emptyContainer);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // buscar favoritos de forma asincrona
        if (Preferences.containsKey("request_favorites", activity)) {
            // Handler() created here binds to the main thread's Looper, so restoreFavorites runs
            // on the UI thread after the delay, once view setup has returned.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    restoreFavorites();
                }
            }, 260);

        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // With no cache this is the only automatic server load. After that the cache
                    // path is taken until a load returns an empty list and removes the cache.
                    fetchFavorites(1);
                }
            }, 300);
        }

        // Same target as the matches screen's button: a new GameFragment bound to the current
        // activity.
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.showFragment(new GameFragment(activity));
            }
        });

    }

    @Override
    public void onRefresh() {
        // "service_execute" is "Y" while a request is running
        if (Preferences.containsKey("service_execute", activity)) {
            // Example: with flag "N" and the empty panel gone, a silent reload starts. With flag
            // "Y", or with the empty panel visible, the spinner just stops, so a swipe on an empty
            // list never reaches the server.
            if (!Preferences.getString("service_execute", activity).equals("Y") && emptyContainer.getVisibility() == View.GONE) {
                // Set before the call so a second swipe arriving before the response finds "Y".
                // Every answer and failure sets it back to "N".
                Preferences.putString("service_execute", "Y", activity);
                fetchFavorites(0);
            } else {
                swipeRefresh.setRefreshing(false);
            }
        } else {
            // First swipe with no flag stored yet: only the empty-panel test applies.
            if (emptyContainer.getVisibility() == View.GONE) {
                Preferences.putString("service_execute", "Y", activity);
                fetchFavorites(0);
            } else {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * type 1 also applies ViewUtils.show to loadingIndicator. type 0 comes from the swipe path, which
     * has its own refresh animation.
     */
    public void fetchFavorites(int type) {
        if(type==1)
            ViewUtils.show(loadingIndicator);
        OkHttpClient client = new OkHttpClient();
        // The form carries the stored sessionToken and serviceId "2". Through string
        // concatenation, a null token is sent as the text "null".
        FormBody formBody = new FormBody.Builder()
                .add("sessionToken", ""+ Preferences.getString("sessionToken", activity))
                .add("serviceId","2")
                .build();
        Request request = new Request.Builder()
                .url(activity.getString(R.string.url_server) + "/api/getMyUsers")
                .post(formBody)
                .build();

        // enqueue returns at once, and both callbacks run on an OkHttp background thread. That is
        // why every view change below is posted through activity.runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Gives this background thread a Looper while the callback runs, as onResponse does.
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
                // quit() is queued before loop(), so loop() returns right away instead of blocking
                // the thread.
                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read fully here, off the UI thread, and only the resulting string is
                // handed to the runnable.
                final String json = response.body().string();
                Log.d("quimicaT","respuesta favorite: "+json);
                Looper.prepare();
                // isSuccessful covers HTTP 2xx. Any other status takes the else branch with the
                // connection toast.
                if (response.isSuccessful()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The flag reset and the end of refresh come first, so they also
                                // happen when success is false or the body doesn't parse.
                                Preferences.putString("service_execute", "N", activity);
                                swipeRefresh.setRefreshing(false);
                                // Gson throws on a body it can't read and returns null for empty
                                // input. In both cases the catch below hides the indicator and
                                // shows the server-error toast.
                                MatchListResponse listResponse = new Gson().fromJson(json, MatchListResponse.class);
                                if (listResponse.success) {
                                    // Replaces the list wholesale. onPause() later caches this instance.
                                    favorites = listResponse.results;
                                    if (favorites != null && favorites.size() > 0) {
                                        adapter = new ProfileListAdapter(activity, favorites, 2);
                                        gridView.setAdapter(adapter);
                                        ViewUtils.show(gridView);
                                        ViewUtils.hide(emptyContainer);
                                    } else {
                                        ViewUtils.hide(gridView);
                                        ViewUtils.show(emptyContainer);
                                        // Dropping the cache makes the next view creation fetch
                                        // from the server instead of restoring an old list.
                                        Preferences.removeString("request_favorites", activity);
                                    }
                                    ViewUtils.hide(loadingIndicator);
                                } else {
                                    // When success is false, the old list and adapter stay on
                                    // screen.
                                    Toast.makeText(activity,R.string.error_reponse_server,Toast.LENGTH_SHORT).show();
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
        // Reports the screen name to analytics and asks MainActivity to reload the profile on
        // every resume, whichever path filled the list.
        MyApplication.getInstance().trackScreen("fragment favorites");
        activity.refreshProfile();
    }

    @Override
    public void onPause() {
        super.onPause();
        // An empty or null list writes nothing (a load that came back empty has removed the
        // cache). Once any list is stored, the view setup restores from the cache instead of
        // fetching.
        if (favorites != null && favorites.size() > 0) {
            String userListDetails = new Gson().toJson(favorites);
            Preferences.putString("request_favorites", userListDetails, activity);
        }

    }
}
