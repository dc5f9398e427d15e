/*
 * Shows another user's profile as a frameless dialog. onCreateView inflates the layout and
 * bindViews looks up the widgets, then onViewCreated starts loadProfile and wires the buttons
 * according to mode. loadProfile posts the session token to the server's getProfile endpoint with
 * OkHttp and, back on the UI thread through the activity, fills in the photo pager, name, city,
 * status, four trait bars, favorite look and match icon from the Gson-parsed reply. The fields
 * requestState, isPrivate and favoriteState, set from that reply, then decide what the chat and
 * favorite buttons do; before the reply arrives they hold their initial values. Favorite changes
 * and user reports go to their own endpoints through setFavorite and reportUser, and failed
 * replies end in a modal or a toast.
 */
package com.android.slidingmenu.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.Analitycs.MyApplication;
import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.activities.ImageViewerDialog;
import com.android.slidingmenu.adapters.ProfileListAdapter;
import com.android.slidingmenu.adapters.ReportAdapter;
import com.android.slidingmenu.model.ReportReasonItem;
import com.android.slidingmenu.model.ProfileResponse;
import com.android.slidingmenu.util.AnimationHelper;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.TouchImageView;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.androidpushnotifications.ChatFragment;
import com.talrodor.flamer.model.PhotoInfo;
import com.talrodor.flamer.model.UserProfile;
import com.appyvet.rangebar.RangeBar;
import com.squareup.picasso.Picasso;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.quimica.android.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment for one user's profile; the activity, user, mode and optional parent list
 * adapter come from the constructors, and everything else is filled in by bindViews and the
 * getProfile reply.
 */
public class ProfileFragment extends DialogFragment {

	public Button backButton;
	public RelativeLayout backContainer;
	public ImageView favoriteButton;
	public ImageView chatButton;
	/**
	 * List adapter notified after a profile loads, because loadProfile writes age and chatStatusId
	 * back into the user object the list may also hold.
	 */
	public ProfileListAdapter parentAdapter;
	/**
	 * Profile shown here; loadProfile reads its userId and writes age and chatStatusId into it, so
	 * any other holder of the same object sees those updates.
	 */
	public UserProfile user;

	public TextView nameText;
	public TextView cityText;
	public TextView statusText;
	public TextView dulceText;
	public TextView apasionadaText;
	public TextView atrevidaText;
	public TextView traviesaText;

	public ImageView matchIcon;

	public RelativeLayout actionBarContainer;
	public RelativeLayout galleryContainer;

	public ViewPager photoPager;
	public ProgressWheel photoProgress;

	public RangeBar dulceBar;
	public RangeBar apasionadaBar;
	public RangeBar atrevidaBar;
	public RangeBar traviesaBar;

	public TextView dulceCountText;
	public TextView apasionadaCountText;
	public TextView atrevidaCountText;
	public TextView traviesaCountText;

	public View rootView;

	public LinearLayout descriptionContainer;

	public ProgressBar detailProgress;

	/**
	 * Host activity, used for resources, preferences, dialogs, fragmentManager and runOnUiThread;
	 * set by a constructor or, when null, from getActivity() in onCreateView.
	 */
	public MainActivity activity;

	/**
	 * 1 means the next favorite click adds the user and 2 means it removes them; the value is sent
	 * to setFavorite as the isFavorite field and flipped only when the server reports success.
	 */
	public int favoriteState;

	public ImageView reportButton;

	/**
	 * Built from AppHelper.getReportReasonsDetailed when a profile loads, in the same step that
	 * first shows the report button.
	 */
	public ReportAdapter reportAdapter;

	/**
	 * Chooses the initial look in onViewCreated: 1, 4 and 5 hide the match icon and follow
	 * user.isFavorite, 2 forces the favorite look, and 3 shows the match icon and lets the chat
	 * button open the chat directly; 0 matches no case.
	 */
	public int mode = 0;

	/**
	 * Filled from the getProfile reply; allPhotos holds the first personal photo followed by the
	 * gallery and is what the pager shows when the gallery is not empty.
	 */
	public ArrayList<PhotoInfo> galleryPhotos = new ArrayList<PhotoInfo>();
	public ArrayList<PhotoInfo> personalPhotos = new ArrayList<PhotoInfo>();
	public ArrayList<PhotoInfo> allPhotos = new ArrayList<PhotoInfo>();
	/**
	 * True when the reply has match equal to 1; the chat button then opens the chat without
	 * looking at requestState.
	 */
	public boolean isPrivate = false;

	/**
	 * Chat status copied from the reply's chatStatusId; it stays -1 until a profile loads, which
	 * sends a chat-button click outside mode 3 and without a match to the default branch and
	 * showSendMessageDialog.
	 */
	public int requestState = -1;

	/**
	 * Used when the framework recreates the fragment; activity is then taken from getActivity()
	 * and user stays null, so onViewCreated does not call loadProfile.
	 */
	public ProfileFragment(){

	}

