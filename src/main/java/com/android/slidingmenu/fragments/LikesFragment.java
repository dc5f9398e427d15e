/*
 * A fragment that shows a grid of user profiles fetched by POST from the server's /api/getMyUsers
 * endpoint, with pull-to-refresh and an empty-state panel. onCreateView binds the views, storing
 * the grid and the empty panel on the hosting MainActivity. onViewCreated schedules the first
 * load. loadUsers runs the request on OkHttp's background thread and does every view update in
 * runOnUiThread. The "service_execute" preference is set to "Y" when a pull-to-refresh load starts
 * and back to "N" when a response or failure reaches the UI thread. onPause stores the list as
 * JSON under "request_want_to_me".
 */
package com.android.slidingmenu.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LikesFragment extends Fragment implements WaveSwipeRefreshLayout.OnRefreshListener {
    public LinearLayout explanationSection;
    /**
     * Taken from the constructor, or from getActivity() in onCreateView when the no-argument
     * constructor was used; every preference and view call goes through it.
     */
    public MainActivity activity;
    public WaveSwipeRefreshLayout swipeRefresh;
    /**
     * Holds the latest server result; a response without results can set it to null, which is why
     * onPause checks for null before saving.
     */
    public ArrayList<UserProfile> users;
    public AVLoadingIndicatorView loadingIndicator;
    public ProfileListAdapter adapter;
    public Button playButton;
    public TextView titleView,subtitleView,personCountView, personsView,descriptionView;
    public ImageView genderImage;

    /**
     * The framework needs a no-argument constructor to re-create the fragment; activity is then
     * resolved in onCreateView.
     */
    public LikesFragment() {
        users = new ArrayList<>();
    }

    public LikesFragment(MainActivity activity) {
        users = new ArrayList<>();
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flechazosactivity, null);
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }
        // The title bar belongs to the activity, so this fragment shows it and sets its text on
        // each view creation.
        ViewUtils.show(activity.titleText);
        activity.titleText.setText("" + activity.getResources().getString(R.string.likes));
        swipeRefresh = (WaveSwipeRefreshLayout) view.findViewById(R.id.main_swipe);
        // The grid and the empty-state container are stored on the activity rather than on this
        // fragment, so onRefresh and the load callbacks read their visibility through activity.
        activity.gridView = (GridView) view.findViewById(R.id.search_gridview);
        activity.gridContainer = (RelativeLayout)view.findViewById(R.id.containerMatchEmpty);
        explanationSection = (LinearLayout) view.findViewById(R.id.containerExplanedSection);
        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.progressBarFavoritesWallas);
        playButton = (Button)view.findViewById(R.id.btnPLayWalla);
        genderImage = (ImageView)view.findViewById(R.id.imageView13);
        titleView = (TextView)view.findViewById(R.id.txtTitle);
        subtitleView = (TextView)view.findViewById(R.id.txtSubTitle);
        personCountView = (TextView)view.findViewById(R.id.txtCantPersons);
        personsView = (TextView)view.findViewById(R.id.txtNumberPersons);
        descriptionView = (TextView)view.findViewById(R.id.txtDesc);
        swipeRefresh.setColorSchemeColors(Color.WHITE, Color.WHITE);
        swipeRefresh.setWaveColor(Color.parseColor("#e2156c"));
        swipeRefresh.setOnRefreshListener(LikesFragment.this);
        // Removing the transformation method drops the button's default all-caps styling, so its
        // label shows exactly as written.
        playButton.setTransformationMethod(null);

        titleView.setTypeface(FontUtils.getTypeface(activity));
        subtitleView.setTypeface(FontUtils.getTypeface(activity));
        playButton.setTypeface(FontUtils.getTypeface(activity));
        personsView.setTypeface(FontUtils.getTypeface(activity));
        descriptionView.setTypeface(FontUtils.getTypeface(activity));
        // The count is the only text set in bold, so the number stands out from the sentence
        // around it.
        personCountView.setTypeface(FontUtils.getTypeface(activity), Typeface.BOLD);

        String userGender;
        // A missing "genere" value falls back to "1"; only "2" selects the hombre drawable, so
        // "1", a missing value, or any other value shows mujer.
        if(Preferences.containsKey("genere", activity)) {
            userGender = Preferences.getString("genere", activity);
        }
        else {
            userGender = "1";
        }
        genderImage.setImageResource(userGender.equals("2") ?R.drawable.hombre : R.drawable.mujer);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces this screen with a new GameFragment through the activity's own fragment
                // switching.
                activity.showFragment(new GameFragment(activity));
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With a cached list, refresh silently first; the delayed load shows the indicator
        if (Preferences.containsKey("request_want_to_me", activity)) {
            loadUsers(0);
            // Handler() binds to the main looper here, so the indicator load runs on the UI thread
            // 300 ms later, after the view is laid out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUsers(1);
                }
            }, 1 * 300);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUsers(1);
                }
            }, 1 * 300);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }




    @Override
    public void onRefresh() {
        // A refresh starts a silent load only when no flagged refresh is in progress (flag absent
        // or not "Y") and the empty-state panel is GONE; in every other case the spinner is simply
        // stopped. For example, when the empty panel is visible, a pull only stops the spinner and
        // no request is sent.
        if (Preferences.containsKey("service_execute", activity)) {
            if (!Preferences.getString("service_execute", activity).equals("Y")) {
                if (activity.gridContainer.getVisibility() == View.GONE) {
                    // Setting "Y" before the request blocks further refreshes until one of the
                    // callbacks resets it to "N".
                    Preferences.putString("service_execute", "Y", activity);
                    loadUsers(0);
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            } else {
                swipeRefresh.setRefreshing(false);
            }
        } else {
            if (activity.gridContainer.getVisibility() == View.GONE) {
                Preferences.putString("service_execute", "Y", activity);
                loadUsers(0);
            } else {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * An action of 1 shows the loading indicator first; any other value, 0 as used here, loads
     * without it.
     */
    public void loadUsers(final int action) {
        if (action == 1) {
            ViewUtils.show(loadingIndicator);
        }
        // A new client is built on each call, and the form sends the stored session token with a
        // fixed service id of "1".
        OkHttpClient client = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("sessionToken","" + Preferences.getString("sessionToken",activity))
                .add("serviceId", "1")
                .build();
        Request request = new Request.Builder()
                .url(activity.getString(R.string.url_server) + "/api/getMyUsers")
                .post(formBody)
                .build();
        // enqueue runs the callbacks on an OkHttp worker thread, so every view change below is
        // posted to the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // A Looper is prepared on the worker thread and quit before loop() is called, so
                // loop() returns at once instead of blocking the callback thread.
                Looper.prepare();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a network failure the dialog is shown, the indicator and spinner are
                        // stopped, and the refresh flag is reset so a later pull can run again.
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
            public void onResponse(final Call call, final Response response) throws IOException {
                // The body is read to a string here on the worker thread, so the UI runnable only
                // parses text and does no network I/O.
                final String json = response.body().string();
                Looper.prepare();
                if (response.isSuccessful()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The flag is reset before parsing, so it returns to "N" even when
                                // parsing throws into the catch below.
                                Preferences.putString("service_execute", "N",  activity);
                                swipeRefresh.setRefreshing(false);
                                // Malformed JSON, or an empty body that gives a null result,
                                // throws here and ends in the catch, which shows the server-error
                                // toast.
                                MatchListResponse data = new Gson().fromJson(json, MatchListResponse.class);
                                if (data.success) {
                                    users = data.results;
                                    int usersCount = users != null ? users.size() : 0;
                                    if (users != null && usersCount > 0) {
                                        String userGender;
                                        if(Preferences.containsKey("genere", activity)) {
                                            userGender = Preferences.getString("genere", activity);
                                        }
                                        else {
                                            userGender = "1";
                                        }
                                        String userStatus;
                                        if(Preferences.containsKey("user_status", activity)) {
                                            userStatus = Preferences.getString("user_status", activity);
                                        }
                                        else {
                                            userStatus = "";
                                        }
                                        // The count panel appears only when the gender is not "2"
                                        // and the status is not "4"; the grid is filled either
                                        // way.
                                        if(!userGender.equals("2") && !userStatus.equals("4")) {
                                            // Exactly one user picks the singular wording and any
                                            // other count the plural. For example, 3 results show
                                            // "3" in the count view followed by the plural
                                            // sentence.
                                            if (usersCount == 1) {
                                                personsView.setText(" nueva persona le has gustado.");
                                                descriptionView.setText("Descúbrela jugando a quimica o desbloqueala ahora.");
                                            } else {
                                                personsView.setText(" personas le gustas.");
                                                descriptionView.setText("Descúbrelas jugando a quimica o desbloquealas ahora.");
                                            }
                                            personCountView.setText(usersCount + "");
                                            ViewUtils.show(explanationSection);
                                        }
                                        // A new adapter is built on each successful load, so the
                                        // grid always reflects the latest list and not an appended
                                        // one.
                                        adapter = new ProfileListAdapter(activity, users, 1);
                                        activity.gridView.setAdapter(adapter);
                                        ViewUtils.show(activity.gridView);
                                        ViewUtils.hide(activity.gridContainer);
                                    } else {
                                        ViewUtils.hide(explanationSection);
                                        ViewUtils.hide(activity.gridView);
                                        ViewUtils.show(activity.gridContainer);
                                    }
                                    ViewUtils.hide(loadingIndicator);
                                } else {
                                    // A parsed reply with success false keeps the current grid and
                                    // only shows the connection toast.
                                    Toast.makeText( activity, R.string.check_internet, Toast.LENGTH_SHORT).show();
                                }
                                ViewUtils.hide(loadingIndicator);
                            } catch (Exception e) {
                                ViewUtils.hide(loadingIndicator);
                                e.printStackTrace();
                                Toast.makeText(activity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                            } finally {
                                // The body is closed here whether or not parsing succeeded.
                                response.body().close();
                            }
                        }
                    });
                } else {
                    // A non-2xx status shows the same connection toast as a false success flag,
                    // and it also stops the indicator and spinner and resets the flag.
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
        // Each resume records a screen view and asks the activity to refresh its profile data.
        MyApplication.getInstance().trackScreen("fragment wallas");
        activity.refreshProfile();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Caches the loaded list for the next time the view is created
        if (users != null) {
            // Only a non-empty list is written, so a load that returns no users leaves the
            // previously saved JSON in place.
            if (users.size() > 0) {
                Preferences.putString("request_want_to_me", new Gson().toJson(users), activity);
            }
        }
    }

}
