/*
 * Runs the card-swiping screen: it locates the device, resolves a city, country and province, asks
 * the server for profiles and shows them as a swipeable stack whose swipes send likes. The
 * location path starts in onViewCreated and runs through scheduleLocationRequest,
 * connectLocationClient, onConnected, loadLocation, updatePosition and GeocodeTask, and it reaches
 * refreshCards, which calls fetchCurrentLikes or loadCards. Swipes reach sendLike through the
 * fling listener set in showCards, and at zero likes the refill countdown from checkWaitTime takes
 * over. The field data, the adapter over that same list and Preferences keys such as currentLikes,
 * cards and tutorial_game carry state between methods; onPause saves the stack and onResume
 * restores it.
 */
package com.android.slidingmenu.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.Analitycs.MyApplication;
import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.activities.SelectCityActivity;
import com.android.slidingmenu.store.StoreFragment;
import com.android.slidingmenu.swype.SwipeFlingAdapterView;
import com.android.slidingmenu.util.AnimationHelper;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.GPSTracker;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.MatchFoundFragment;
import com.talrodor.flamer.model.MatchResponse;
import com.talrodor.flamer.model.UserProfile;
import com.talrodor.flamer.model.UsersResponse;
import com.talrodor.flamer.utility.NetworkUtils;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.quimica.android.R;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click handler for the like, dislike and tutorial buttons, and its own
 * Play services connection and location listener. Once connectLocationClient builds a client with
 * this object registered, the connection callbacks further down are invoked on this same instance.
 */
public class GameFragment extends Fragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {

    /**
     * Provides the entry point to Google Play services.
     */
    private GoogleApiClient apiClient;
	/**
	 * Host activity. Several methods read and write its views (titleText, creditsText, heartIcon,
	 * sideIcon and the overlay containers). The no-argument constructor leaves it null, and
	 * onCreateView fills it from getActivity before any other method uses it.
	 */
	public MainActivity activity;
	private SwipeFlingAdapterView swipeView;
	/**
	 * When this is 1, onResume keeps the game container hidden, in addition to the activity's
	 * overlay containers that are tested there.
	 */
	public int gameState = 0;
	/**
	 * Profiles still to be swiped. The adapter built in showCards wraps this same list, so
	 * removing index 0 drops the top card and also changes what onPause saves under the cards key.
	 */
	private ArrayList<UserProfile> data;
	public CardAdapter cardAdapter;
	public FrameLayout containerFrame;
	private View rootView;
	public RelativeLayout noMatchesContainer;
	public RelativeLayout tutorialContainer,tutorialImageContainer;
	public Button nextPageButton;
	public ImageView tutorialImage;
	/**
	 * Page of the first-run tutorial, from 0 to 3. onClick advances it from btnNextPage, and it is
	 * reset to 0 when the tutorial finishes or when a card load shows the tutorial again.
	 */
	public int tutorialStep = 0;
    public GPSTracker gpsTracker;
	public RelativeLayout gameContainer;
	private FragmentManager fragmentManager;
	public ImageView imageView, radarImage;
	/**
	 * String copies of the stored coordinates, taken in onCreateView; concatenating with "" turns
	 * a null value into the text "null".
	 */
	public String latitude, longitude;
	public ProgressBar progressBar;
	public int initialPage = 0;
    private RelativeLayout swipeViewLayout;
    /**
     * When true, the next counted left swipe removes the card without sending a dislike;
     * onLeftCardExit resets it to false after each card it removes.
     */
    public boolean likeSent = false;
    public TextView searchText;
    /**
     * Countdown dialog from showReloadLikesDialog. The swipe handlers call checkWaitTime only when
     * this is null or not showing, so repeated swipes at zero likes do not stack several dialogs.
     */
    public Dialog timerDialog;
    /**
     * GPS prompt from showGpsDialog, kept so that onPause can dismiss it when the screen goes
     * away.
     */
    public AlertDialog alertDialog;
    public AVLoadingIndicatorView loadingIndicator;

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    private LocationRequest locationRequest;

	/**
	 * Empty constructor for when the system re-creates the fragment; activity then stays null
	 * until onCreateView assigns it.
	 */
	public GameFragment() {
		
	}
	
	public GameFragment(MainActivity activity) {
		this.activity = activity;
	}
	
	public GameFragment(MainActivity activity, int page) {
		this.activity = activity;
		this.initialPage = page;
	}
	