	/**
	 * Without a mode, mode stays 0, which matches no case in onViewCreated, so no favorite look is
	 * set until the profile reply arrives.
	 */
	public ProfileFragment(MainActivity activity, UserProfile user){
		this.activity = activity;
		this.user = user;
	}

	public ProfileFragment(MainActivity activity, UserProfile user , int mode){
		this.activity = activity;
		this.user = user;
		this.mode = mode;
	}

	/**
	 * The only constructor that sets parentAdapter, which loadProfile notifies after updating
	 * user.
	 */
	public ProfileFragment(MainActivity activity, UserProfile user , int mode, ProfileListAdapter parentAdapter){
		this.activity = activity;
		this.user = user;
		this.mode = mode;
		this.parentAdapter = parentAdapter;
	}

	/**
	 * Modal with cancel and accept buttons; accept closes both the modal and this fragment and
	 * plays the scale_cake animation on the activity's heartIcon, and sends no request itself.
	 * setCancelable(false) keeps back and outside taps from closing it.
	 */
	private void showSendMessageDialog(){

		final Dialog dialog = new Dialog(activity,R.style.PauseDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.modal_general);

		TextView title=(TextView) dialog.findViewById(R.id.title);
		title.setText("Enviar Mensaje");

		TextView text=(TextView) dialog.findViewById(R.id.text);
		text.setText("Para enviarle un mensaje a "+user.firstName+" envíale un Hay Quimia y espera a ver si te quiere conocer.");

		Button exit=(Button) dialog.findViewById(R.id.exit);
		exit.setText(""+activity.getResources().getString(R.string.cancel));

		Button accept=(Button) dialog.findViewById(R.id.accept);
		accept.setText("ENVIAR HAY QUIMICA");

		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		accept .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				goBack();
				Animation scale= AnimationUtils.loadAnimation(activity, R.anim.scale_cake);
				activity.heartIcon.startAnimation(scale);

			}
		});

		dialog.show();
	}


	/**
	 * Maps the user's isFavorite flag to a look and the next action: 1 gives the favorite look and
	 * favoriteState 2, so the next click removes; any other value gives the plain look and
	 * favoriteState 1.
	 */
	private void updateFavoriteState(){

		if(user.isFavorite==1){
			showFavorite();
			favoriteState=2;
		}else{
			showNotFavorite();
			favoriteState=1;
		}

	}


	/**
	 * Shows the list of report reasons; tapping a row shows the progress bar inside that row and,
	 * after 200 ms, calls reportUser with the chosen reason's id, passing the bar and the dialog
	 * so the reply can hide and close them.
	 */
	private void showReportDialog(final String userId) {

		final Dialog dialog = new Dialog(activity, R.style.PauseDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_report_user);

		TextView txtTitleReport = (TextView) dialog
				.findViewById(R.id.txtTitleReport);
		final ListView reportList = (ListView) dialog
				.findViewById(R.id.listReport);
		txtTitleReport.setTypeface(FontUtils.getTypeface(activity));

		if (reportAdapter != null) {
			reportList.setAdapter(reportAdapter);
		}

		reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int index,
									long arg3) {
				final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBarReportUser);

				ViewUtils.show(progressBar);

				final ReportReasonItem itemSelected	= (ReportReasonItem) reportList
						.getItemAtPosition(index);

				// The Handler is created inside the click callback on the UI thread, so the
				// delayed report call also runs on the UI thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {

						reportUser(userId, itemSelected.id, progressBar,dialog);

					}
				}, 200);
			}
		});

		dialog.show();

	}

	/**
	 * Opens the chat dialog with code 4 and no link back to this fragment, unlike the chat
	 * button's match path, which passes code 3 and this fragment.
	 */
	public void openChat() {
		ChatFragment chatFragment = new ChatFragment(activity, user,4);

		chatFragment.show(activity.fragmentManager, "ChatActivity.TAG");

	}

	/**
	 * Closes this dialog fragment; used by both back controls, the send-message modal and the
	 * profile-not-found modal.
	 */
	public void goBack() {
		dismiss();
	}

	/**
	 * Plain look: white header, gray back arrow, colored name and the empty heart.
	 */
	public void showNotFavorite(){
		actionBarContainer.setBackgroundResource(R.drawable.cabecera_blanca);
		backButton.setBackgroundResource(R.drawable.arrow_back_gray);
		nameText.setTextColor(Color.parseColor("#e2156c"));
		favoriteButton.setImageResource(R.drawable.corazon_off);
	}

	/**
	 * Favorite look: red header, white back arrow and name, gray city text and the filled heart.
	 */
	public void showFavorite(){
		actionBarContainer.setBackgroundResource(R.drawable.cabecera_roja);
		backButton.setBackgroundResource(R.drawable.arrow_back);
		nameText.setTextColor(Color.parseColor("#ffffff"));
		cityText.setTextColor(Color.parseColor("#c3c3c3"));

		favoriteButton.setImageResource(R.drawable.corazon_on);
	}

	/**
	 * Looks up every widget in rootView, so it must run after the inflate in onCreateView and
	 * before anything reads these fields. The report button starts hidden and the favorite button
	 * disabled; loadProfile shows and enables them once a profile arrives.
	 */
	public void bindViews(){
		matchIcon = (ImageView)rootView.findViewById(R.id.fire_detail_match);
		favoriteButton = (ImageView)rootView.findViewById(R.id.imgFavorite);
		reportButton = (ImageView) rootView.findViewById(R.id.imgReport);
		ViewUtils.hide(reportButton);
		favoriteButton.setEnabled(false);
		nameText = (TextView)rootView.findViewById(R.id.name_user);
		cityText = (TextView)rootView.findViewById(R.id.city);
		statusText = (TextView)rootView.findViewById(R.id.personalStatus);
		dulceText = (TextView) rootView.findViewById(R.id.txtDulce);
		apasionadaText = (TextView) rootView.findViewById(R.id.txtApasionada);
		atrevidaText = (TextView) rootView.findViewById(R.id.txtAtrevida);
		traviesaText = (TextView) rootView.findViewById(R.id.txtTraviesa);
		backButton = (Button)rootView.findViewById(R.id.btn_back);
		chatButton = (ImageView)rootView.findViewById(R.id.btn_chat);
		actionBarContainer = (RelativeLayout) rootView.findViewById(R.id.containerActionBarTop);
		galleryContainer = (RelativeLayout) rootView.findViewById(R.id.containerGalleryPhotos);
		photoPager = (ViewPager) rootView.findViewById(R.id.viewpagerUserProfile);
		photoProgress = (ProgressWheel) rootView.findViewById(R.id.progressBarLoadImage);
		nameText.setTypeface(FontUtils.getTypeface(activity));
		cityText.setTypeface(FontUtils.getTypeface(activity));
		statusText.setTypeface(FontUtils.getTypeface(activity));
		dulceText.setTypeface(FontUtils.getTypeface(activity));
		apasionadaText.setTypeface(FontUtils.getTypeface(activity));
		atrevidaText.setTypeface(FontUtils.getTypeface(activity));
		traviesaText.setTypeface(FontUtils.getTypeface(activity));
		backContainer = (RelativeLayout) rootView.findViewById(R.id.containerButtonBack);
		dulceBar = (RangeBar) rootView.findViewById(R.id.rangebar_dulce);
		apasionadaBar = (RangeBar) rootView.findViewById(R.id.rangebar_apasionada);
		atrevidaBar = (RangeBar) rootView.findViewById(R.id.rangebar_atrevida);
		traviesaBar = (RangeBar) rootView.findViewById(R.id.rangebar_traviesa);
		descriptionContainer = (LinearLayout) rootView.findViewById(R.id.containerDescription);
		detailProgress = (ProgressBar) rootView.findViewById(R.id.progressBarLoadImageDetail);
		dulceCountText = (TextView) rootView.findViewById(R.id.txtNumberDulce);
		apasionadaCountText = (TextView) rootView.findViewById(R.id.txtNumberApasionada);
		atrevidaCountText = (TextView) rootView.findViewById(R.id.txtNumberAtrevida);
		traviesaCountText = (TextView) rootView.findViewById(R.id.txtNumberTraviesa);

		// Each trait bar consumes every touch event, so the bars only display the values set
		// through AppHelper.styleRangeBar and cannot be dragged.
		dulceBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		apasionadaBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});


		atrevidaBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		traviesaBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without attaching to container; the fragment adds the returned view itself.
		rootView = inflater.inflate(R.layout.detail_profile_fragment, container, false);

		// With the no-argument constructor, activity is null. It is then taken from getActivity() and cast,
		// so the host must be a MainActivity.
		if(activity==null){
			activity = (MainActivity)getActivity();
		}

		bindViews();
		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// loadProfile hands its reply to runOnUiThread from a background thread, so that work runs
		// after this method returns and, on a successful reply, overwrites the favorite look and
		// match icon chosen by the switch below.
		if(user!=null){
			loadProfile(user.userId);
		}
		switch (mode) {
		case 1:
			ViewUtils.hide(matchIcon);
			updateFavoriteState();

			break;
		case 2: // favorite
			ViewUtils.hide(matchIcon);
			showFavorite();
			actionBarContainer.setBackgroundResource(R.drawable.cabecera_roja);
			favoriteButton.setImageResource(R.drawable.corazon_on);
			favoriteState = 2;
			break;

		case 3:

			ViewUtils.show(matchIcon);
			chatButton.setEnabled(true);
			updateFavoriteState();

			break;
		case 4:
			ViewUtils.hide(matchIcon);
			updateFavoriteState();

			break;
		case 5:
			ViewUtils.hide(matchIcon);
			updateFavoriteState();
			break;
		}




		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// The container around the arrow also goes back, so a tap just beside the arrow still
		// closes the fragment.
		backContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();

			}
		});

		chatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a match (isPrivate) or in mode 3 the chat opens at once, with this fragment
				// passed to the ChatFragment; otherwise the outcome depends on who sent the
				// request and on requestState.
				if(mode==3 || isPrivate==true){
					if(user!=null){

						ChatFragment chatFragment = new ChatFragment(activity,user,3,ProfileFragment.this);
						chatFragment.show(activity.fragmentManager, "ChatActivity.TAG");

					}else{
						Toast.makeText(ProfileFragment.this.activity,R.string.try_again,Toast.LENGTH_SHORT).show();
					}
				}else{

					// Used only for the waiting message when this user sent the request: "1" picks
					// the wording ending in ella, any other value the one ending in él.
					String genre= Preferences.getString("genere",activity);

					// When the other user sent the request, statuses 0, 1 and 2 all open the chat,
					// 3 shows a rejection text chosen by user.meRejected, and any other value,
					// including -1 before the profile loads, offers the send-message modal.
					if(user.requestToMe){
						switch (requestState) {
						case 0:
							openChat();
							break;
						case 1: //esperando por ellos
							openChat();
							break;
						case 2:
							openChat();
							break;
						case 3: //me rechazaron o yo rechace
							String message= "";
							if(user.meRejected){
								message=message+ activity.getString(R.string.you_rejected_chat)+"";
							}else{
								message=message+activity.getString(R.string.request_rejected)+"";}
							AppHelper.showModalDialog(activity, "", message);

							break;

						default:
							showSendMessageDialog();
							break;
						}

					}else{

						// When this user sent the request, status 1 shows a waiting message
						// instead of opening the chat; 0 and 2 open it, and 3 and other values
						// behave as in the branch above.
						switch (requestState) {
						case 0:
							openChat();
							break;
						case 1: //esperando por ellos
							String message = "";

							if(genre.equals("1")){
								message="Tu mensaje fue enviado a "+user.firstName
										+", debes esperar a que responda, para poder hablar con ella.";
							}else{
								message="Tu mensaje fue enviado a "+user.firstName
										+", debes esperar a que responda, para poder hablar con él.";
							}
							AppHelper.showModalDialog(activity, "", message);
							break;
						case 2:
							openChat();
							break;
						case 3: //me rechazaron o yo rechace
							String messageT="";
							if(user.meRejected){
								messageT=messageT+activity.getString(R.string.you_rejected_chat)+"";
							}else{
								messageT=messageT+activity.getString(R.string.request_rejected)+"";}
							AppHelper.showModalDialog(activity, "", messageT);
							break;

						default:
							showSendMessageDialog();
							break;
						}

					}


				}
			}
		});

		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays disabled until setFavorite's reply is parsed, so a second tap cannot send
				// another request with the old favoriteState.
				favoriteButton.setEnabled(false);

				// add
				if(favoriteState==1){
					// The first add ever shows an explanatory modal; storing "Y" under
					// first_favorite keeps it from showing again. In both cases the look changes
					// before the server replies.
					if(!Preferences.containsKey("first_favorite", activity)){
						Preferences.putString("first_favorite", "Y", activity);
						AppHelper.showModalDialog(activity, "", activity.getResources().getString(R.string.message_add_favorite_first_time)+" "+ user.firstName
								+" "+ activity.getResources().getString(R.string.message_add_favorite_first_time2));
						ProfileFragment.this.showFavorite();

					}else{
						ProfileFragment.this.showFavorite();

					}

				// remove
				}else{
					
					// Same once-only explanation for the first removal, keyed by
					// delete_first_favorite.
					if(!Preferences.containsKey("delete_first_favorite", activity)){
						Preferences.putString("delete_first_favorite", "Y", activity);
						AppHelper.showModalDialog(activity, "", activity.getResources().getString(R.string.message_delete_favorite_first_time)+" "+ user.firstName
								+"!\n"+ activity.getResources().getString(R.string.message_delete_favorite_first_time2));
						ProfileFragment.this.showNotFavorite();
						
					}else{
						ProfileFragment.this.showNotFavorite();
					}

				}

				if(user!=null){
					// favoriteState still holds the pre-click value here, so state 1 sends
					// isFavorite "1" (add) and state 2 sends "2" (remove); the state itself only
					// changes in setFavorite's reply.
					setFavorite(user.userId, ""+favoriteState, favoriteButton);
				}


			}
		});

		// The report button is hidden until a profile loads, and reportAdapter is set in that same
		// step, so the list has its adapter whenever this click can happen.
		reportButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showReportDialog(user.userId);
			}
		});
	}

	/**
	 * Posts the session token, the other user's id and the reason code to the server's reportUser
	 * endpoint; OkHttp runs the callbacks on a background thread, so all view and dialog work is
	 * passed to runOnUiThread.
	 */
	public void reportUser(final String userId, final int reportCode,
						   final ProgressBar progressBar, final Dialog dialog) {

		OkHttpClient client = new OkHttpClient();

		FormBody formBody = new FormBody.Builder()
				.add("sessionToken", "" + Preferences.getString("sessionToken", activity))
				.add("otherUserId", ""+userId)
				.add("categoryId", ""+reportCode)
				.build();

		Request request = new Request.Builder()
				.url(activity.getString(R.string.url_server) + "/api/reportUser")
				.post(formBody)
				.build();

		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call arg0, final IOException e) {
				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ViewUtils.hide(progressBar);

						AppHelper.showModalDialog(activity, "", activity.getResources().getString(R.string.check_internet));

					}
				});

				Looper.myLooper().quit();
				Looper.loop();
			}

			@Override
			public void onResponse(Call arg0, final Response response) throws IOException {
				// The body is read on the background thread; the UI runnable only parses the
				// string already read.
				final String myResponse = response.body().string();
				Log.d("quimicaT", "respuesta  report user: " + myResponse);

				Looper.prepare();

				if (response.isSuccessful()) {

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							try {

								// The reason list is closed and the row's progress hidden before
								// parsing, so any 2xx reply closes it, whether or not it parses.
								dialog.dismiss();
								ViewUtils.hide(progressBar);

								JSONObject json = new JSONObject(myResponse);
								// A success value of "true" confirms the report, any other value
								// is shown as already reported, and a reply that is not valid JSON
								// is still shown as received.
								if (json.getString("success").equals("true")) {
									
									showReportResult(""+activity.getResources().getString(R.string.report_receiver));
									
								} else {
									showReportResult("Ya ha sido reportado.");
								}

							} catch (JSONException e) {
								e.printStackTrace();
								showReportResult(""+activity.getResources().getString(R.string.report_receiver));
							} finally {
								response.body().close();
							}
						}
					});

				} else {
					// On a non-2xx status only a toast appears; the reason dialog and the row's
					// progress bar stay as they are.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, R.string.check_internet, Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		});

	}

	/**
	 * Sends the add or remove choice to setUserFavorite; isFavorite is "1" to add and "2" to
	 * remove, matching favoriteState at the time of the click. The click handler already changed
	 * the look, so this reply either commits favoriteState or restores the previous look.
	 */
	public void setFavorite(final String userId,final String isFavorite,final ImageView favoriteButton){

		OkHttpClient client = new OkHttpClient();

		FormBody formBody = new FormBody.Builder()
				.add("sessionToken", "" + Preferences.getString("sessionToken", activity))
				.add("otherUserId", ""+userId)
				.add("isFavorite", ""+isFavorite)
				.build();

		Request request = new Request.Builder()
				.url(activity.getString(R.string.url_server) + "/api/setUserFavorite")
				.post(formBody)
				.build();

		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call arg0, final IOException e) {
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

			@Override
			public void onResponse(Call arg0, final Response response) throws IOException {
				final String myResponse = response.body().string();
				Looper.prepare();

				if (response.isSuccessful()) {

					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								JSONObject json = new JSONObject(myResponse);

								// On success the state flips so the next click does the opposite:
								// sending "1" leaves favoriteState 2 and sending "2" leaves it 1.
								// The request_favorites preference is also removed.
								if (json.getString("success").equals("true")) {
									Preferences.removeString("request_favorites", activity);

									if (isFavorite.equals("1")) {
										favoriteState = 2;// favorite state has to change to delete
									} else {
										favoriteState = 1;// favorite state has to change to add
									}

								} else {

									// When the server refuses, the look set by the click is
									// undone, and favoriteState keeps its old value, which matches
									// the restored look.
									if (isFavorite.equals("1")) {
										showNotFavorite();
									} else {
										showFavorite();
									}

								}

								// Within this callback only a parsed reply re-enables the button;
								// an exception or a non-2xx status leaves it disabled.
								favoriteButton.setEnabled(true);

							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(activity,R.string.try_again,Toast.LENGTH_SHORT).show();
							} finally {
								response.body().close();
							}
						}
					});

				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity,R.string.try_again,Toast.LENGTH_SHORT).show();
						}
					});
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		});

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Frameless style with the Holo light theme, set in onCreate so it is in place before the
		// dialog is built.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_DarkActionBar);
	}

	/**
	 * Confirmation modal after a report, titled with the given text and closed only through its
	 * button. The stored genre picks the picture: "1" shows denunciado_chica and any other value,
	 * including a missing key turned into text by the leading empty string, shows
	 * denunciado_chico.
	 */
	public void showReportResult(String msgTitle){

		final Dialog dialog = new Dialog(activity,R.style.PauseDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_confirm_report);

		TextView txtTitleReport=(TextView) dialog.findViewById(R.id.txtTitleReport);
		txtTitleReport.setTypeface(FontUtils.getTypeface(activity));
		txtTitleReport.setText(""+msgTitle);

		String genre= "" + Preferences.getString("genere", activity);

		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		ImageView imgPerson = (ImageView) dialog.findViewById(R.id.imgReportPerson);

		int resMan= R.drawable.denunciado_chico;
		int resWoman= R.drawable.denunciado_chica;

		if(genre.equals("1")){
			imgPerson.setImageResource(resWoman);
		}else{
			imgPerson.setImageResource(resMan);
		}

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Fetches the profile for the session token and the other user's id from getProfile and fills
	 * the screen from the reply. The photo progress wheel stays visible until a 2xx reply is
	 * handled; a network failure leaves it showing and opens a check-internet modal.
	 */
	public void loadProfile(final String userId) {
		ViewUtils.show(photoProgress);

		OkHttpClient client = new OkHttpClient();

		FormBody formBody = new FormBody.Builder().add("sessionToken", "" + Preferences.getString("sessionToken", activity))
				.add("idOtherUser", "" + userId)
				.build();

		Request request = new Request.Builder().url(activity.getString(R.string.url_server) + "/api/getProfile")
				.post(formBody)
				.build();

		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call arg0, final IOException e) {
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

			@Override
			public void onResponse(Call arg0, final Response response) throws IOException {

				final String myResponse = response.body().string();

				Log.d("quimicaT", "data profile: " + myResponse);
				Looper.prepare();
				if (response.isSuccessful()) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							try {
								ViewUtils.hide(photoProgress);

								// Gson maps the whole JSON reply onto ProfileResponse; any error
								// from here to the end of the block falls to the catch below,
								// which shows the profile-not-found modal.
								ProfileResponse profileResponse = new com.google.gson.Gson().fromJson(myResponse,ProfileResponse.class);

								if(profileResponse.success){

									requestState = profileResponse.chatStatusId;
									// age arrives as text; a value that is not a number throws
									// NumberFormatException and ends in the not-found modal. user
									// is updated before parentAdapter is notified, so the list
									// redraws with the new age and chat status.
									user.age= Integer.parseInt(profileResponse.age);
									user.chatStatusId=requestState;

									if(parentAdapter!=null){
										parentAdapter.notifyDataSetChanged();
									}

									ViewUtils.show(chatButton);
									AnimationHelper.animateIn(chatButton, 200);

									galleryPhotos.clear();
									galleryPhotos = profileResponse.galleryImages;

									personalPhotos.clear();
									personalPhotos = profileResponse.personalImages;

									// With a non-empty gallery the pager shows the first personal
									// photo followed by the gallery: personal [p0, p1] and gallery
									// [g0, g1] give p0, g0, g1. allPhotos is rebuilt only when
									// that first personal photo is non-null. With no gallery, all
									// personal photos are shown.
									if(galleryPhotos!=null && galleryPhotos.size()>0){
										if(personalPhotos.get(0)!=null){
											allPhotos.clear();

											allPhotos.add(0, personalPhotos.get(0));
											allPhotos.addAll(galleryPhotos);
										}

										ProfilePhotoAdapter adapterPager = new ProfilePhotoAdapter(activity,allPhotos);
										photoPager.setAdapter(adapterPager);

										// CirclePageIndicator.setViewPager needs the pager to have
										// an adapter, so the indicator is bound after setAdapter.
										CirclePageIndicator indicator = (CirclePageIndicator)rootView.findViewById(R.id.titlesUserProfile);
										indicator.setViewPager(photoPager);

									}else{

										ProfilePhotoAdapter adapterPager = new ProfilePhotoAdapter(activity,personalPhotos);
										photoPager.setAdapter(adapterPager);

										CirclePageIndicator indicator = (CirclePageIndicator)rootView.findViewById(R.id.titlesUserProfile);
										indicator.setViewPager(photoPager);

									}

									// The report button appears and reportAdapter is built in the
									// same UI-thread runnable, so no report click can happen
									// between them.
									ViewUtils.show(reportButton);

									reportAdapter = new ReportAdapter(activity, AppHelper.getReportReasonsDetailed(activity));

									int match = profileResponse.match;

									// A match shows the icon and sets isPrivate, which the chat
									// button treats like mode 3.
									if(match==1){
										ViewUtils.show(matchIcon);
										isPrivate=true;
									}else{
										isPrivate=false;
										ViewUtils.hide(matchIcon);
									}

									// Enabled here, while favoriteState is set a few lines below
									// in the same runnable, so no click can run with the old state
									// in between.
									favoriteButton.setEnabled(true);
									// For example name N and age "28" give "N, 28 " followed by
									// the age string resource and a space.
									nameText.setText(profileResponse.name+", "+profileResponse.age+ " "+activity.getResources().getString(R.string.age)+" ");
									cityText.setText(""+profileResponse.city);
									
									// A null or empty city
									// hides the line so no blank row takes space.
									int cityVisibility= profileResponse.city ==null || profileResponse.city.length()<=0 ? View.GONE : View.VISIBLE;
									cityText.setVisibility(cityVisibility);

									// The server's favorite flag overrides whatever mode chose in
									// onViewCreated, with the same mapping as updateFavoriteState:
									// 1 gives favoriteState 2.
									if(profileResponse.favorite==1){
										showFavorite();
										favoriteState = 2;
									}else{
										showNotFavorite();
										favoriteState = 1;
									}


									// showStatusMessage also sets the four trait labels, so with
									// an empty personalStatus those labels keep the text from the
									// layout.
									if(!profileResponse.personalStatus.isEmpty()){
										showStatusMessage(profileResponse.personalStatus);
									}

									// description is JSON array text whose first four objects hold
									// the dulce, apasionada, atrevida and traviesa values as
									// numeric strings under "value". Fewer than four entries or a
									// non-numeric value throws and ends in the not-found modal
									// after the fields above have been filled.
									if(profileResponse.description!=null ){


										JSONArray descriptionJson = new JSONArray(profileResponse.description);

										if(descriptionJson!=null){

											JSONObject dulceObject = descriptionJson.getJSONObject(0);
											JSONObject apasionadaObject = descriptionJson.getJSONObject(1);
											JSONObject atrevidaObject = descriptionJson.getJSONObject(2);
											JSONObject traviesaObject = descriptionJson.getJSONObject(3);

											int dulceInt = Integer.parseInt(dulceObject.getString("value"));
											int apasionadaInt = Integer.parseInt(apasionadaObject.getString("value"));
											int atrevidaInt = Integer.parseInt(atrevidaObject.getString("value"));
											int traviesaInt = Integer.parseInt(traviesaObject.getString("value"));

											AppHelper.styleRangeBar(dulceBar, dulceInt, false,true);
											AppHelper.styleRangeBar(apasionadaBar, apasionadaInt, false,true);
											AppHelper.styleRangeBar(atrevidaBar, atrevidaInt, false,true);
											AppHelper.styleRangeBar(traviesaBar, traviesaInt, false,true);

											dulceCountText.setText(""+dulceInt);
											apasionadaCountText.setText(""+apasionadaInt);
											atrevidaCountText.setText(""+atrevidaInt);
											traviesaCountText.setText(""+traviesaInt);
										}else{

											int dulceInt = 5;
											int apasionadaInt = 6;
											int atrevidaInt = 4;
											int traviesaInt = 3;

											AppHelper.styleRangeBar(dulceBar, dulceInt, false,true);
											AppHelper.styleRangeBar(apasionadaBar, apasionadaInt, false,true);
											AppHelper.styleRangeBar(atrevidaBar, atrevidaInt, false,true);
											AppHelper.styleRangeBar(traviesaBar, traviesaInt, false,true);

											dulceCountText.setText(""+dulceInt);
											apasionadaCountText.setText(""+apasionadaInt);
											atrevidaCountText.setText(""+atrevidaInt);
											traviesaCountText.setText(""+traviesaInt);
										}

									}else{

										// A null description shows the fixed values 5, 6, 4 and 3
										// on the four bars and their count texts.
										int dulceInt = 5;
										int apasionadaInt = 6;
										int atrevidaInt = 4;
										int traviesaInt = 3;

										AppHelper.styleRangeBar(dulceBar, dulceInt, false,true);
										AppHelper.styleRangeBar(apasionadaBar, apasionadaInt, false,true);
										AppHelper.styleRangeBar(atrevidaBar, atrevidaInt, false,true);
										AppHelper.styleRangeBar(traviesaBar, traviesaInt, false,true);

										dulceCountText.setText(""+dulceInt);
										apasionadaCountText.setText(""+apasionadaInt);
										atrevidaCountText.setText(""+atrevidaInt);
										traviesaCountText.setText(""+traviesaInt);

									}

									// The trait section becomes visible only on this success path.
									ViewUtils.show(descriptionContainer);

								}else{
									// A success flag of false shows the not-found modal, whose
									// only visible button also closes this fragment.
									showProfileNotFound(user.firstName);
								}

							} catch (Exception e) {
								e.printStackTrace();
								showProfileNotFound(user.firstName);

							} finally {
								response.body().close();
							}

						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, R.string.check_internet, Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
				Looper.myLooper().quit();
				Looper.loop();

			}
		});
	}

	/**
	 * Uses the general modal with its exit button hidden and setCancelable(false), so accept,
	 * which closes both the modal and this fragment, is the only way out.
	 */
	public void showProfileNotFound(String userName){


		final Dialog dialog = new Dialog(activity,R.style.PauseDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		dialog.setContentView(R.layout.modal_general);

		TextView text=(TextView) dialog.findViewById(R.id.text);
		text.setText("Upps.. no hemos podido encontrar el perfil de "+userName+", intentalo más tarde.");

		Button exit=(Button) dialog.findViewById(R.id.exit);
		ViewUtils.hide(exit);

		Button accept=(Button) dialog.findViewById(R.id.accept);

		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		accept .setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				dialog.dismiss();
				goBack();
			}
		});

		dialog.show();

	}

	/**
	 * Parses state as an integer, so a non-numeric status throws to loadProfile's catch. The
	 * stored genre, "1" when the key is missing, picks the wording: 10 and 12 have one text each,
	 * while 11 and every other number use invite_to_exit for genre "2" and invite_to_dinner
	 * otherwise; "11" with genre "2" shows invite_to_exit.
	 */
	public void showStatusMessage(String state) {
		int stateMessage = Integer.parseInt(state);
		String genre;

		if(Preferences.containsKey("genere", activity)){
			genre= Preferences.getString("genere",activity);
		}else{
			genre="1";
		}


		switch (stateMessage) {
		case 10:
			statusText.setText(activity.getResources().getString(R.string.chat));
			break;
		case 11:
			if(genre.equals("2")){
				statusText.setText(activity.getResources().getString(R.string.invite_to_exit));
			}else{
				statusText.setText(activity.getResources().getString(R.string.invite_to_dinner));

			}

			break;
		case 12:
			statusText.setText(activity.getResources().getString(R.string.skip_preliminaries));
			break;
		default:
			if(genre.equals("2")){
				statusText.setText(activity.getResources().getString(R.string.invite_to_exit));
			}else{
				statusText.setText(activity.getResources().getString(R.string.invite_to_dinner));

			}
		}

		// Genre "2" switches each of the four trait labels to its alternate string; any other
		// value uses sweet, passionate, bold and naughty.
		if(genre.equals("2")){
			dulceText.setText(activity.getResources().getString(R.string.romantic));
		}else{
			dulceText.setText(activity.getResources().getString(R.string.sweet));

		}

		if(genre.equals("2")){
			apasionadaText.setText(activity.getResources().getString(R.string.retailer));
		}else{
			apasionadaText.setText(activity.getResources().getString(R.string.passionate));

		}

		if(genre.equals("2")){
			atrevidaText.setText(activity.getResources().getString(R.string.daring));
		}else{
			atrevidaText.setText(activity.getResources().getString(R.string.bold));

		}

		if(genre.equals("2")){
			traviesaText.setText(activity.getResources().getString(R.string.seductive));
		}else{
			traviesaText.setText(activity.getResources().getString(R.string.naughty));

		}




		// The status text animates in only after its wording and the labels are set.
		AnimationHelper.animateIn(statusText, 200);

	}

	/**
	 * Pages through the list it is given, one zoomable image per page, showing a lock overlay on
	 * photos whose isPrivate is "1" and opening ImageViewerDialog for the others. It keeps the
	 * given list itself, not a copy.
	 */
	class ProfilePhotoAdapter extends PagerAdapter{

		LayoutInflater inflater;
		Context context;

		ArrayList<PhotoInfo> photos  = new ArrayList<PhotoInfo>();

		public ProfilePhotoAdapter(Context context, ArrayList<PhotoInfo> photos) {
			this.photos=photos;
			this.context = context;
			this.inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The object compared is the view returned from instantiateItem, cast to
			// FrameLayout. The root of pic_viewpager_page must be a FrameLayout, or this cast and
			// the one in removeView throw ClassCastException.
			return view == ((FrameLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {

			View itemView = inflater.inflate(R.layout.pic_viewpager_page, container,false);

			final TouchImageView iv = (TouchImageView) itemView.findViewById(R.id.user_gallery_detail_viewflow_item_imagen);
			// Zoom is capped at four times; CENTER_CROP fills the page with the image and crops
			// what does not fit.
			iv.setMaxZoom(4f);

			final ProgressBar progress = (ProgressBar)itemView.findViewById(R.id.progressBarLoadGallery);
			final RelativeLayout lockContainer = (RelativeLayout) itemView.findViewById (R.id.containerLock);

			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			// The overlay is hidden first because each page is freshly inflated; it is shown only
			// for isPrivate "1", and a null isPrivate counts as public.
			ViewUtils.hide(lockContainer);
			
			final PhotoInfo photo = photos.get(position);
			
			if(photo.isPrivate!=null){
				if(photo.isPrivate.equals("1")){
					ViewUtils.show(lockContainer);
				}
			}

			String url = photo.imageUrl;

			// The progress bar hides on both success and error; on error Picasso shows the no_foto
			// drawable in its place.
			Picasso.with(context)
			.load(url)
			.error(R.drawable.no_foto)
			.into(iv, new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					ViewUtils.hide(progress);
				}

				@Override
				public void onError() {
					ViewUtils.hide(progress);

				}
			});

			// The pager expects instantiateItem to add the page to the container itself before
			// returning it.
			container.addView(itemView);

			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pView) {

					// Private photos only show a modal naming the owner; the others open
					// ImageViewerDialog with the whole list and this position, so it starts on the
					// tapped photo.
					if(photo.isPrivate!=null){
						if(photo.isPrivate.equals("1")){
							AppHelper.showModalDialog(activity, "", ""+activity.getResources().getString(R.string.this_private_picture)+" "+user.firstName);
						}else{
							ImageViewerDialog imageViewer = new ImageViewerDialog(activity,photos,position,1);
							imageViewer.show(activity.fragmentManager, "ViewContent.TAG");
						}
					}else{
						ImageViewerDialog imageViewer = new ImageViewerDialog(activity,photos,position,1);
						imageViewer.show(activity.fragmentManager, "ViewContent.TAG");
					}

				}
			});



			return itemView;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the page view returned by instantiateItem, so it can be removed from
			// the container directly.
			container.removeView((FrameLayout) object);
		}

	}


	@Override
	public void onResume() {
		super.onResume();
		// The screen is reported under the fixed name "Detail fragment" each time onResume() runs.
		MyApplication.getInstance().trackScreen("Detail fragment");
	}

}