	/**
	 * Inflates the layout, binds the views and hands the like and dislike buttons to the
	 * activity's heartIcon and sideIcon fields, so that code elsewhere reaches them through the
	 * activity. It also wires the clicks. No network or location work starts here; that begins in
	 * onViewCreated and onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_layout1, null);

        // Needed after re-creation through the empty constructor, where no activity was passed in;
        // every later step dereferences activity.
        if(activity == null)
            activity = (MainActivity)getActivity();

		activity.titleText.setText(activity.getResources().getString(R.string.app_name));
		ViewUtils.show(activity.titleText);
        
        loadingIndicator = (AVLoadingIndicatorView) rootView.findViewById(R.id.avloadingIndicatorView);
        containerFrame = (FrameLayout) rootView.findViewById(R.id.containerFrame);

		swipeView = (SwipeFlingAdapterView) rootView.findViewById(R.id.frame);
        
        tutorialContainer = (RelativeLayout) rootView.findViewById(R.id.containerTutorial);
        tutorialImageContainer = (RelativeLayout) rootView.findViewById(R.id.containerImageTutorial);
		
		noMatchesContainer = (RelativeLayout) rootView.findViewById(R.id.containerNoFoundMatches);
		tutorialImage = (ImageView) rootView.findViewById(R.id.imgTutorial);
		nextPageButton = (Button) rootView.findViewById(R.id.btnNextPage);
		// Clearing the transformation method shows the button text as written instead of in the
		// theme's all-caps form.
		nextPageButton.setTransformationMethod(null);

		latitude = "" + Preferences.getString("lat_user",activity);
		longitude = "" + Preferences.getString("lng_user",activity);

        gameContainer = (RelativeLayout) rootView.findViewById(R.id.containerGame);
		// The inflater's context is the host activity, so this cast yields the support fragment
		// manager used for the profile and match dialogs.
		fragmentManager = ((FragmentActivity) inflater.getContext()).getSupportFragmentManager();
		imageView = (ImageView) rootView.findViewById(R.id.image);
        radarImage = (ImageView) rootView.findViewById(R.id.imgRadarQuimica);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        swipeViewLayout = (RelativeLayout) rootView.findViewById(R.id.swipeviewlayout);
        swipeViewLayout.setVisibility(View.VISIBLE);
		// From here on the activity holds these two buttons; setLikeButtonsEnabled, sendLike and
		// the swipe handlers toggle them through it.
		activity.heartIcon = (ImageView) rootView.findViewById(R.id.likeButton);
        activity.sideIcon = (ImageView) rootView.findViewById(R.id.dislikeButton);
        searchText = (TextView) rootView.findViewById(R.id.txtSearchPeople);
		
		// Colours the credits display from the last stored like count, before the server has
		// answered anything on this screen.
		String credits = Preferences.getString("currentLikes",activity);
        activity.updateCreditsColor(credits);

        activity.heartIcon.setOnClickListener(this);
        activity.sideIcon.setOnClickListener(this);
        nextPageButton.setOnClickListener(this);

        // The radar image doubles as a retry button. After a failed search or a refused GPS prompt
        // it is shown again, and tapping it reruns refreshCards.
        radarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCards();
            }
        });
		
		return rootView;
	}

    /**
     * Modal shown when a user with status "1" taps a card. Outside taps do not close it; exit only
     * dismisses it, and accept dismisses it and replaces the screen with ProfileFragment2.
     */
    public void showProfileRequiredDialog(){
		final NiftyDialogBuilder modal = NiftyDialogBuilder.getInstance(activity);
		modal.withTitle(null);
		modal.withMessage(null);
		modal.isCancelableOnTouchOutside(false);
		modal.withDialogColor(Color.TRANSPARENT);
		modal.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		modal.withDuration(400);
		modal.withEffect(Effectstype.Shake);
		modal.setCustomView(R.layout.modal_general, activity);

        TextView tittleDialog = (TextView) modal.findViewById(R.id.title);
        TextView textDialog = (TextView) modal.findViewById(R.id.text);

        tittleDialog.setText("" + AppHelper.getCapitalizedNickname(activity));
        textDialog.setText("" + activity.getResources().getString(R.string.can_not_profile));

		Button exitButton = (Button) modal.findViewById(R.id.exit);
        exitButton.setText(activity.getResources().getString(R.string.exit));
		Button acceptButton = (Button) modal.findViewById(R.id.accept);
        acceptButton.setText(activity.getResources().getString(R.string.update_photo));
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modal.dismiss();
			}
		});

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modal.dismiss();
                activity.showFragment(new ProfileFragment2(activity));
            }
        });

		modal.show();
	}

    /**
     * Asks the server how long remains until likes are refilled and, on success, opens the
     * countdown dialog with that time. Both like buttons are disabled while the request is in
     * flight. They are enabled again on a transport failure, on an error status and when a reply
     * is processed, so a lost reply does not leave them locked.
     */
    public void checkWaitTime()
    {
        setLikeButtonsEnabled(false);
            OkHttpClient client = new okhttp3.OkHttpClient();
            FormBody formBody = new okhttp3.FormBody.Builder()
                    .add("sessionToken", "" + Preferences.getString("sessionToken", activity))
                    .add("serviceId", "1")
                    .build();

            Request request = new Request.Builder()
                    .url(activity.getString(R.string.url_server) + "/api/getWaitTime")
                    .post(formBody)
                    .build();

            // OkHttp calls back on one of its worker threads, so each view change below is posted
            // with runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    // prepare gives the worker thread a looper; quitting it before loop() makes
                    // loop() return at once, so the callback does not block its thread. The other
                    // requests in this class repeat this sequence.
                    Looper.prepare();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLikeButtonsEnabled(true);
                            AppHelper.showModalDialog(activity,"",activity.getResources().getString(R.string.check_internet));
                        }
                    });
                    Looper.myLooper().quit();
                    Looper.loop();
                }
                @Override public void onResponse(Call call, final Response response) throws IOException {
                    // The body is read in full here, on the worker thread, because the resulting
                    // string is handed to a UI-thread runnable that runs later.
                    final String responseStr = response.body().string();

                    Looper.prepare();

                    if(response.isSuccessful())
                    {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    setLikeButtonsEnabled(true);

                                    JSONObject myJson = new JSONObject(responseStr);

                                    // getString turns a JSON boolean into its text, so a success
                                    // value sent as a boolean true or as the string "true" both
                                    // match.
                                    if(myJson.getString("success").equals("true"))
                                    {
                                        // The value is handed to showReloadLikesDialog, which
                                        // treats it as milliseconds.
                                        int timeLeft =  myJson.getInt("time");

                                        // showTimer defaults to true. A stored false suppresses
                                        // exactly one dialog and is switched back to true in the
                                        // else branch, so the next zero-likes swipe shows the
                                        // countdown again.
                                        boolean showTimer = getContext().getSharedPreferences("PrefTimer", Context.MODE_PRIVATE).getBoolean("showTimer",true);
                                        Log.wtf("RTE","validando el pop-up timerrrrrrrrr");
                                        Log.wtf("RTE",""+showTimer);

                                        if(showTimer)
                                            showReloadLikesDialog(timeLeft);
                                        else{
                                            SharedPreferences.Editor editor = getContext().getSharedPreferences("PrefTimer", Context.MODE_PRIVATE).edit();
                                            editor.putBoolean("showTimer", true);
                                            editor.commit();
                                        }
                                    }
                                    else{
                                        // A reply without a true success flag is reported to the
                                        // user as a connection problem.
                                        AppHelper.showModalDialog(activity,"",activity.getResources().getString(R.string.check_internet));
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(activity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();

                                }

                                finally{
                                    // The body is closed in finally, so it is released after a
                                    // parse error as well as after success.
                                    response.body().close();
                                }
                            }
                        });
                    }
                    else{
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setLikeButtonsEnabled(true);
                                Toast.makeText(activity, R.string.check_internet, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            });
    }

	/**
	 * Builds a Play services client with the location API and starts connecting. From Android M on
	 * it needs fine or coarse location granted; if both are missing it asks for them under
	 * query_permission_location and returns, and onRequestPermissionsResult calls back here after
	 * a grant. connect() returns before the connection exists, so the real work follows in
	 * onConnected, which calls loadLocation.
	 */
	public void connectLocationClient()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission request is made only when both permissions are missing; either one
            // granted is enough to build the client.
            if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},query_permission_location);
            }
            else
            {
                apiClient = new GoogleApiClient.Builder(activity)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();

                apiClient.connect();

                if(apiClient != null && apiClient.isConnected())
                {
                    LocationServices.FusedLocationApi.getLastLocation(apiClient);
                }

            }

        } else {
            // Before Android M location permissions are granted at install time, so the client is
            // built without a runtime check.
            apiClient = new GoogleApiClient.Builder(activity)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            apiClient.connect();

            if(apiClient != null && apiClient.isConnected())
            {
                LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }

        }
	}

	/**
	 * Reads the last fused location. When there is one it goes to updatePosition and is stored as
	 * lat_user and lng_user. Without one, GPSTracker is asked whether a provider can deliver a
	 * location, showGpsDialog appears if not, and updates are requested when the client is
	 * connected. On Android M and later a missing permission instead triggers a request under
	 * location_permission, which onRequestPermissionsResult answers by calling this method again.
	 */
	public void loadLocation()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},location_permission);
            }
            else
            {
                Location location = null;

                // Last known location from the fused location provider
                if (apiClient != null) {
                    // On M and later the last location is read whenever a client exists; the pre-M
                    // branch further down also requires the client to be connected.
                    location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                }

                if(location == null)
                {
                    gpsTracker = new GPSTracker(activity);

                    // On M and later the GPS dialog is the only follow-up in this branch; no
                    // further attempt is scheduled.
                    if(!gpsTracker.canGetLocation())
                    {
                        showGpsDialog();
                    }

                    // Updates are requested only from a connected client; a client that is still
                    // connecting is skipped.
                    if (apiClient != null && apiClient.isConnected()) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                    }

                }
                else
                {
                    // updatePosition compares the fix with the stored position, so it has to run
                    // before the two writes below; with the order swapped the distance would
                    // always be zero and a move of 5 km or more would never be detected.
                    updatePosition(location.getLatitude(), location.getLongitude());

                    Log.wtf("RTE","LATITUD FragmentGame: "+location.getLatitude());
                    Log.wtf("RTE", "LONGITUD FragmentGame: " + location.getLongitude());

                    Preferences.putString("lat_user", "" + location.getLatitude(), activity);
                    Preferences.putString("lng_user", "" +location.getLongitude(), activity);
                }
            }
        } else {
            // Before Android M this branch reads the last location only from a connected client
            // and, unlike the M branch, schedules another attempt when GPS is available.
            Location location = null;

            // Last known location from the fused location provider
            if (apiClient != null && apiClient.isConnected()) {
                location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }

            if(location == null)
            {

                Log.d("RTE", "location null");

                gpsTracker = new GPSTracker(activity);

                if(!gpsTracker.canGetLocation())
                {
                    showGpsDialog();
                }
                else
                {
                    // scheduleLocationRequest builds a new client a second later, and its
                    // onConnected calls this method again, so pre-M devices repeat the cycle until
                    // a last location exists or GPS becomes unavailable.
                    scheduleLocationRequest();
                }

                if (apiClient != null && apiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                }

            }
            else
            {
                // As in the M branch, the comparison in updatePosition must happen before lat_user
                // and lng_user are overwritten below.
                updatePosition(location.getLatitude(), location.getLongitude());

                Log.wtf("RTE","LATITUD FragmentGame333: "+location.getLatitude());
                Log.wtf("RTE", "LONGITUD FragmentGame333: " + location.getLongitude());

                Preferences.putString("lat_user", "" + location.getLatitude(), activity);
                Preferences.putString("lng_user", "" +location.getLongitude(), activity);
            }
        }
	}

    /**
     * Offers to open the system location settings. Cancelling leaves the no-matches panel up. With
     * no stored latitude, the spinner gives way to the radar and a hard-coded prompt, so a tap on
     * the radar can retry; with a stored latitude, cards are loaded for that saved position.
     */
    public void showGpsDialog()
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(""+activity.getResources().getString(R.string.title_gps));
        alertDialogBuilder.setMessage(""+activity.getResources().getString(R.string.gps_no_found));

        alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.go_configuration_gps),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
                Intent callGPSSettingIntent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(callGPSSettingIntent);
            }});

        alertDialogBuilder.setNegativeButton(activity.getResources().getString(R.string.cancel_normal),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();

                ViewUtils.show(noMatchesContainer);

                if(!Preferences.containsKey("lat_user",activity))
                {
                    AnimationHelper.fadeOut(loadingIndicator, 300);

                    ViewUtils.show(radarImage);

                    AnimationHelper.fadeIn(radarImage, 300);

                    searchText.setText("Debes encender el GPS para poder encontrar perfiles, cuando lo enciendas toca sobre el pin.");
                    searchText.setTextColor(Color.parseColor("#e2156c"));
                    AnimationHelper.fadeIn(searchText, 400);
                }
                else
                {
                    refreshCards();
                }
            }
        });

        // Kept in alertDialog so that onPause can dismiss it if the fragment leaves the screen
        // while the dialog shows.
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

	/**
	 * Shows the searching text, then one second later builds a high-accuracy request with a 5000
	 * ms interval and a 1000 ms fastest interval, and calls connectLocationClient. The delay runs
	 * on the looper of the calling thread, which is the UI thread for onViewCreated and for
	 * loadLocation called from onConnected.
	 */
	public void scheduleLocationRequest()
	{
        searchText.setText(activity.getResources().getString(R.string.find_new_people));
        searchText.setTextColor(Color.parseColor("#c3c3c3"));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Only fine location is checked at this point; without it only a log line is
                // written and no client is built.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    Log.d("quimicaT", "No tengoooooooooooooooo permisooooooooooooo111111");

                } else {
                    Log.d("quimicaT", "Siiiiiiiiiiiiiiiiiiii tengoooooooooooooooo permisooooooooooooo11111111");

                    locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setInterval(5000L);
                    locationRequest.setFastestInterval(1000L);
                    connectLocationClient();
                }

            }
        },1000);
	}
	
	/**
	 * Starts the location flow once the view exists, because scheduleLocationRequest writes to
	 * searchText straight away.
	 */
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		scheduleLocationRequest();
    }

    /**
     * Posts the stored position and place names to findNewPeople and turns the answer into the
     * card stack. It saves the account type and like count in Preferences, keeps the whole answer
     * as cards_game when likes are zero so that fetchCurrentLikes can replay it, and shows the
     * tutorial on first use. Each failure path ends with the no-matches panel visible.
     */
    public void loadCards(){
        Log.wtf("RTE","getProfileGame, cargando cartas con esta latitud: "+Preferences.getString("lat_user",activity));
        Log.wtf("RTE","getProfileGame, cargando cartas con esta longitud: "+Preferences.getString("lng_user",activity));

        boolean hasntPermission = false;
        // Without fine-location permission and with a stored coordinate that matches null or the
        // "" literal, there is no position to search around, so the user is sent to
        // SelectCityActivity and no request is made.
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                (Preferences.getString("lat_user",activity) == "" ||
                        Preferences.getString("lat_user",activity) == null ||
                        Preferences.getString("lng_user",activity) == ""  ||
                        Preferences.getString("lng_user",activity) == null))
            hasntPermission = true;

        if(hasntPermission)
        {
            Intent secondActivityIntent = new Intent(getContext(), SelectCityActivity.class);
            startActivity(secondActivityIntent);
            return;
        }

        // The loading state replaces the panel text only when no cards are loaded, so a reload
        // behind an existing stack does not bring up the spinner.
        if(data == null || data.size() <= 0)
        {
            ViewUtils.show(noMatchesContainer);
            ViewUtils.makeInvisible(radarImage);
            ViewUtils.show(loadingIndicator);

            searchText.setText(activity.getResources()
                    .getString(R.string.find_new_people));
            searchText.setTextColor(Color.parseColor("#c3c3c3"));
        }

        final OkHttpClient client = new OkHttpClient();

        Log.wtf("RTE","cargando las cartas con esta latitudddddddddd: "+Preferences.getString("lat_user",activity));
        Log.wtf("RTE","cargando las cartas con esta longituddddddddd: "+Preferences.getString("lng_user",activity));
        Log.wtf("RTE","cargando las cartas con esta cityyyyyyyyy: "+Preferences.getString("city_user",activity));
        Log.wtf("RTE","cargando las cartas con esta countryyyyyyy: "+Preferences.getString("country_user",activity));
        Log.wtf("RTE","cargando las cartas con esta provinceeeee: "+Preferences.getString("province",activity));

        // A missing city, country or province key is sent as an empty value. The token and
        // coordinates go through "" + value, so a null arrives at the server as the text "null".
        FormBody formBody = new FormBody.Builder()
                .add("sessionToken", ""+Preferences.getString("sessionToken",activity))
                .add("latitud", ""+Preferences.getString("lat_user",activity))
                .add("longitud", ""+Preferences.getString("lng_user",activity))
                .add("city", Preferences.containsKey("city_user",activity)? Preferences.getString("city_user",activity) : "")
                .add("country", Preferences.containsKey("country_user",activity)? Preferences.getString("country_user",activity) : "")
                .add("province", Preferences.containsKey("province",activity)? Preferences.getString("province",activity) : "")
                .add("typeId", "1")
                .add("ip", "" + AppHelper.getDeviceIp(activity))
                .add("version", "" + AppHelper.getAppVersion(activity))
                .build();

        final Request request = new Request.Builder()
                .url(activity.getString(R.string.url_server) + "/api/findNewPeople")
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // A transport failure brings back the radar as a retry button, hides the spinner
                // and shows the not-found text with a toast.
                Looper.prepare();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ViewUtils.show(noMatchesContainer);
                        ViewUtils.show(radarImage);
                        ViewUtils.hide(loadingIndicator);

                        searchText.setText(activity.getResources()
                                .getString(R.string.not_found_persons));

                        Toast.makeText(activity,R.string.check_internet, Toast.LENGTH_SHORT).show();
                    }
                });

                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override public void onResponse(Call call, final Response response) throws IOException {

                // Read on the worker thread before the hand-off; the runnable only parses the
                // string it captured.
                final String responseStr = response.body().string();

                Log.d("quimicaT", "respuesta profiles game: " + responseStr);
                Looper.prepare();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (response.isSuccessful()) {

                                UsersResponse usersResponse = new Gson()
                                        .fromJson(responseStr, UsersResponse.class);

                                if (usersResponse.success) {

                                    // user_status and currentLikes saved here drive the swipe
                                    // handlers and sendLike, which branch on status "1" and "2"
                                    // and on a count of "0".
                                    Preferences.putString("user_status",
                                            "" + usersResponse.accountTypeId, activity);

                                    Preferences.putString("currentLikes", ""
                                            + usersResponse.currentLikes, activity);

                                    Log.d("quimicaT", "wallas disponibles: "+usersResponse.currentLikes);

                                    String currentLikes = usersResponse.currentLikes;

                                    // At zero likes the whole answer is stored as cards_game; when
                                    // the server still reports zero, fetchCurrentLikes shows those
                                    // cards again instead of searching.
                                    if (currentLikes.equals("0")) {
                                        AnimationHelper.bounce(activity, activity.creditsText);
                                        activity.creditsText.setText("0");

                                        Preferences.putString("cards_game", new Gson().toJson(usersResponse), activity);
                                    } else {
                                        AnimationHelper.bounce(activity, activity.creditsText);
                                        activity.creditsText.setText(""+currentLikes);
                                    }

                                    // data now points at the server's list, which showCards makes
                                    // the adapter's list.
                                    data = usersResponse.usersProfiles;

                                    if(data != null && data.size() > 0)
                                    {
                                        ViewUtils.hide(noMatchesContainer);
                                        ViewUtils.hide(loadingIndicator);

                                        // If any of the activity's overlay panels is showing, the
                                        // game stays hidden behind it; onResume applies the same
                                        // test, plus gameState.
                                        if(activity.finishRegisterContainer.getVisibility() == View.VISIBLE ||
                                            activity.personalStatusContainer.getVisibility() == View.VISIBLE ||
                                                activity.questionsContainer.getVisibility() == View.VISIBLE ||
                                                activity.matchContainer.getVisibility() == View.VISIBLE)
                                        {
                                            ViewUtils.setVisible(gameContainer,false);
                                        }
                                        else
                                        {
                                            ViewUtils.setVisible(gameContainer,true);
                                        }

                                        setLikeButtonsVisible(true);

                                        showCards(data);

                                        // Until tutorial_game is stored, the tutorial covers the
                                        // game and tutorialStep restarts at 0; showCards also
                                        // leaves out the card click listener in this state.
                                        if(!Preferences.containsKey("tutorial_game",activity))
                                        {
                                            tutorialStep = 0;
                                            ViewUtils.setVisible(gameContainer,false);
                                            ViewUtils.setVisible(tutorialContainer,true);
                                            ViewUtils.show(tutorialContainer);
                                        }
                                    }
                                    else
                                    {
                                        ViewUtils.show(noMatchesContainer);

                                        // For an empty result the spinner stays up for another
                                        // 2000 ms before it fades out and the radar and the
                                        // not-found text fade in.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                AnimationHelper.fadeOut(loadingIndicator, 300);

                                                ViewUtils.show(radarImage);

                                                AnimationHelper.fadeIn(radarImage, 300);

                                                searchText.setText(activity.getResources()
                                                        .getString(R.string.not_found_persons));
                                                searchText.setTextColor(Color.parseColor("#e2156c"));
                                                AnimationHelper.fadeIn(searchText, 400);
                                            }
                                        }, 2000);
                                    }

                                }
                                else
                                {
                                    ViewUtils.show(noMatchesContainer);
                                    // errorNum 100 opens the session dialog, whose only button
                                    // logs out to registration; any other error leaves just the
                                    // no-matches panel.
                                    if (usersResponse.errorNum == 100) {
                                        showSessionErrorDialog();
                                    }
                                }

                            }
                            else
                            {
                                ViewUtils.show(noMatchesContainer);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AnimationHelper.fadeOut(loadingIndicator, 300);

                                        ViewUtils.show(radarImage);

                                        AnimationHelper.fadeIn(radarImage, 300);

                                        searchText.setText(activity.getResources()
                                                .getString(R.string.not_found_persons));
                                        searchText.setTextColor(Color.parseColor("#e2156c"));
                                        AnimationHelper.fadeIn(searchText, 400);
                                    }
                                }, 2000);
                            }
                        } catch (Exception e) {
                            ViewUtils.show(noMatchesContainer);

                            e.printStackTrace();
                            Toast.makeText(activity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Same request and handling as loadCards, except that a non-empty answer gets the given
     * profile placed first in the stack. findMatch uses it to keep the card that was on top before
     * the search settings changed. An empty answer shows the not-found state and does not show the
     * given profile either.
     */
    public void loadCardsWithFirst(final UserProfile user){
        Log.wtf("RTE","getProfileGame, cargando cartas con esta latitud: "+Preferences.getString("lat_user",activity));
        Log.wtf("RTE","getProfileGame, cargando cartas con esta longitud: "+Preferences.getString("lng_user",activity));

        boolean hasntPermission = false;
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            (Preferences.getString("lat_user",activity) == "" ||
                    Preferences.getString("lat_user",activity) == null ||
                    Preferences.getString("lng_user",activity) == ""  ||
                    Preferences.getString("lng_user",activity) == null))
            hasntPermission = true;

        if(hasntPermission)
        {
            Intent secondActivityIntent = new Intent(getContext(), SelectCityActivity.class);
            startActivity(secondActivityIntent);
            return;
        }

        if(data == null || data.size() <= 0)
        {
            ViewUtils.show(noMatchesContainer);
            ViewUtils.makeInvisible(radarImage);
            ViewUtils.show(loadingIndicator);

            searchText.setText(activity.getResources()
                    .getString(R.string.find_new_people));
            searchText.setTextColor(Color.parseColor("#c3c3c3"));
        }

        final OkHttpClient client = new OkHttpClient();

        Log.wtf("RTE","cargando las cartas con esta latitudddddddddd: "+Preferences.getString("lat_user",activity));
        Log.wtf("RTE","cargando las cartas con esta longituddddddddd: "+Preferences.getString("lng_user",activity));
        Log.wtf("RTE","cargando las cartas con esta cityyyyyyyyy: "+Preferences.getString("city_user",activity));
        Log.wtf("RTE","cargando las cartas con esta countryyyyyyy: "+Preferences.getString("country_user",activity));
        Log.wtf("RTE","cargando las cartas con esta provinceeeee: "+Preferences.getString("province",activity));

        FormBody formBody = new FormBody.Builder()
                .add("sessionToken", ""+Preferences.getString("sessionToken",activity))
                .add("latitud", ""+Preferences.getString("lat_user",activity))
                .add("longitud", ""+Preferences.getString("lng_user",activity))
                .add("city", Preferences.containsKey("city_user",activity)? Preferences.getString("city_user",activity) : "")
                .add("country", Preferences.containsKey("country_user",activity)? Preferences.getString("country_user",activity) : "")
                .add("province", Preferences.containsKey("province",activity)? Preferences.getString("province",activity) : "")
                .add("typeId", "1")
                .add("ip", "" + AppHelper.getDeviceIp(activity))
                .add("version", "" + AppHelper.getAppVersion(activity))
                .build();

        final Request request = new Request.Builder()
                .url(activity.getString(R.string.url_server) + "/api/findNewPeople")
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Looper.prepare();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ViewUtils.show(noMatchesContainer);
                        ViewUtils.show(radarImage);
                        ViewUtils.hide(loadingIndicator);

                        searchText.setText(activity.getResources()
                                .getString(R.string.not_found_persons));

                        Toast.makeText(activity,R.string.check_internet, Toast.LENGTH_SHORT).show();
                    }
                });

                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override public void onResponse(Call call, final Response response) throws IOException {

                final String responseStr = response.body().string();

                Log.d("quimicaT", "respuesta profiles game: "+responseStr);

                Looper.prepare();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (response.isSuccessful()) {

                                UsersResponse usersResponse = new Gson()
                                        .fromJson(responseStr, UsersResponse.class);

                                if (usersResponse.success) {

                                    Preferences.putString("user_status",
                                            "" + usersResponse.accountTypeId, activity);

                                    Preferences.putString("currentLikes", ""
                                            + usersResponse.currentLikes, activity);

                                    Log.d("quimicaT", "wallas disponibles: "+usersResponse.currentLikes);

                                    String currentLikes = usersResponse.currentLikes;

                                    if (currentLikes.equals("0")) {
                                        AnimationHelper.bounce(activity, activity.creditsText);
                                        activity.creditsText.setText("0");

                                        Preferences.putString("cards_game", new Gson().toJson(usersResponse), activity);
                                    } else {
                                        AnimationHelper.bounce(activity, activity.creditsText);
                                        activity.creditsText.setText(""+currentLikes);
                                    }

                                    data = usersResponse.usersProfiles;

                                    if(data != null && data.size() > 0)
                                    {
                                        ViewUtils.hide(noMatchesContainer);
                                        ViewUtils.hide(loadingIndicator);

                                        if(activity.finishRegisterContainer.getVisibility() == View.VISIBLE ||
                                                activity.personalStatusContainer.getVisibility() == View.VISIBLE ||
                                                activity.questionsContainer.getVisibility() == View.VISIBLE ||
                                                activity.matchContainer.getVisibility() == View.VISIBLE)
                                        {
                                            ViewUtils.setVisible(gameContainer,false);
                                        }
                                        else
                                        {
                                            ViewUtils.setVisible(gameContainer,true);
                                        }

                                        setLikeButtonsVisible(true);

                                        // the given profile is shown as the first card
                                        // once: the answer may hold it too
                                        for (int i = data.size() - 1; i >= 0; i--) {
                                            // Walking from the end lets remove(i) run without
                                            // shifting entries not yet visited. Example: an answer
                                            // [A, B, C] with the given user B becomes [A, C] and
                                            // then [B, A, C].
                                            if (user.userId.equals(data.get(i).userId)) {
                                                data.remove(i);
                                            }
                                        }
                                        data.add(0, user);
                                        showCards(data);

                                        if(!Preferences.containsKey("tutorial_game",activity))
                                        {
                                            tutorialStep = 0;
                                            ViewUtils.setVisible(gameContainer,false);
                                            ViewUtils.setVisible(tutorialContainer,true);
                                            ViewUtils.show(tutorialContainer);
                                        }

                                    }
                                    else
                                    {
                                        ViewUtils.show(noMatchesContainer);

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                AnimationHelper.fadeOut(loadingIndicator, 300);

                                                ViewUtils.show(radarImage);

                                                AnimationHelper.fadeIn(radarImage, 300);

                                                searchText.setText(activity.getResources()
                                                        .getString(R.string.not_found_persons));
                                                searchText.setTextColor(Color.parseColor("#e2156c"));
                                                AnimationHelper.fadeIn(searchText, 400);
                                            }
                                        }, 2000);
                                    }

                                }
                                else
                                {
                                    ViewUtils.show(noMatchesContainer);
                                    if (usersResponse.errorNum == 100) {
                                        showSessionErrorDialog();
                                    }
                                }

                            }
                            else
                            {
                                ViewUtils.show(noMatchesContainer);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AnimationHelper.fadeOut(loadingIndicator, 300);

                                        ViewUtils.show(radarImage);

                                        AnimationHelper.fadeIn(radarImage, 300);

                                        searchText.setText(activity.getResources()
                                                .getString(R.string.not_found_persons));
                                        searchText.setTextColor(Color.parseColor("#e2156c"));
                                        AnimationHelper.fadeIn(searchText, 400);
                                    }
                                }, 2000);
                            }
                        } catch (Exception e) {
                            ViewUtils.show(noMatchesContainer);

                            e.printStackTrace();
                            Toast.makeText(activity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }
	
	/**
	 * Shows the profile as a dialog fragment on the manager taken in onCreateView; the card click
	 * handlers pass page 4.
	 */
	public void openProfileDetail(UserProfile userProfile, int initialPage)
	{
		ProfileFragment pFragment = new ProfileFragment(activity, userProfile, initialPage);
		pFragment.show(fragmentManager, "DetailProfileFragment.TAG");
	}
	
	/**
	 * Posts one like for the given profile: likeType "1" from a right swipe or "2" from a left
	 * swipe. Both buttons stay disabled until the server answers, and each handled outcome enables
	 * them again. The reply updates the stored and shown like count, opens MatchFoundFragment for
	 * the first new match, and when no cards remain it clears the saved stack and starts a new
	 * search.
	 */
	public void sendLike(final UserProfile userProfile, final String type)
	{	
		activity.heartIcon.setEnabled(false);
        activity.sideIcon.setEnabled(false);

		OkHttpClient client = new OkHttpClient();
		
    	FormBody formBody = new FormBody.Builder()
		      .add("sessionToken", ""+Preferences.getString("sessionToken",activity))
		      .add("likeToId", userProfile.userId)
		      .add("likeType", type)
		      .build();

		Request request = new Request.Builder()
		      .url(activity.getString(R.string.url_server) + "/api/setUserLike")
		      .post(formBody)
		      .build();
	
		client.newCall(request).enqueue(new Callback() {
		      @Override public void onFailure(Call call, IOException e) {
		          Looper.prepare();

                  // A transport failure shows a modal and re-enables the buttons; the swipe
                  // handler has already removed the card, and it is not put back.
                  activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          AppHelper.showModalDialog(activity, "", activity.getResources().getString(R.string.check_internet));

                          activity.heartIcon.setEnabled(true);
                          activity.sideIcon.setEnabled(true);
                      }
                  });

		          Looper.myLooper().quit();
		          Looper.loop();
		      }
		   
		      @Override public void onResponse(Call call, final Response response) throws IOException {
		    	  
		    	  final String responseStr = response.body().string();
		    	  Log.d("quimicaT", "respuesta perfiles restantes: "+data.size());
		          
		          Looper.prepare();
		          if(response.isSuccessful())
		          {
		        	  activity.runOnUiThread(new Runnable() {
				            @Override
				            public void run() {
				            	try
								{	
									// Gson fills MatchResponse. A missing currentLikes makes the
									// equals below throw, and the catch turns that into a toast
									// with the buttons re-enabled.
									MatchResponse matchResponse = new Gson().fromJson(responseStr, MatchResponse.class);
									
		                            if(matchResponse.success)
				    		        {

		                                // A count of "0" after this like blocks further likes:
		                                // status "2" and any status other than "1" go to
		                                // checkWaitTime for the refill countdown, and status "1"
		                                // gets a modal asking for a profile photo.
		                                if(matchResponse.currentLikes.equals("0"))
		                                {

		                                    Preferences.putString("currentLikes", ""
		                                            +matchResponse.currentLikes,activity);

		                                    AnimationHelper.bounce(activity, activity.creditsText);
					           			    activity.creditsText.setText("0");

                                            // Enabled before the branch below; checkWaitTime
                                            // disables them again for the duration of its own
                                            // request.
                                            activity.heartIcon.setEnabled(true);
                                            activity.sideIcon.setEnabled(true);

		                                    String userStatus = Preferences.getString("user_status", activity);

		                                    if(userStatus.equals("2"))
			                                {
			                                    checkWaitTime();
			                                }
			                                else
			                                {
			                                	if(userStatus.equals("1"))
				                                {
		                                            final NiftyDialogBuilder modal = NiftyDialogBuilder.getInstance(activity);
		                                            modal.withTitle(null);
		                                            modal.withMessage(null);
		                                            modal.isCancelableOnTouchOutside(false);
		                                            modal.withDialogColor(Color.TRANSPARENT);
		                                            modal.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		                                            modal.withDuration(400);
		                                            modal.withEffect(Effectstype.Shake);
		                                            modal.setCustomView(R.layout.modal_general, activity);

		                                            TextView tittleDialog = (TextView) modal.findViewById(R.id.title);
		                                            TextView textDialog = (TextView) modal.findViewById(R.id.text);

		                                            tittleDialog.setText(AppHelper.getCapitalizedNickname(activity));
		                                            textDialog.setText(activity.getResources()
		                                                    .getString(R.string.limit_likes_no_picture));

		                                            Button exitButton = (Button) modal.findViewById(R.id.exit);
		                                            exitButton.setText(activity.getResources().getString(R.string.exit));
		                                            Button acceptButton = (Button) modal.findViewById(R.id.accept);
		                                            acceptButton.setText(activity.getResources().getString(R.string.update_photo));
		                                            exitButton.setOnClickListener(new View.OnClickListener() {
		                                                @Override
		                                                public void onClick(View v) {
		                                                    modal.dismiss();
		                                                }
		                                            });

		                                            acceptButton.setOnClickListener(new View.OnClickListener() {
		                                                @Override
		                                                public void onClick(View v) {
		                                                    modal.dismiss();
		                                                    activity.showFragment(new ProfileFragment2(activity));
		                                                }
		                                            });

		                                            modal.show();
				                                }
			                                	else
			                                	{
			                                		checkWaitTime();
			                                	}
			                                }

		                                }
			                            else
			                            {
			                                AnimationHelper.bounce(activity, activity.creditsText);
		                                    activity.creditsText.setText(""+matchResponse.currentLikes);
		                                    Preferences.putString("currentLikes", ""
		                                            +matchResponse.currentLikes,activity);

                                            activity.heartIcon.setEnabled(true);
                                            activity.sideIcon.setEnabled(true);
			                            }

                                        // Runs after both branches, so the credit colour follows
                                        // the new count whether or not it reached zero.
                                        activity.updateCreditsColor(matchResponse.currentLikes);
		                                
		    		            		if(matchResponse.newMatches != null && matchResponse.newMatches.size() > 0)
		    		            			{
		    		            				// first_match is written the first time any match is
		    		            				// shown and is not changed again here.
		    		            				if(!Preferences.containsKey("first_match",activity))
		    		            					Preferences.putString("first_match","Y",activity);
		    		            				
		    		            				// Only the first entry of newMatches is shown, even
		    		            				// when the reply lists several.
		    		            				MatchFoundFragment tmpFragment = new MatchFoundFragment(activity,
		    		            																matchResponse.newMatches.get(0));
												tmpFragment.show(fragmentManager, "CapturePhotoDialogFragment.TAG");
		    		            			}
				    		          }
		                            else
		                            {
		                                activity.heartIcon.setEnabled(true);
		                                activity.sideIcon.setEnabled(true);
		                            }	

                                    // The swipe handler removed the liked card before this reply
                                    // arrived, so an empty list means the stack is used up. The
                                    // saved cards are dropped, clear_cards makes onPause delete
                                    // instead of saving back, and a fresh search starts.
                                    if(data != null )
                                    {
                                        if(data.size() == 0)
                                        {
                                            Preferences.removeString("cards", activity);
                                            Preferences.putString("clear_cards","true",activity);
                                            refreshCards();
                                        }
                                    }
                                }
                                        catch(Exception e)
                                        {
                                            e.printStackTrace();
                                            Toast.makeText(activity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();

                                            activity.heartIcon.setEnabled(true);
                                            activity.sideIcon.setEnabled(true);
                                        } finally{
                                        response.body().close();
                                    }
                                }
                    });
                    } else{
                        // An error status gives a toast and re-enables the buttons; the card that
                        // the swipe removed is not restored.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.check_internet, Toast.LENGTH_SHORT).show();
                                activity.heartIcon.setEnabled(true);
                                activity.sideIcon.setEnabled(true);
                            }
                        });
                    }
                Looper.myLooper().quit();
                Looper.loop();
            }
            });
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle hint) {
        // Each successful connection, from any client built in connectLocationClient, goes
        // straight to loadLocation.
        loadLocation();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Callback that fires when the location changes.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Entry point for a new search. Without a network it only shows a modal. A stored count of "0"
     * first asks the server for the current count through fetchCurrentLikes, which then loads or
     * replays cards; otherwise, including when no count is stored, loadCards runs at once.
     */
    public void refreshCards()
    {
        if(NetworkUtils.isNetworkConnected(activity))
        {
            String currentLikes="";
            if(Preferences.containsKey("currentLikes",activity))
                currentLikes = Preferences.getString("currentLikes",activity);
            // containsKey is checked again, so a missing key, which leaves currentLikes as its
            // initial value, goes to loadCards.
            if(Preferences.containsKey("currentLikes",activity) && currentLikes.equals("0"))
            {
                fetchCurrentLikes();
            }
            else
            {
                loadCards();
            }
        }
        else
        {
            AppHelper.showModalDialog(activity,"",activity.getResources().getString(R.string.check_internet));
        }
    }

    /**
     * Decides whether a new fix is worth a new address lookup. The fix is compared by
     * Location.distanceTo with lat_user and lng_user, using 0 for a coordinate that is not stored.
     * A move of 5000 m or more stores the new coordinates and geocodes them. A smaller move
     * reloads the cards at once if a city is known, and otherwise geocodes. Each branch reaches
     * refreshCards, directly or through GeocodeTask.
     */
    public void updatePosition(double lat , double lon){

        Log.d("RTE", "getPositionUser values gps: " + lat + " lon: " + lon);

        // A latitude of exactly 0.0 counts as no fix, and the method then changes nothing.
        if (lat != 0.0d) {
            double mLatitude1,mLongitude1,mLatitude2,mLongitude2;

            // Stored coordinates are text and are parsed back to doubles here.
            mLatitude1 = Preferences.containsKey("lat_user",activity) ?
                    Double.parseDouble(Preferences.getString("lat_user",activity)) : 0.0d;
            mLongitude1 = Preferences.containsKey("lng_user",activity) ?Double
                    .parseDouble(Preferences.getString("lng_user",activity)) : 0.0d;
            mLatitude2 = lat;
            mLongitude2 = lon;

            Location locationA = new Location("One");
            locationA.setLatitude(mLatitude1);
            locationA.setLongitude(mLongitude1);

            Location locationB = new Location("Two");
            locationB.setLatitude(mLatitude2);
            locationB.setLongitude(mLongitude2);

            // Example: a move of 0.05 degrees of latitude along a meridian is about 5.56 km and
            // passes the 5 km test; 0.04 degrees is about 4.45 km and keeps the stored position.
            // With nothing stored, point A is 0,0, so a fix far from there passes.
            float distance = locationA.distanceTo(locationB);

            // only a move of 5 km or more stores the new position and resolves the address again
            if (distance >= 5000) {

                Log.wtf("RTE", "LATITUD FragmentGameQQQQQQ: " + lat);
                Log.wtf("RTE", "LONGITUD FragmentGameQQQQQQ: " + lon);

                Preferences.putString("lat_user", ""
                        + lat, activity);
                Preferences.putString("lng_user", ""
                        + lon, activity);

                requestGeocode(lat, lon);
            } else {
                Log.d("quimicaT", "no ha pasado los 5000");
                // A small move still needs one geocode if no city has been stored, because
                // loadCards sends city_user with each search.
                if(Preferences.containsKey("city_user",activity))
                    refreshCards();
                else
                    requestGeocode(lat, lon);
            }

        }
    }

    /**
     * Request codes for the two permission requests. onRequestPermissionsResult switches on them,
     * so both must stay compile-time constants; the second is an instance field but still a
     * constant because it is final with a literal initializer.
     */
    private static final int location_permission = 8695;
    private final int query_permission_location = 7851;

    /**
     * Routes the answer by request code: query_permission_location came from connectLocationClient
     * and retries it, and location_permission came from loadLocation and retries that.
     * grantResults[0] belongs to ACCESS_COARSE_LOCATION, the first name in both request arrays, so
     * a coarse grant alone counts as granted. A refusal or an empty result array shows a greeting
     * modal with a fixed message.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case query_permission_location: {
                try {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        connectLocationClient();

                    } else {
                        AppHelper.showModalDialog(activity,
                                "Hola " + AppHelper.getCapitalizedNickname(activity),
                                "Para encontrar personas cerca de tí, es necesario tener los permisos de ubicación");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.try_again, Toast.LENGTH_SHORT).show();
                }

                return;
            }

            case location_permission: {
                try {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        loadLocation();

                    } else {
                        AppHelper.showModalDialog(activity,
                                "Hola " + AppHelper.getCapitalizedNickname(activity),
                                "Para encontrar personas cerca de tí, es necesario tener los permisos de ubicación");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.try_again, Toast.LENGTH_SHORT).show();
                }

                return;
            }

            default:
                break;
        }
    }
	
	/**
	 * Puts the list on the swipe view through a new CardAdapter and installs the fling listener.
	 * The list passed in is the one the adapter wraps, so the handlers drop the top card with
	 * data.remove(0) and notifyDataSetChanged; a card they do not remove stays at index 0 of the
	 * adapter. The card click listener is added here only after the tutorial; otherwise onClick
	 * adds it when the tutorial ends.
	 */
	public void showCards(ArrayList<UserProfile> data)
	{
		cardAdapter = new CardAdapter(data, activity);
		
		swipeView.setAdapter(cardAdapter);
		cardAdapter.notifyDataSetChanged();

		swipeView.setFlingListener( new SwipeFlingAdapterView.OnFlingListener() {
		    
			@Override
		    public void removeFirstObjectInAdapter() {
			
		    }

		    @Override
		    public void onAdapterAboutToEmpty(int itemsInAdapter) {
		    }

			// A negative scrollProgressPercent fades in the right indicator by its magnitude, and
			// a positive one fades in the left indicator. Example: -0.4 gives the right indicator
			// an alpha of 0.4 and the left one 0; the background frame is kept at 0 during the
			// drag.
			@Override
			public void onScroll(float scrollProgressPercent) {
				View view = swipeView.getSelectedView();
		        if(view != null)
		        {
		        	view.findViewById(R.id.backgroundFrame).setAlpha(0);
			        view.findViewById(R.id.item_swipe_right_indicator).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
			        view.findViewById(R.id.item_swipe_left_indicator).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0); 
		        }
			}

			// A left swipe is a dislike. Before the tutorial is stored, nothing is sent and the
			// card stays. After it, with cards, network and likes left, a type "2" like is sent
			// unless likeSent is set, and the card is removed. At zero likes the card stays and
			// the refill countdown or the photo modal follows, as in sendLike. An empty list
			// starts a new search.
			@Override
			public void onLeftCardExit(Object dataObject) {

                activity.heartIcon.clearAnimation();
                if(Preferences.containsKey("tutorial_game",activity))
                {
                    // currentLikes has to hold an integer here; it is the value that loadCards,
                    // sendLike or fetchCurrentLikes stored last.
                    int currentLikes = Integer.parseInt(Preferences.getString("currentLikes", activity));

                    if(data != null && data.size() > 0)
                    {
                        if(NetworkUtils.isNetworkConnected(activity))
                        {
                            if(currentLikes != 0)
                            {
                                if(!likeSent)
                                {
                                    likeCard(data.get(0), "2");
                                }
                                // sendLike has already read the profile id while building its
                                // request, so removing the card here does not change what is sent.
                                data.remove(0);
                                cardAdapter.notifyDataSetChanged();
                                likeSent = false;
                            }
                            else {
                                String userStatus = Preferences.getString("user_status", activity);

                                if (userStatus.equals("2")) {
                                    cardAdapter.notifyDataSetChanged();

                                    // The countdown is requested only when no timer dialog exists
                                    // or the last one is closed, so repeated swipes at zero do not
                                    // open several.
                                    if (timerDialog == null)
                                        checkWaitTime();
                                    else if (timerDialog != null) {
                                        if (!timerDialog.isShowing()) {
                                            checkWaitTime();
                                        }
                                    }

                                } else {
                                    cardAdapter.notifyDataSetChanged();

                                    if (userStatus.equals("1")) {

                                        final NiftyDialogBuilder modal = NiftyDialogBuilder.getInstance(activity);
                                        modal.withTitle(null);
                                        modal.withMessage(null);
                                        modal.isCancelableOnTouchOutside(false);
                                        modal.withDialogColor(Color.TRANSPARENT);
                                        modal.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        modal.withDuration(400);
                                        modal.withEffect(Effectstype.Shake);
                                        modal.setCustomView(R.layout.modal_general, activity);

                                        TextView tittleDialog = (TextView) modal.findViewById(R.id.title);
                                        TextView textDialog = (TextView) modal.findViewById(R.id.text);

                                        tittleDialog.setText("" + AppHelper.getCapitalizedNickname(activity));
                                        textDialog.setText("" + activity.getResources()
                                                .getString(R.string.limit_likes_no_picture));

                                        Button exitButton = (Button) modal.findViewById(R.id.exit);
                                        exitButton.setText(activity.getResources().getString(R.string.exit));
                                        Button acceptButton = (Button) modal.findViewById(R.id.accept);
                                        acceptButton.setText(activity.getResources().getString(R.string.update_photo));
                                        exitButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                modal.dismiss();
                                            }
                                        });

                                        acceptButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                modal.dismiss();
                                                activity.showFragment(new ProfileFragment2(activity));
                                            }
                                        });

                                        modal.show();
                                    } else {
                                        if (timerDialog == null) {
                                            checkWaitTime();
                                        } else if (timerDialog != null) {
                                            if (!timerDialog.isShowing()) {
                                                checkWaitTime();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else{
                            Toast.makeText(activity, R.string.check_internet, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        // An exit with no cards left in the list starts a new search.
                        refreshCards();
                    }
                }
                else
                {
                    cardAdapter.notifyDataSetChanged();
                }

			}

			// A right swipe is a like of type "1". With status "1" none is sent: the card stays
			// and a modal asks for a profile picture, with both buttons re-enabled. Otherwise it
			// follows the left-swipe rules, except that likeSent is not consulted.
			@Override
			public void onRightCardExit(Object dataObject) {
                activity.heartIcon.clearAnimation();
				if(Preferences.containsKey("tutorial_game",activity))
				{
                    String userStatus = Preferences.getString("user_status", activity);
					int currentLikes = Integer.parseInt(Preferences.getString("currentLikes", activity));
					
					if(data != null && data.size() > 0)
		            {
                        if(NetworkUtils.isNetworkConnected(activity))
                        {
                            if(userStatus.equals("1"))
                            {
                                activity.heartIcon.setEnabled(true);
                                activity.sideIcon.setEnabled(true);

                                cardAdapter.notifyDataSetChanged();

                                final NiftyDialogBuilder modal = NiftyDialogBuilder.getInstance(activity);
                                modal.withTitle(null);
                                modal.withMessage(null);
                                modal.isCancelableOnTouchOutside(false);
                                modal.withDialogColor(Color.TRANSPARENT);
                                modal.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                modal.withDuration(400);
                                modal.withEffect(Effectstype.Shake);
                                modal.setCustomView(R.layout.modal_general, activity);

                                TextView info = (TextView) modal.findViewById(R.id.text);
                                info.setText("" + activity.getResources()
                                        .getString(R.string.first_like_without_picture));

                                Button exitButton = (Button) modal.findViewById(R.id.exit);
                                exitButton.setText(activity.getResources().getString(R.string.exit));
                                Button acceptButton = (Button) modal.findViewById(R.id.accept);
                                acceptButton.setText(activity.getResources().getString(R.string.update_photo));
                                exitButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        modal.dismiss();
                                    }
                                });

                                acceptButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        modal.dismiss();
                                        activity.showFragment(new ProfileFragment2(activity));
                                    }
                                });

                                modal.show();

                            }
                            else
                            {
                                if(currentLikes != 0)
                                {
                                    likeCard(data.get(0), "1");

                                    data.remove(0);
                                    cardAdapter.notifyDataSetChanged();

                                }else {
                                    String status = Preferences.getString("user_status", activity);

                                    if (status.equals("2")) {
                                        cardAdapter.notifyDataSetChanged();
                                        if (timerDialog == null)
                                            checkWaitTime();
                                        else if (timerDialog != null) {
                                            if (!timerDialog.isShowing()) {
                                                checkWaitTime();
                                            }
                                        }

                                    } else {
                                        cardAdapter.notifyDataSetChanged();

                                        if (status.equals("1")) {

                                            final NiftyDialogBuilder modal = NiftyDialogBuilder.getInstance(activity);
                                            modal.withTitle(null);
                                            modal.withMessage(null);
                                            modal.isCancelableOnTouchOutside(false);
                                            modal.withDialogColor(Color.TRANSPARENT);
                                            modal.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                            modal.withDuration(400);
                                            modal.withEffect(Effectstype.Shake);
                                            modal.setCustomView(R.layout.modal_general, activity);

                                            TextView tittleDialog = (TextView) modal.findViewById(R.id.title);
                                            TextView textDialog = (TextView) modal.findViewById(R.id.text);

                                            tittleDialog.setText("" + AppHelper.getCapitalizedNickname(activity));
                                            textDialog.setText(activity.getResources()
                                                    .getString(R.string.limit_likes_no_picture));

                                            Button exitButton = (Button) modal.findViewById(R.id.exit);
                                            exitButton.setText(activity.getResources().getString(R.string.exit));
                                            Button acceptButton = (Button) modal.findViewById(R.id.accept);
                                            acceptButton.setText(activity.getResources().getString(R.string.update_photo));
                                            exitButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    modal.dismiss();
                                                }
                                            });

                                            acceptButton.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    modal.dismiss();
                                                    activity.showFragment(new ProfileFragment2(activity));
                                                }
                                            });

                                            modal.show();
                                        } else {
                                            if (timerDialog == null) {
                                                checkWaitTime();
                                            } else if (timerDialog != null) {
                                                if (!timerDialog.isShowing()) {
                                                    checkWaitTime();
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        else{
                            Toast.makeText(activity,  R.string.check_internet,Toast.LENGTH_SHORT).show();
                        }
		            }
					else
					{
						refreshCards();
					}
				}
				else
				{
					cardAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// After the tutorial, a tapped card opens its profile at page 4; with status "1" the
		// profile-required modal appears instead.
		if(Preferences.containsKey("tutorial_game",activity))
		{
			swipeView.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClicked(int itemPosition, Object data) {
					try
					{
                        activity.heartIcon.clearAnimation();

                        if(!Preferences.getString("user_status", activity).equals("1"))
                        {
                            swipeView.getSelectedView().findViewById(R.id.backgroundFrame).setAlpha(0);
                            cardAdapter.notifyDataSetChanged();
                            UserProfile tmpProfile = (UserProfile) data;
                            openProfileDetail(tmpProfile,4);
                        }
                        else
                        {
                            showProfileRequiredDialog();
                        }
					}catch(Exception e)
					{
						e.printStackTrace();
						Toast.makeText(activity,  R.string.error_reponse_server,Toast.LENGTH_SHORT).show();   
					}
				}
			});
		}
	}
	
	/**
	 * Called only by the two swipe handlers, with "1" for right and "2" for left.
	 */
	private void likeCard(UserProfile userProfile, String currentType)
	{
		sendLike(userProfile, currentType);
	}

    /**
     * INVISIBLE rather than GONE keeps the space of the buttons and the swipe area in the layout.
     */
    private void setLikeButtonsVisible(boolean isVisible)
    {
        activity.heartIcon.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        activity.sideIcon.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

        swipeViewLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

	/**
	 * The heart and side buttons start the top card's own swipe animation, so the like or dislike
	 * is then sent by onRightCardExit or onLeftCardExit exactly as for a finger swipe. If that
	 * throws, the no-matches panel is shown. btnNextPage steps through the tutorial.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.likeButton)
		{
			try
			{
				activity.heartIcon.clearAnimation();
				swipeView.getTopCardListener().swipeRight();
                AnimationHelper.bounce(activity, activity.heartIcon);
			}catch(Exception e)
    		{		
    			e.printStackTrace();
    			
    			ViewUtils.show(noMatchesContainer);
    		}
		}
		else if(v.getId() == R.id.dislikeButton)
		{
			try
			{
				activity.heartIcon.clearAnimation();
				swipeView.getTopCardListener().swipeLeft();
                AnimationHelper.bounce(activity, activity.sideIcon);
            }catch(Exception e)
    		{		
    			e.printStackTrace();
    			
    			ViewUtils.show(noMatchesContainer);
    		}
		}
		else if(v.getId() == R.id.btnNextPage)
		{
			// Steps 0 to 2 swap the image, and step 2 also moves it to the top and relabels the
			// button to finish. Step 3 closes the tutorial, stores tutorial_game and adds the card
			// click listener that showCards left out while the tutorial was pending.
			switch (tutorialStep) {
			case 0:
				tutorialStep++;
				tutorialImage.setImageResource(R.drawable.tutorial_02);
				break;
			
			case 1:
				tutorialStep++;
				tutorialImage.setImageResource(R.drawable.tutorial_03);
				break;
				
			case 2:
				tutorialImageContainer.setGravity(Gravity.TOP);
				tutorialStep++;
				tutorialImage.setImageResource(R.drawable.tutorial_04);
				nextPageButton.setText(activity.getResources().getString(R.string.finish));
				break;
				
			case 3:
				ViewUtils.hide(tutorialContainer);
				ViewUtils.setVisible(gameContainer,true);

				// From now on the swipe handlers send likes instead of only refreshing the
				// adapter, and loadCards stops showing the tutorial.
				Preferences.putString("tutorial_game","Y",activity);
				
				tutorialStep = 0;
				
				if(swipeView != null)
				{
					swipeView.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
					    @Override
					    public void onItemClicked(int itemPosition, Object data) {
							try
							{
								if(!Preferences.getString("user_status", activity).equals("1"))
								{
                                    swipeView.getSelectedView().findViewById(R.id.backgroundFrame).setAlpha(0);
                                    cardAdapter.notifyDataSetChanged();
									UserProfile tmpProfile = (UserProfile) data;
	        		    			openProfileDetail(tmpProfile,4);
								}
								else
								{
									showProfileRequiredDialog();
								}
							}catch(Exception e)
							{
								e.printStackTrace();
								Toast.makeText(activity,  R.string.error_reponse_server,Toast.LENGTH_SHORT).show();   
							}
						}
					});
				}
					
				break;

			default:
				tutorialImageContainer.setGravity(Gravity.CENTER);
				break;
			}
		}
	}

    /**
     * Refreshes the header, decides whether the game is visible, then picks where the cards come
     * from. Before the tutorial is done it always searches. After it, cards saved under the cards
     * key are shown as they are, unless update_card_from_setting is "true"; then that flag is
     * cleared and findMatch reloads, keeping the first saved card if it still fits the age range.
     * No saved cards, or an empty saved list, means a new search.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Log.wtf("RTE2","on resumen gameeeeeee");

        activity.refreshProfile();

		activity.creditsText.setText(Preferences.getString("currentLikes", activity));

		MyApplication.getInstance().trackScreen("fragment game");

        // gameState 1 is the only condition here beyond the overlay test that loadCards also
        // applies.
        if(activity.finishRegisterContainer.getVisibility() == View.VISIBLE ||
                activity.personalStatusContainer.getVisibility() == View.VISIBLE ||
                activity.questionsContainer.getVisibility() == View.VISIBLE ||
                activity.matchContainer.getVisibility() == View.VISIBLE ||
                gameState == 1)
        {
            ViewUtils.setVisible(gameContainer,false);
        }
        else
        {
            ViewUtils.setVisible(gameContainer,true);
        }

        if(Preferences.containsKey("tutorial_game",activity))
        {
            if(Preferences.containsKey("cards",activity))
            {

                // update_card_from_setting works as a one-shot signal: it is set back to "false"
                // before the reload starts.
                if(Preferences.containsKey("update_card_from_setting", activity) &&
                        Preferences.getString("update_card_from_setting",activity).equals("true")){
                    Preferences.putString("update_card_from_setting","false",activity);
                    Log.wtf("RTE2","Hay cartas en memoriaa pero actualizo los rangos de fecha");

                    Log.wtf("RTE2","Hay cartas en memoriaa, las muestro tal cual");

                    String tmpCards = Preferences.getString("cards", activity);

                    Log.wtf("RTE2","on resumen gameeeeeee perfiles resume: "+tmpCards);

                    // Gson rebuilds the list that onPause wrote. Copying it into a new ArrayList
                    // gives a list that supports remove, which the swipe handlers need; the list
                    // from Arrays.asList has a fixed size.
                    UserProfile[] cardList = new Gson().fromJson(tmpCards,
                            UserProfile[].class);

                    data = new ArrayList<>(Arrays.asList(cardList));

					findMatch();
                }
                else {
                    Log.wtf("RTE2","Hay cartas en memoriaa, las muestro tal cual");

                    String tmpCards = Preferences.getString("cards", activity);

                    Log.wtf("RTE2","on resumen gameeeeeee perfiles resume: "+tmpCards);

                    UserProfile[] cardList = new Gson().fromJson(tmpCards,
                            UserProfile[].class);

                    data = new ArrayList<>(Arrays.asList(cardList));

                    // An empty saved array leads to a new search instead of an empty stack.
                    if (data != null && data.size() > 0) {
                        Log.wtf("RTE2","hay cartas en memoria");
                        ViewUtils.hide(noMatchesContainer);
                        ViewUtils.hide(loadingIndicator);
                        showCards(data);
                    } else {
                        Log.wtf("RTE2","No hay cartas en memoria1111111111");

                        refreshCards();
                    }
                }
            }
            else
            {
                refreshCards();
                Log.wtf("RTE2","No hay cartas en memoriaaaaaaaaaaaa11BBBBBBBBBBBB");
            }

        }
        else
        {
            Log.wtf("RTE2","No hay cartas en memoriaaaaaaaaaaaa2222222");
            refreshCards();
        }
    }

    /**
     * With a network connection and a stored count other than "0", compares the first saved card's
     * age with the inclusive range from the age preferences. Example: with a range of 25 to 35, a
     * first card aged 35 is kept through loadCardsWithFirst, and one aged 36 is dropped by calling
     * loadCards. A count of "0" goes to fetchCurrentLikes instead, and no network shows a modal.
     */
    public void findMatch(){
        Log.wtf("RTE2","FIND MATCH 2222222222222");
        if(NetworkUtils.isNetworkConnected(activity))
        {
            String currentLikes="";
            if(Preferences.containsKey("currentLikes",activity))
                currentLikes = Preferences.getString("currentLikes",activity);
            if(Preferences.containsKey("currentLikes", activity) && currentLikes.equals("0"))
            {
                fetchCurrentLikes();
            }
            else
            {
                String minValueFinal = Preferences.getString("min_age_preferences", activity);
                String maxValueFinal = Preferences.getString("max_age_preferences", activity);

                Log.wtf("RTE2","FIND MATCH 2222222222222 --- minValueFinal: "+minValueFinal);
                Log.wtf("RTE2","FIND MATCH 2222222222222 --- maxValueFinal: "+maxValueFinal);
                Log.wtf("RTE2","FIND MATCH 2222222222222 --- age primera carta: "+data.get(0).age);

                // Both preferences must hold integers, and data must be non-empty; on the onResume
                // path that holds because onPause saves cards only for a non-empty list.
                int min = Integer.parseInt(minValueFinal);
                int max = Integer.parseInt(maxValueFinal);
                // keep the first stored card only if it still fits the age range
                if(data.get(0).age >= min && data.get(0).age <= max)
                {
                    loadCardsWithFirst(data.get(0));
                }
                else
                {
                    loadCards();
                }
            }
        }
        else
        {
            AppHelper.showModalDialog(activity,"",activity.getResources().getString(R.string.check_internet));
        }
    }

    /**
     * Opens the countdown until likes refill, treating millis as milliseconds. The first text uses
     * the same split as LikesCountDownTimer.onTick, so it matches the ticks that follow. Example:
     * 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown as
     * 01:02:05. Both buttons cancel the countdown, so its onFinish does not run after the dialog
     * is gone; the reload button then opens the store.
     */
    public void showReloadLikesDialog(int millis)
    {
        timerDialog = new Dialog(activity);
        timerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        timerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        timerDialog.setContentView(R.layout.reload_likes);

        final TextView wallasExhausted = (TextView) timerDialog.findViewById(R.id.txtWallasExhausted);

        final TextView dateText = (TextView) timerDialog.findViewById(R.id.txtDate),
                       goldText = (TextView) timerDialog.findViewById(R.id.txtPassToGold);

        Button waitButton = (Button) timerDialog.findViewById(R.id.btnWait),
               reloadWallasButton = (Button) timerDialog.findViewById(R.id.btnReloadWallas);
        String status = Preferences.getString("user_status", activity);

        String generePreference = Preferences.getString("genere", activity);

        // The bottom text depends on the genere preference and on user_status; only genere other
        // than "2" together with a status other than "4" gets the resource text.
        if(!generePreference.equals("2") && !status.equals("4")) {
            goldText.setText(""+activity.getResources().getString(R.string.txt_reload_likes_after_trial));
        } else {
            goldText.setText("No pierdas ni una cita!\nRecarga tu cuenta de Likes");
        }

        dateText.setTypeface(FontUtils.getTypeface(activity));
        goldText.setTypeface(FontUtils.getTypeface(activity));
        wallasExhausted.setTypeface(FontUtils.getTypeface(activity));

        dateText.setText(""+String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))));

        // Ticks every 1000 ms, rewriting dateText, and dismisses this dialog when time runs out.
        final LikesCountDownTimer countDown = new LikesCountDownTimer(millis, 1000, dateText, timerDialog);

        countDown.start();

        waitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                timerDialog.dismiss();
                countDown.cancel();
            }
        });

        reloadWallasButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                timerDialog.dismiss();
                countDown.cancel();

                // Page 0 of the store opens on the activity's fragment manager, not on the one
                // kept by this fragment.
                StoreFragment storeFragment = new StoreFragment(activity, 0);
                storeFragment.show(activity.fragmentManager,
                        "DialogStore.TAG");
            }
        });

        timerDialog.show();
    }

    /**
     * Asks the server for the current like count and stores it. At zero, cards saved under
     * cards_game by loadCards are shown again without a search when there are any, and otherwise
     * loadCards runs. A positive count is pushed to the activity before loadCards runs. errorNum
     * 100 opens the session dialog; other failures show a connection modal or a toast.
     */
    public void fetchCurrentLikes()
    {
        final OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("sessionToken", ""+Preferences.getString("sessionToken",activity))
                .build();

        Request request = new Request.Builder()
                .url(activity.getString(R.string.url_server) + "/api/getCurrentLikes")
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Looper.prepare();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.showModalDialog(activity, "", activity.getResources().getString(R.string.check_internet));
                    }
                });

                Looper.myLooper().quit();
                Looper.loop();
            }

            @Override public void onResponse(Call call, final Response response) throws IOException {

                final String responseStr = response.body().string();

                Log.d("quimicaT", "respuesta  getCurrentLikes user: " + responseStr);

                Looper.prepare();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            JSONObject myJson = new JSONObject(responseStr);

                            if (myJson.getString("success").equals("true")) {
                                String currentLikes = myJson.getString("currentLikes");

                                Preferences.putString("currentLikes",
                                        "" + currentLikes, activity);

                                Log.d("quimicaT", "wallas disponibles getCurrentLikes: "+currentLikes);

                                if(currentLikes.equals("0"))
                                {
                                    if (Preferences.containsKey("cards_game",activity))
                                    {
                                        String tmpCards = Preferences.getString("cards_game", activity);

                                        UsersResponse cardList = new Gson().fromJson(tmpCards,
                                                UsersResponse.class);

                                        // The snapshot is a full findNewPeople answer, and only
                                        // its profile list is used.
                                        data = cardList.usersProfiles;

                                        if (data.size() > 0) {
                                            ViewUtils.hide(noMatchesContainer);
                                            showCards(data);
                                        }
                                        else
                                        {
                                            loadCards();
                                        }
                                    }
                                    else
                                    {
                                        loadCards();
                                    }

                                }
                                else
                                {
                                    activity.setLikes(currentLikes);
                                    loadCards();
                                }
                            } else {
                                if (myJson.getInt("errorNum") == 100) {
                                    showSessionErrorDialog();
                                } else {
                                    AppHelper.showModalDialog(activity, "", activity.getResources().getString(R.string.check_internet));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, R.string.error_reponse_server,Toast.LENGTH_SHORT).show();
                        } finally {
                            response.body().close();
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
    }

    /**
     * Counts down the refill wait inside the timer dialog. CountDownTimer delivers onTick and
     * onFinish on the looper of the thread that created it, here the UI thread, so the text view
     * can be updated directly.
     */
    public class LikesCountDownTimer extends CountDownTimer {

        public TextView timerText;
        public Dialog dialog;

        public LikesCountDownTimer(long millisInFuture, long countDownInterval, TextView text, Dialog dialog) {
            super(millisInFuture, countDownInterval);
            timerText = text;
            this.dialog = dialog;
        }

        /**
         * At the end the display reads zero, the dialog closes and the activity's credits are set
         * with the arguments "" and "3".
         */
        @Override
        public void onFinish() {

            timerText.setText("00:00:00");

            if (dialog != null)
                dialog.dismiss();

            activity.setCredits("", "3");
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Minutes and seconds are remainders after whole hours and whole minutes, as in
            // showReloadLikesDialog, so the text never shows 60 or more in those fields.
            String hms = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
            timerText.setText(hms);
        }

    }
	
	/**
	 * ArrayAdapter over the caller's list. It keeps that reference, so removals made through the
	 * list appear after notifyDataSetChanged. Creating one also writes isFavorite with the value
	 * "100" to Preferences.
	 */
	public class CardAdapter extends ArrayAdapter<UserProfile> {
		
		public List<UserProfile> data;
		public MainActivity activity;
		public LayoutInflater inflater;
		
		public CardAdapter(List<UserProfile> arrayData, MainActivity activity)
		{
			super(activity, R.layout.item, arrayData);
			this.data = arrayData;
			this.activity = activity;
			inflater = LayoutInflater.from(this.activity);
			Preferences.putString("isFavorite", "100",GameFragment.this.activity);
		}

        /**
         * Reuses recycled rows through a ViewHolder stored as the view tag, so findViewById runs
         * only for newly inflated rows. For each profile the progress wheel shows until Picasso
         * reports success or error, and the gallery badge is hidden but keeps its space when
         * numGallery is 0.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder finalHolder;
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.item, parent, false);
                finalHolder = new ViewHolder();
                finalHolder.image = (ImageView)view.findViewById(R.id.cardImage);
                finalHolder.userText = (TextView)view.findViewById(R.id.txtNameUser);
                finalHolder.progressWheel = (ProgressWheel) view.findViewById(R.id.progressBarCard);
                finalHolder.galleryCount = (TextView)view.findViewById(R.id.txtGimgs);
                finalHolder.galleryImage = (ImageView)view.findViewById(R.id.imgGims);

                finalHolder.userText.setTypeface(FontUtils.getTypeface(activity));

                view.setTag(finalHolder);
            }
            else
                finalHolder = (ViewHolder)view.getTag();

            UserProfile user = getItem(position);

            if(user != null)
            {

                ViewUtils.show(finalHolder.progressWheel);

                // The callback hides the wheel on both outcomes, so it does not stay spinning over
                // an image that failed to load.
                Picasso.with(activity).load(user.img).into(finalHolder.image, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        ViewUtils.hide(finalHolder.progressWheel);
                    }

                    @Override
                    public void onError() {
                        ViewUtils.hide(finalHolder.progressWheel);
                    }
                });
                // The caption is the first name and the age, for example "Name, 27".
                finalHolder.userText.setText(user.firstName+", "+user.age);
                if(user.numGallery != 0)
                {
                    finalHolder.galleryCount.setText(""+user.numGallery);
                    ViewUtils.show(finalHolder.galleryImage);
                    ViewUtils.show(finalHolder.galleryCount);
                }
                else
                {
                    ViewUtils.makeInvisible(finalHolder.galleryImage);
                    ViewUtils.makeInvisible(finalHolder.galleryCount);
                }
            }
            return view;
        }
		
		/**
		 * Holds one row's views, so that getView can refill a recycled row without searching its
		 * view tree again.
		 */
		private class ViewHolder {
	       public ImageView image , galleryImage;
	       public TextView userText;
	       public TextView galleryCount;
           public ProgressWheel progressWheel;
	   }
		
	}

    /**
     * Shown when the server answers with errorNum 100. The exit button is hidden and outside taps
     * do not close the dialog, so the visible way out is accept, which dismisses it and logs out
     * to registration through AppHelper.
     */
    private void showSessionErrorDialog()
    {
        final NiftyDialogBuilder modal = NiftyDialogBuilder.getInstance(activity);
        modal.withTitle(null);
        modal.withMessage(null);
        modal.isCancelableOnTouchOutside(false);
        modal.withDialogColor(Color.TRANSPARENT);
        modal.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        modal.withDuration(400);
        modal.withEffect(Effectstype.Slidetop);
        modal.setCustomView(R.layout.modal_general, activity);

        TextView error = (TextView) modal.findViewById(R.id.text);
        error.setText(""+activity.getResources().getString(R.string.error_session));

        Button exitButton = (Button) modal.findViewById(R.id.exit);
        ViewUtils.hide(exitButton);
        Button acceptButton = (Button) modal.findViewById(R.id.accept);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modal.dismiss();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modal.dismiss();
                AppHelper.logoutToRegister(activity);
            }
        });

        modal.show();
    }

    /**
     * Toggles both buttons held by the activity; checkWaitTime uses it around its request.
     */
    public void setLikeButtonsEnabled(boolean isEnabled)
    {
        activity.heartIcon.setEnabled(isEnabled);
        activity.sideIcon.setEnabled(isEnabled);
    }

    //for get address
    private void requestGeocode(double lat, double lng) {
        // Geocodes on a background thread; GeocodeTask calls refreshCards when it finishes,
        // whatever the outcome.
        new GeocodeTask(lat, lng).execute(new String[0]);
    }

    //for get address
    public class GeocodeTask extends AsyncTask<String, Integer, Object> {
        /**
         * Coordinates captured at construction and read by lookupAddress on the background thread.
         */
        double latitude;
        double longitude;

        public GeocodeTask(double lat, double lon) {
            latitude = lat;
            longitude = lon;
        }

        /**
         * Runs inside doInBackground, keeping the blocking HTTP call in fetchAddressJson off the
         * UI thread, where Android does not allow network access.
         */
        protected String lookupAddress(String... params) {
            return fetchAddressJson(latitude, longitude).toString();
        }

        // stores city, country and province from the geocoding response, then reloads the cards
        protected void parseAddress(String address) {
            super.onPostExecute(address);

            // Runs on the UI thread from onPostExecute. Only the first type of each address
            // component is compared: locality fills city_user, country fills country_user with the
            // short name, and administrative_area_level_2 fills province. A failed request arrives
            // as "{}", whose missing status throws JSONException, so nothing is stored.
            if (address != null) {
                try {
                    JSONObject jsonObject = new JSONObject(address);
                    Log.d("quimicaT", "json: " + address);
                    String status = jsonObject.getString("status");
                    if (status.equalsIgnoreCase("OK")) {

                        // Only the first result is read; later results are ignored.
                        JSONObject item = jsonObject.getJSONArray("results").getJSONObject(0);

                        int size = item.getJSONArray("address_components").length();

                        for (int i = 0; i < size; i++) {
                            final JSONObject object = item.getJSONArray("address_components")
                                    .getJSONObject(i);
                            final String longName = object.getString("long_name");
                            final String shortName = object.getString("short_name");

                            final String types = object.getJSONArray("types").getString(0);

                            if (types.equalsIgnoreCase("locality")) {
                                Preferences.putString("city_user", "" + longName, activity);
                            }

                            if (types.equalsIgnoreCase("country")) {
                                Preferences.putString("country_user", "" + shortName, activity);
                            }

                            if (types.equalsIgnoreCase("administrative_area_level_2")) {
                                Preferences.putString("province", "" + longName, activity);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Outside the try, so the card search runs after a parsed answer and after a parse
            // error alike.
            refreshCards();
        }

        @Override
        protected Object doInBackground(String... params) {
            return lookupAddress(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            parseAddress((String) result);
        }
    }

    //for get address
    private JSONObject fetchAddressJson(double latitude, double longitude) {
        // Blocking GET with a 12000 ms connection timeout. Lines are joined without separators,
        // which JSON parsing tolerates. Network and parse errors are only logged and an empty
        // JSONObject is returned, so callers get an object in each case.
        String url = activity.getString(R.string.url_maps) + "/api/geocode/json?"
                + "key="+activity.getString(R.string.key_geocoding)
                + "&latlng=" + latitude + "," + longitude + "&sensor=false";
        HttpGet httpGet = new HttpGet(url);
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 12000);
        HttpClient client = new DefaultHttpClient(params);
        StringBuilder builder = new StringBuilder();
        try {
            HttpResponse response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 8);

            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject = new JSONObject(builder.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Stops location updates and disconnects the client, closes any GPS or timer dialog, and saves
     * the unswiped cards for onResume. The stack is written first. If clear_cards is "false" it
     * stays; any other non-null value deletes it and resets the flag to "false", and sendLike sets
     * that value to "true" when the stack runs out. An empty or null list saves nothing and leaves
     * what was stored before.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        Log.wtf("RTE","oooooooooonnnnnnnnn paused del juegooooooooo latitud "+latitude);

        // Updates are removed and the client disconnected only when one exists and is connected.
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);

            apiClient.disconnect();
        }

        if(alertDialog != null)
        {
            if(alertDialog.isShowing())
                alertDialog.dismiss();
        }

        if(timerDialog != null)
        {
            if(timerDialog.isShowing())
                timerDialog.dismiss();
        }

        if(data != null && data.size() > 0)
        {
            Log.wtf("RTE", "oooooooooonnnnnnnnn paused del juegooooooooo bbbbbbbbbbbbbbbbbbbbbbbbbbb");

            Preferences.putString("cards", new Gson().toJson(data), activity);

            if(Preferences.getString("clear_cards",activity) != null)
            {
                if(Preferences.getString("clear_cards",activity).equals("false"))
                {
                    Preferences.putString("cards", new Gson().toJson(data), activity);
                    Log.wtf("RTE", "oooooooooonnnnnnnnn paused del juegooooooooo guardando el estado de mis cartas");
                }
                else
                {
                    Log.wtf("RTE", "oooooooooonnnnnnnnn paused del juegooooooooo borrandoooooo el estado de las cartas");
                    Preferences.removeString("cards",activity);
                    Preferences.putString("clear_cards","false",activity);
                }
            }
        }
        else {
            Log.wtf("RTE", "oooooooooonnnnnnnnn paused del juegooooooooo NOOOOOOOOOOOOO guardando el estado de mis cartas");
        }
    }
}
