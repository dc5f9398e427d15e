/*
 * Binds a list of UserProfile entries to grid cards and turns taps on those cards into server
 * calls and dialogs. Each card shows a clear or blurred photo, a name, an interaction text and a
 * button set chosen by the list type. The constructor reads the stored "genere" and "user_status"
 * preferences once, and together with the list type they fix the blur radius and which details
 * every row shows. Like, like-and-remove and delete-relationship actions post the session token to
 * server endpoints with OkHttp, then move to the UI thread to change the shared items list, the
 * activity's like counter or the open dialogs. When likes run out, requestWaitTime fetches a
 * cooldown, showWaitDialog counts it down with WaitCountdownTimer, and the timer's finish calls
 * refreshCurrentLikes.
 */
package com.android.slidingmenu.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.landing.WantToKnowFragment;
import com.android.slidingmenu.fragments.ProfileFragment2;
import com.android.slidingmenu.fragments.ProfileFragment;
import com.android.slidingmenu.model.ChatUser;
import com.android.slidingmenu.store.StoreFragment;
import com.android.slidingmenu.util.AnimationHelper;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.BlurTransformation;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.androidpushnotifications.ChatFragment;
import com.talrodor.flamer.model.MatchResponse;
import com.talrodor.flamer.model.UserProfile;
import com.talrodor.MatchFoundFragment;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.squareup.picasso.Picasso;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.quimica.android.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileListAdapter extends BaseAdapter {

	/**
	 * The same ArrayList object the caller passed in, so removals made here also change the
	 * caller's list, and getCount, getItem and getView read from it directly.
	 */
	private ArrayList<UserProfile> items;
	private LayoutInflater inflater;
	private MainActivity activity;
	/**
	 * One Animation instance shared by every row; deleteRelationship sets its listener again right
	 * before each start so the end callback removes that call's entry.
	 */
	private Animation removeAnimation;
	/**
	 * Shared by every row like removeAnimation; the personView click sets its listener again on
	 * each tap, tying the start and end callbacks to the tapped row's views.
	 */
	private Animation fadeInAnimation;
	private Typeface nameTypeface;
	/**
	 * Set once in the constructor; getView switches on it to pick the button set (cases 1, 3 and
	 * 5), and openItemAction receives it to decide how a profile opens.
	 */
	private int listType;
	private String userStatus, genre;
	/**
	 * Zero means no blur, and getView then hides the diffused overlay; any positive value shows
	 * the overlay and is passed to BlurTransformation.
	 */
	private int blurRadius = 0;

	/**
	 * Caches everything each row needs so that getView does not reload animations, fonts or
	 * preferences on every bind.
	 */
	public ProfileListAdapter(MainActivity activity,
			ArrayList<UserProfile> items, int type) {

		this.items = items;
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.nameTypeface = FontUtils.getTypeface(activity);

		removeAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.scale_remove_view);

		fadeInAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.fade_in_slow);

		listType = type;

		// Falls back to "1" for genre and "2" for user status when the keys were never stored, so
		// the string comparisons below always have a value to test.
		genre = Preferences.containsKey("genere", activity) ? Preferences
				.getString("genere", activity) : "1";

		userStatus = Preferences.containsKey("user_status", activity) ? Preferences
				.getString("user_status", activity) : "2";

		// Worked example: with user status "2" and genre "1", listType 1 gives a radius of 25 and
		// blurred photos, while listType 3 gives 0. User status "4" or genre "2" turns blur off
		// for every list type.
		if (userStatus.equals("4") || listType == 3 || listType == 2
				|| listType == 5 || genre.equals("2"))
			blurRadius = 0;
		else
			blurRadius = 25;

	}

	/**
	 * Posts the session token to /api/getWaitTime. On a successful reply it reads "time", the
	 * cooldown in milliseconds, and opens showWaitDialog with it; any other reply shows the
	 * connection modal. The OkHttp callbacks run off the UI thread, so every dialog is posted
	 * through runOnUiThread.
	 */
	public void requestWaitTime() {

		OkHttpClient okHttpClient = new OkHttpClient();

		FormBody formBody = new FormBody.Builder()
				.add("sessionToken",
						"" + Preferences.getString("sessionToken", activity))
				.build();

		Request request = new Request.Builder()
				.url(activity.getString(R.string.url_server) + "/api/getWaitTime").post(formBody).build();

		okHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						AppHelper.showModalDialog(activity, "",
								activity.getResources().getString(R.string.check_internet));
					}
				});
				Looper.myLooper().quit();
				Looper.loop();

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				// Reading the body is blocking I/O, so it happens here on the callback thread; the
				// runnable only parses the string it already holds.
				final String respuesta = response.body().string();
				Log.d("quimicaT", "respuesta  getTime: " + respuesta);

				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						JSONObject jsonResObj = null;
						try {

							jsonResObj = new JSONObject(respuesta);

							// getString throws JSONException when "success" or "time" is missing,
							// and that exception is handled by the catch below, which shows the
							// server-error toast.
							if (jsonResObj.getString("success").equals("true")) {

								// tiempo en milisegundos a esperar en cooldown
								final int waitTime = jsonResObj.getInt("time");
								showWaitDialog(waitTime);

							} else {

								AppHelper.showModalDialog(activity, "",
										activity.getResources().getString(R.string.check_internet));

							}

						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(activity,
									R.string.error_reponse_server,
									Toast.LENGTH_SHORT).show();
							return;

						} finally {
							// Runs on the UI thread after parsing, whichever way the try block
							// ends; the body was already read in full, so closing it loses
							// nothing.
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
	 * Builds a non-cancelable, untitled dialog that shows the remaining time as HH:MM:SS and
	 * starts a one-second countdown. "Wait" closes it, and "reload" closes it and opens the store.
	 * The dialog is handed to the timer so that refreshCurrentLikes can dismiss it when the
	 * countdown ends.
	 */
	public void showWaitDialog(final int waitTime) {

		final Dialog dialog = new Dialog(activity, R.style.PauseDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		dialog.setContentView(R.layout.reload_likes);

		final TextView txtWallasExhausted = (TextView) dialog
				.findViewById(R.id.txtWallasExhausted);

		final TextView txtDate = (TextView) dialog.findViewById(R.id.txtDate);

		TextView txtPassToGold = (TextView) dialog
				.findViewById(R.id.txtPassToGold);

		final Button btnWait = (Button) dialog.findViewById(R.id.btnWait);

		final Button btnReloadWallas = (Button) dialog
				.findViewById(R.id.btnReloadWallas);

		txtPassToGold.setText(""
				+ activity.getResources().getString(
						R.string.txt_reload_likes_after_trial));

		txtDate.setTypeface(FontUtils.getTypeface(activity));
		txtPassToGold.setTypeface(FontUtils.getTypeface(activity));
		txtWallasExhausted.setTypeface(FontUtils.getTypeface(activity));

		// Worked example: a waitTime of 3725000 ms gives toHours 1, toMinutes 62 - 60 = 2 and
		// toSeconds 3725 - 3720 = 5, so the text is "01:02:05". Hours are not wrapped at 24, so
		// 90000000 ms shows "25:00:00".
		txtDate.setText(""
				+ String.format(
						"%02d:%02d:%02d",
						TimeUnit.MILLISECONDS.toHours(waitTime),
						TimeUnit.MILLISECONDS.toMinutes(waitTime)
								- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
										.toHours(waitTime)),
						TimeUnit.MILLISECONDS.toSeconds(waitTime)
								- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
										.toMinutes(waitTime))));

		// The 1000 ms interval makes onTick rewrite txtDate about once a second, until onFinish
		// sets it to zero.
		final WaitCountdownTimer timer = new WaitCountdownTimer(waitTime, 1000,
				txtDate, dialog);
		timer.start();

		btnWait.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
				// Cancelling stops onFinish from firing later and calling refreshCurrentLikes with
				// a dialog that is already closed.
				timer.cancel();

			}
		});

		btnReloadWallas.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
				timer.cancel();
				// The store opens with 0 here, while handleProfileClick passes 1.
				StoreFragment dialogFragmentBuyLikes = new StoreFragment(
						activity, 0);

				dialogFragmentBuyLikes.show(
						activity.fragmentManager,
						"DialogStore.TAG");

			}
		});

		dialog.show();
	}

	/**
	 * Posts the session token to /api/getCurrentLikes and dismisses the given dialog in both the
	 * failure and the response callbacks. On success it stores the returned "currentLikes" string
	 * in preferences, where the personView click reads it to decide between sending a like and
	 * asking for the wait time.
	 */
	public void refreshCurrentLikes(final Dialog dialog) {

		OkHttpClient okHttpClient = new OkHttpClient();

		FormBody formBody = new FormBody.Builder()
				.add("sessionToken",
						"" + Preferences.getString("sessionToken", activity))
				.build();

		Request request = new Request.Builder()
				.url(activity.getString(R.string.url_server) + "/api/getCurrentLikes")
				.post(formBody).build();

		okHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				dialog.dismiss();
				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						AppHelper.showModalDialog(activity, "",
								activity.getResources().getString(R.string.check_internet));
					}
				});

				Looper.myLooper().quit();
				Looper.loop();

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				dialog.dismiss();

				final String respuesta = response.body().string();

				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						JSONObject jsonResObj = null;
						try {

							jsonResObj = new JSONObject(respuesta);

							if (jsonResObj.getString("success").equals("true")) {

								final String wallasDisponibles = jsonResObj
										.getString("currentLikes");
								// This stored string is what the personView click compares with
								// "0" before it allows another like.
								Preferences.putString("currentLikes", ""
										+ wallasDisponibles, activity);
								Log.d("quimicaT", "wallas disponibles: "
										+ wallasDisponibles);
								if (wallasDisponibles.equals("0")) {

								}

							} else {

								AppHelper.showModalDialog(activity, "",
										activity.getResources().getString(R.string.check_internet));

							}

						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(activity,
									R.string.error_reponse_server,
									Toast.LENGTH_SHORT).show();

						}
					}
				});

				Looper.myLooper().quit();
				Looper.loop();

			}
		});

	}

	/**
	 * When user status is "4" or genre is "2", the profile dialog opens directly. Otherwise the
	 * first click shows WantToKnowFragment, and every later click opens the store with 1, because
	 * only the presence of "view_want_to_know" is checked.
	 */
	public void handleProfileClick(ProfileFragment fragment, UserProfile user) {

		if (userStatus.equals("4") || genre.equals("2")) {

			fragment.show(
					activity.fragmentManager, "DetailProfileFragment.TAG");
		} else {

			if (Preferences.containsKey(
					"view_want_to_know", activity)) {

				StoreFragment dialogFragmentBuyLikes = new StoreFragment(
						activity, 1);

				dialogFragmentBuyLikes.show(
						activity.fragmentManager,
						"DialogStore.TAG");

			} else {

				// Stored before showing the fragment, so later clicks take the store branch even
				// if this fragment is closed at once.
				Preferences.putString("view_want_to_know",
						"Y", activity);

				WantToKnowFragment dialogFragmentWantToKnow = new WantToKnowFragment(
						activity);

				dialogFragmentWantToKnow.show(
						activity.fragmentManager,
						"DialogFragmentWantToKnow.TAG");

			}
		}
	}

	/**
	 * Opens ChatFragment with this adapter as a reference. Callers pass type 3 for matches, 4 for
	 * requests made to this user, and 2 from matchInfoText for outgoing requests.
	 */
	public void showChatRequest(UserProfile user, int type) {

		ChatFragment includeDialogFragment = new ChatFragment(activity, user,
				type, this);
		includeDialogFragment.show(
				activity.fragmentManager,
				"ChatActivity.TAG");

	}

	/**
	 * Posts a like of typeLike for user.userId to /api/setUserLike and parses the reply with Gson
	 * into MatchResponse. On success it marks the profile as liked, updates the like counter,
	 * handles the zero-likes case by user status, and shows the first new match if the reply
	 * contains one.
	 */
	public void sendLike(final UserProfile user, String typeLike,
			final ImageView imgLike, final ImageView likePerson,
			final int position) {

		OkHttpClient okHttpClient = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
				.add("sessionToken",
						"" + Preferences.getString("sessionToken", activity))
				.add("likeToId", user.userId).add("likeType", typeLike)
				.build();

		Request request = new Request.Builder()
				.url(activity.getString(R.string.url_server) + "/api/setUserLike")
				.post(formBody).build();

		okHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						AppHelper.showModalDialog(activity, "",
								activity.getResources().getString(R.string.check_internet));

					}
				});
				Looper.myLooper().quit();
				Looper.loop();

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				final String respuesta = response.body().string();
				Log.d("quimicaT", "respuesta: " + respuesta + " id: "
						+ user.userId);

				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						try {

							MatchResponse mr = new com.google.gson.Gson()
									.fromJson(respuesta, MatchResponse.class);

							if (mr.success) {

								// Setting likeToMe to 1 makes the personView click ignore later
								// taps on this user, and on a rebind getView draws the filled like
								// icon.
								user.likeToMe = 1;
								likePerson.setImageResource(R.drawable.icono_like_si2);
								// no likes left
								if (mr.currentLikes.equals("0")) {

									activity.setLikes(""
											+ mr.currentLikes);
									// This local variable shadows the field and rereads the
									// preference, so it sees a status stored after the adapter was
									// built.
									String userStatus = Preferences.getString(
											"user_status", activity);
									// Status "2" and every status other than "1" request the wait
									// time; only "1" gets the dialog that asks for a photo update.
									if (userStatus.equals("2")) {
										requestWaitTime();
									} else if (userStatus.equals("1")) {
										// ask the user to update the profile photo
										NiftyDialogBuilder ad = NiftyDialogBuilder
												.getInstance(activity);
										ad.withTitle(null);
										ad.withMessage(null);
										ad.isCancelableOnTouchOutside(false);
										ad.withDialogColor(Color.TRANSPARENT);
										ad.getWindow().setBackgroundDrawable(
												new ColorDrawable(Color.TRANSPARENT));

										ad.withDuration(500);
										ad.withEffect(Effectstype.Shake);
										ad.setCustomView(R.layout.modal_general,
												activity);
										TextView title = (TextView) ad
												.findViewById(R.id.title);
										TextView text = (TextView) ad
												.findViewById(R.id.text);
										title.setText(AppHelper.getCapitalizedNickname(activity));
										text.setText(activity.getResources()
												.getString(
														R.string.limit_likes_no_picture));
										Button exit = (Button) ad
												.findViewById(R.id.exit);
										exit.setText(activity.getResources()
												.getString(R.string.exit));
										Button accept = (Button) ad
												.findViewById(R.id.accept);
										accept.setText(activity.getResources()
												.getString(
														R.string.update_photo));
										exit.setOnClickListener(new OnClickListener() {

													@Override
													public void onClick(
															View v) {
														ad.dismiss();
													}
												});
										accept.setOnClickListener(new OnClickListener() {

													@Override
													public void onClick(
															View v) {
														ad.dismiss();
														// Accepting opens ProfileFragment2 through the
														// activity so the user can change the photo.
														activity.showFragment( new ProfileFragment2(
																activity));
													}
												});

										ad.show();

									} else {
										requestWaitTime();

									}

								} else {
									// store and show the remaining likes
									activity.setLikes(""
											+ mr.currentLikes);
								}
								// Checked after the like-count branch rather than instead of it,
								// so a like that uses up the last one and also creates a match can
								// bring up both the wait-time request and the match dialog.
								if (mr.newMatches != null
										&& mr.newMatches.size() > 0) {
									// It's a match, show the match dialog
									if (!Preferences.containsKey(
											"first_match", activity)) {

										Preferences.putString(
												"first_match", "Y", activity);
									}

									// Only the first entry of newMatches is shown, even when the
									// reply lists several.
									MatchFoundFragment includeMatchFound = new MatchFoundFragment(
											activity, mr.newMatches.get(0));

									includeMatchFound
											.show(
													activity.fragmentManager,
													"CapturePhotoDialogFragment.TAG");
								}
							}

						} catch (Exception e) {
							// Catching Exception also covers Gson parse failures and null fields
							// in MatchResponse, and each of them ends with the same toast.
							e.printStackTrace();
							Toast.makeText(activity,
									R.string.error_reponse_server,
									Toast.LENGTH_SHORT).show();
							return;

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
	 * Like variant used by the wallaView button. It shows the row's progress bar, posts the like,
	 * and on success opens the match dialog for chatUser and drops the card from the list. When
	 * that empties the list, the grid is swapped for gridContainer.
	 */
	public void sendLikeAndRemove(final UserProfile user, String typeLike,
			final ChatUser chatUser, final int position, final ProgressBar progressBar) {

		ViewUtils.show(progressBar);
		OkHttpClient okHttpClient = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
				.add("sessionToken",
						"" + Preferences.getString("sessionToken", activity))
				.add("likeToId", user.userId).add("likeType", typeLike)
				.build();

		Request request = new Request.Builder()
				.url(activity.getString(R.string.url_server) + "/api/setUserLike")
				.post(formBody).build();

		okHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// The progress bar is hidden on failure too, so the spinner never stays on
						// after a network error.
						ViewUtils.hide(progressBar);
						AppHelper.showModalDialog(activity, "",
								activity.getResources().getString(R.string.check_internet));

					}
				});
				Looper.myLooper().quit();
				Looper.loop();

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				final String respuesta = response.body().string();

				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						try {

							// Hidden before parsing, so the bar is gone even when Gson throws and
							// the catch returns.
							ViewUtils.hide(progressBar);
							MatchResponse mr = new com.google.gson.Gson()
									.fromJson(respuesta, MatchResponse.class);
							if (mr.success) {
								MatchFoundFragment includeMatchFoundFragment = new MatchFoundFragment(
										activity, chatUser);

								includeMatchFoundFragment
										.show(
												activity.fragmentManager,
												"CapturePhotoDialogFragment.TAG");

								// The card's own user leaves the list: an earlier removal may
								// have moved it from the position captured when the row was bound.
								// notifyDataSetChanged rebinds every visible row, so the remaining
								// cards get listeners with their new positions.
								if (items != null && items.size() > 0) {
									items.remove(user);
									notifyDataSetChanged();
								}

								// Reached after the removal above; when that was the last card,
								// the grid is hidden and gridContainer is shown and faded in
								// through AnimationHelper.fadeIn with 100.
								if (items != null && items.size() == 0) {

									ViewUtils.hide(activity.gridView);
									ViewUtils.show(activity.gridContainer);
									AnimationHelper.fadeIn(activity.gridContainer, 100);
								}

							} else {

								AppHelper.showModalDialog(activity, "",
										activity.getResources().getString(R.string.check_internet));
							}

						} catch (Exception e) {
							// Failures here are only logged, with no toast, unlike sendLike.
							e.printStackTrace();
							return;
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
	 * Shows a blocking progress dialog and posts serviceId and otherUserId to
	 * /api/deleteRelationship. Callers pass "4" from the delete icon and "5" from the confirmed
	 * match button. On success it clears two stored request keys, plays removeAnimation on the
	 * card, and only when that ends removes the entry at the index captured when the row was
	 * bound.
	 */
	public void deleteRelationship(final String otherUserId,
			final int position, final RelativeLayout relative, String serviceId) {

		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage(""
				+ activity.getResources().getString(R.string.delete_relation));
		progress.setCancelable(false);
		progress.show();

		OkHttpClient okHttpClient = new OkHttpClient();

		FormBody formBody = new FormBody.Builder()
				.add("sessionToken",
						"" + Preferences.getString("sessionToken", activity))
				.add("serviceId", serviceId).add("otherUserId", otherUserId)
				.build();

		Request request = new Request.Builder()
				.url(activity.getString(R.string.url_server) + "/api/deleteRelationship")
				.post(formBody).build();

		okHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				progress.dismiss();
				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						AppHelper.showModalDialog(activity, "",
								activity.getResources().getString(R.string.check_internet));

					}
				});
				Looper.myLooper().quit();
				Looper.loop();

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				// Dismissed before the body is read, so the progress dialog also closes when
				// parsing later fails.
				progress.dismiss();
				final String respuesta = response.body().string();

				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						JSONObject jsonResObj = null;
						try {

							jsonResObj = new JSONObject(respuesta);

							if (jsonResObj.getString("success").equals("true")) {

								Preferences.removeString("request_match",
										activity);
								Preferences.removeString(
										"request_want_to_me",
										activity);

								// The shared animation gets a fresh listener on every call, so
								// onAnimationEnd uses this call's position value.
								removeAnimation
										.setAnimationListener(new Animation.AnimationListener() {

											@Override
											public void onAnimationEnd(
													Animation animation) {

												// Removal waits for the animation to end, so the
												// card stays in place while it shrinks;
												// notifyDataSetChanged then rebinds the visible
												// rows.
												items.remove(position);
												notifyDataSetChanged();

												if (items != null
														&& items.size() == 0) {
													ViewUtils.hide(activity.gridView);
													ViewUtils.show(activity.gridContainer);
													AnimationHelper.fadeIn(activity.gridContainer, 100);
												}
											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {

											}

											@Override
											public void onAnimationStart(
													Animation animation) {

											}
										});

								relative.startAnimation(removeAnimation);
							} else {

								AppHelper.showModalDialog(activity, "",
										activity.getResources().getString(R.string.check_internet));

							}

						} catch (JSONException e) {
							// JSON errors are only logged; the progress dialog was already
							// dismissed and the card stays in the list.
							e.printStackTrace();

							return;

						}
					}
				});

				Looper.myLooper().quit();
				Looper.loop();

			}
		});

	}

	/**
	 * Maps a numeric personal status to the label under a card. 10, 11 and 12 have their own
	 * texts, and any other value falls back to the same invite text as 11, chosen by sexId: "1"
	 * gives invite_to_exit and anything else gives invite_to_dinner. Integer.parseInt throws
	 * NumberFormatException for text that is not a whole number, and nothing here catches it.
	 */
	public void setInteractionText(String personalStatus, TextView txtStatus,
			String sexId) {

		int pStatus = Integer.parseInt(personalStatus);
		// 10. Chat
		// 11. Exit/Dinner
		// 12. Preliminaries
		switch (pStatus) {

		case 10:
			txtStatus.setText(activity.getResources().getString(R.string.chat));
			break;
		case 11:

			if (sexId.equals("1")) {
				txtStatus.setText(activity.getResources().getString(
						R.string.invite_to_exit));
			} else {
				txtStatus.setText(activity.getResources().getString(
						R.string.invite_to_dinner));

			}
			break;
		case 12:
			txtStatus.setText(activity.getResources().getString(
					R.string.skip_preliminaries));
			break;
		default:
			if (sexId.equals("1")) {
				txtStatus.setText(activity.getResources().getString(
						R.string.invite_to_exit));
			} else {
				txtStatus.setText(activity.getResources().getString(
						R.string.invite_to_dinner));

			}
			break;

		}
	}

	/**
	 * Builds the profile dialog with this adapter, then routes it by list type: type 1 goes
	 * through handleProfileClick, 2, 3 and 5 show it directly, and any other type builds the
	 * fragment but shows nothing.
	 */
	public void openItemAction(UserProfile user, int type) {

		ProfileFragment includeDialogFragment = new ProfileFragment(activity,
				user, type, this);

		switch (type) {

		case 1:
			handleProfileClick(includeDialogFragment, user);
			break;
		case 2:
			includeDialogFragment.show(
					activity.fragmentManager, "DetailProfileFragment.TAG");
			break;
		case 3:
			includeDialogFragment.show(
					activity.fragmentManager, "DetailProfileFragment.TAG");
			break;
		case 5:
			includeDialogFragment.show(
					activity.fragmentManager, "DetailProfileFragment.TAG");
			break;
		}

	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from UserProfile.hashCode rather than from the position.
		return items.get(position).hashCode();
	}

	/**
	 * Caches a row's views; it is stored as the row's tag so that recycled rows skip the
	 * findViewById lookups.
	 */
	static class ItemViewHolder {

		public ImageView photoView, wallaView, messageView, deleteView,
				personView, likeView, onlineView;
		public RelativeLayout cardContainer, diffusedContainer, imageContainer;
		public LinearLayout listButtons, wallasButtons, matchButtons,
				galleryContainer, statusContainer;
		public TextView nameText, galleryCountText, statusText, matchInfoText;

		public ProgressBar deleteProgress, wallaProgress;
		public Button matchButton, chatButton;
		public ProgressWheel loadProgress;
	}

	/**
	 * Inflates a row only when there is no view to recycle, and does the one-time setup at that
	 * point. Every bind resets the visibility of the button groups before choosing by listType,
	 * because a recycled view keeps the state of whatever row used it last. Listeners are set
	 * again each time so they capture this row's user, position and holder.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ItemViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.general_adapter, parent,
					false);
			holder = new ItemViewHolder();
			holder.photoView = (ImageView) convertView
					.findViewById(R.id.search_profile_foto);
			holder.nameText = (TextView) convertView.findViewById(R.id.textView2);
			holder.loadProgress = (ProgressWheel) convertView
					.findViewById(R.id.progressBarLoadImage);
			holder.matchInfoText = (TextView) convertView
					.findViewById(R.id.txtMatchNearToYou);
			holder.statusText = (TextView) convertView
					.findViewById(R.id.txtPersonalStatus);
			holder.galleryCountText = (TextView) convertView
					.findViewById(R.id.txtNumGallery);
			holder.wallaView = (ImageView) convertView
					.findViewById(R.id.imgWalla);
			holder.deleteView = (ImageView) convertView
					.findViewById(R.id.imgDelete);
			holder.likeView = (ImageView) convertView.findViewById(R.id.imgLike);
			holder.personView = (ImageView) convertView
					.findViewById(R.id.imgWallaPerson);
			holder.messageView = (ImageView) convertView
					.findViewById(R.id.imgSendMessage);
			holder.onlineView = (ImageView) convertView
					.findViewById(R.id.img_online);
			holder.diffusedContainer = (RelativeLayout) convertView
					.findViewById(R.id.containerDifused);
			holder.cardContainer = (RelativeLayout) convertView
					.findViewById(R.id.containerCard);
			holder.imageContainer = (RelativeLayout) convertView
					.findViewById(R.id.containerImage);
			holder.galleryContainer = (LinearLayout) convertView
					.findViewById(R.id.containerNumGallery);
			holder.wallasButtons = (LinearLayout) convertView
					.findViewById(R.id.containerButtonsWallas);
			holder.matchButtons = (LinearLayout) convertView
					.findViewById(R.id.containerButtonsMach);
			holder.listButtons = (LinearLayout) convertView
					.findViewById(R.id.containerButtonsListPersons);
			holder.statusContainer = (LinearLayout) convertView
					.findViewById(R.id.container_personal_status);
			holder.deleteProgress = (ProgressBar) convertView
					.findViewById(R.id.progressBarImgDelete);
			holder.wallaProgress = (ProgressBar) convertView
					.findViewById(R.id.progressBarImgWalla);
			holder.matchButton = (Button) convertView.findViewById(R.id.btnMatch);
			holder.chatButton = (Button) convertView.findViewById(R.id.btnChat);

			// Removes any text transformation, such as all-caps, so the button labels show exactly
			// as written.
			holder.matchButton.setTransformationMethod(null);
			holder.chatButton.setTransformationMethod(null);

			holder.nameText.setTypeface(nameTypeface);
			holder.statusText.setTypeface(FontUtils
					.getTypeface(activity));
			holder.nameText.setSelected(true);
			convertView.setTag(holder);

		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}

		final UserProfile user = items.get(position);

		// Everything optional starts hidden; the switch below shows only what this list type and
		// this user need.
		ViewUtils.hide(holder.matchButtons);
		ViewUtils.hide(holder.wallasButtons);
		ViewUtils.hide(holder.listButtons);
		ViewUtils.hide(holder.onlineView);
		ViewUtils.hide(holder.galleryContainer);

		// The overlay appears only while photos are blurred, and it also forwards clicks to
		// openItemAction.
		if (blurRadius > 0)
			holder.diffusedContainer.setVisibility(View.VISIBLE);
		else
			holder.diffusedContainer.setVisibility(View.GONE);

		// listType 2 and any value without a case fall to default and show no button group.
		switch (listType) {
		case 1:
			// show the like and delete buttons

			if (genre.equals("2") || userStatus.equals("4")) {

				ViewUtils.show(holder.wallasButtons);
			}

			break;

		case 3:
			// show the chat and delete-match buttons
			ViewUtils.show(holder.matchButtons);
			break;

		case 5:
			// show the message and like buttons

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				holder.listButtons.setBackgroundDrawable(null);
			} else {
				holder.listButtons.setBackground(null);
			}
			ViewUtils.hide(holder.statusContainer);
			ViewUtils.show(holder.listButtons);

			// likeToMe 0 shows the empty like icon and any other value the filled one; sendLike
			// sets it to 1 after a successful like.
			holder.personView
					.setImageResource(user.likeToMe == 0 ? R.drawable.icono_like_no2
							: R.drawable.icono_like_si2);

			// The gallery count is shown only when it is non-zero, and the name then gets a left
			// padding of 16.
			if (user.numGallery != 0) {
				ViewUtils.show(holder.galleryContainer);
				holder.galleryCountText.setText("" + user.numGallery);

				holder.nameText.setPadding(16, 0, 0, 0);
			}
			// A match takes over the whole button bar: the message and like icons are hidden and a
			// green bar with italic match text replaces them.
			if (user.isMatch == 1) {
				// match: green background and match info text
				ViewUtils.hide(holder.messageView);
				ViewUtils.hide(holder.personView);
				ViewUtils.show(holder.matchInfoText);
				holder.listButtons.setBackgroundColor(Color
						.parseColor("#00C300"));
				holder.matchInfoText.setTypeface(
						FontUtils.getTypeface(activity),
						Typeface.ITALIC);
				holder.matchInfoText.setText(activity.getString(R.string.match_near_to_you));
			} else {

				ViewUtils.show(holder.messageView);
				ViewUtils.show(holder.personView);
				ViewUtils.hide(holder.matchInfoText);

				// chatStatusId: 0 not started, 1 waiting for an answer,
				// 2 accepted, 3 rejected
				if (user.requestToMe) {

					// For requests received, status 1 shows a blue "waiting" banner, 2 a green
					// accepted banner, 3 the rejected mail icon, and 0 or any other value the
					// plain mail icon.
					switch (user.chatStatusId) {
					case 0:
						holder.messageView.setImageResource(R.drawable.ic_email_white_24dp);
						break;
					case 1:

						ViewUtils.hide(holder.messageView);
						ViewUtils.hide(holder.personView);
						ViewUtils.show(holder.matchInfoText);
						holder.listButtons.setBackgroundColor(Color
								.parseColor("#0084B4"));

						holder.matchInfoText.setTypeface(
								FontUtils.getTypeface(activity),
								Typeface.ITALIC);

						holder.matchInfoText.setText("Esperando respuesta");
						break;
					case 2:
						// solicitud aceptada: cambia color a verde
						ViewUtils.hide(holder.messageView);
						ViewUtils.hide(holder.personView);
						ViewUtils.show(holder.matchInfoText);
						holder.listButtons.setBackgroundColor(Color
								.parseColor("#00C300"));

						holder.matchInfoText.setTypeface(
								FontUtils.getTypeface(activity),
								Typeface.ITALIC);

						holder.matchInfoText.setText(""
								+ activity.getString(R.string.request_accepted));
						break;
					case 3:
						// solicitud rechazada: icono de mail rechazado
						holder.messageView.setImageResource(R.drawable.ic_email_reject);
						break;

					default:
						holder.messageView.setImageResource(R.drawable.ic_email_white_24dp);
						break;
					}

				} else {
					// For requests sent, status 1 shows the sent mail icon instead of the waiting
					// banner; the other statuses look the same as for received requests.
					switch (user.chatStatusId) {
					case 0:

						holder.messageView.setImageResource(R.drawable.ic_email_white_24dp);
						break;

					case 1:

						// muestra el icono de mail enviado.
						holder.messageView.setImageResource(R.drawable.ic_email_sent);
						break;

					case 2:
						// solicitud aceptada: cambia color a verde
						ViewUtils.hide(holder.messageView);
						ViewUtils.hide(holder.personView);
						ViewUtils.show(holder.matchInfoText);
						holder.listButtons.setBackgroundColor(Color
								.parseColor("#00C300"));

						holder.matchInfoText.setTypeface(
								FontUtils.getTypeface(activity),
								Typeface.ITALIC);

						holder.matchInfoText.setText(""
								+ activity.getString(R.string.request_accepted));
						break;

					case 3:

						// solicitud rechazada: icono de mail rechazado
						holder.messageView.setImageResource(R.drawable.ic_email_reject);
						break;
					default:
						holder.messageView.setImageResource(R.drawable.ic_email_white_24dp);
						break;
					}
				}
			}
			break;

		default:
			break;
		}

		// Example: with genre "2" or user status "4" the name reads as firstName, a comma, a space
		// and the age; everyone else sees the first name alone.
		final String firstName = user.firstName;
		String url = user.avatar;

		holder.nameText.setText(genre.equals("2") || userStatus.equals("4") ? firstName
				+ ", " + user.age : firstName);

		setInteractionText("" + user.personalStatus, holder.statusText, ""
				+ user.sexId);

		// The spinner stays visible until Picasso reports success or failure; on failure the photo
		// shows no_foto.
		ViewUtils.show(holder.loadProgress);
		Picasso.with(activity).load(url)
				.error(R.drawable.no_foto)
				.transform(new BlurTransformation(activity, blurRadius))
				.into(holder.photoView, new com.squareup.picasso.Callback() {
					@Override
					public void onSuccess() {
						ViewUtils.hide(holder.loadProgress);
					}

					@Override
					public void onError() {
						ViewUtils.hide(holder.loadProgress);
					}
				});

		// The photo and the diffused overlay both open the profile with the adapter's own
		// listType.
		holder.photoView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				openItemAction(user, listType);
			}
		});

		holder.diffusedContainer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openItemAction(user, listType);
			}
		});

		// The delete icon deletes at once with service id "4", while the match button first asks
		// for confirmation and then uses "5".
		holder.deleteView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				deleteRelationship(user.userId, position, holder.cardContainer,
						"4");
			}
		});

		// Copies the card's name, id and avatar into a ChatUser, which sendLikeAndRemove shows in
		// the match dialog after a successful like of type "1".
		holder.wallaView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				ChatUser chatUser = new ChatUser();
				chatUser.username = user.firstName;
				chatUser.userId = user.userId;
				chatUser.picture = user.avatar;
				sendLikeAndRemove(user, "1", chatUser, position, holder.wallaProgress);
			}
		});

		holder.matchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The confirmation text is the delete_match string followed by the first name and
				// a question mark; only the accept button calls deleteRelationship.
				final Dialog dialogConfirm = new Dialog(activity,
						R.style.PauseDialog);
				dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogConfirm.setCancelable(false);
				dialogConfirm.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));

				dialogConfirm.setContentView(R.layout.modal_general);

				TextView text = (TextView) dialogConfirm.findViewById(R.id.text);

				text.setText(activity.getResources().getString(
						R.string.delete_match)
						+ " " + firstName + "?");

				Button btnDismiss = (Button) dialogConfirm
						.findViewById(R.id.exit);
				Button btnAccept = (Button) dialogConfirm
						.findViewById(R.id.accept);

				btnDismiss.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dialogConfirm.dismiss();

					}
				});

				btnAccept
						.setOnClickListener(new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {

								dialogConfirm.dismiss();
								deleteRelationship(user.userId, position,
										holder.cardContainer, "5");
							}
						});

				dialogConfirm.show();

			}
		});

		holder.chatButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AnimationHelper.animateClick(activity, holder.chatButton);
				showChatRequest(user, 3);
			}
		});

		// Matches always open chat type 3. For received requests, statuses 0 to 2 open chat type 4
		// and status 3 shows who rejected, using meRejected. For sent requests, 0 and 2 open chat
		// type 4, 1 explains that a reply is needed first, and 3 shows the rejection. Any other
		// status does nothing.
		holder.messageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AnimationHelper.animateClick(activity, holder.messageView);
				if (user.isMatch == 0) {

					if (user.requestToMe) {

						switch (user.chatStatusId) {

						case 0:

							showChatRequest(user, 4);

							break;

						case 1:

							showChatRequest(user, 4);

							break;

						case 2:

							showChatRequest(user, 4);

							break;

						case 3:

							AppHelper
									.showModalDialog(activity, "",
											(user.meRejected ? "" + activity.getString(R.string.you_rejected_chat)
													: "" + activity.getString(R.string.request_rejected)));

							break;

						default:
							break;
						}

					} else {

						switch (user.chatStatusId) {
						case 0:

							showChatRequest(user, 4);

							break;

						case 1:
							// genre "1" picks the message ending with "ella", and every other
							// genre value picks the one ending with "él".
							String text = genre.equals("1") ? "Tu mensaje fue enviado a "
									+ firstName
									+ ", debes esperar a que responda, para poder hablar con ella."
									: "Tu mensaje fue enviado a "
											+ firstName
											+ ", debes esperar a que responda, para poder hablar con \u00e9l.";

							AppHelper.showModalDialog(activity, "", text);
							break;

						case 2:

							showChatRequest(user, 4);
							break;

						case 3:

							AppHelper.showModalDialog(activity, "",
									(user.meRejected ? "" + activity.getString(R.string.you_rejected_chat)
											: "" + activity.getString(R.string.request_rejected)));

							break;

						default:
							break;
						}
					}

				} else {
					showChatRequest(user, 3);
				}
			}
		});

		// The match or request banner opens chat type 3 for matches, otherwise 4 when the request
		// came to this user and 2 when it went from them.
		holder.matchInfoText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (user.isMatch == 1) {
					// Match Info
					showChatRequest(user, 3);
				} else {
					showChatRequest(user, user.requestToMe ? 4 : 2);

				}

			}
		});

		// Does nothing once likeToMe is non-zero. When the stored currentLikes is "0" it asks for
		// the wait time without animating; if the key was never stored, it treats likes as
		// available. The like request is sent from onAnimationStart, so it goes out as the heart
		// starts fading in, and the heart fades out over 400 when the fade-in ends.
		holder.personView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (user.likeToMe == 0) {

					if (Preferences.containsKey("currentLikes", activity)
							&& Preferences.getString("currentLikes", activity)
									.equals("0")) {
						// no likes left, show the wait time
						requestWaitTime();
					} else {

						// likes available, continue
						AnimationHelper.animateClick(activity, holder.personView);
						ViewUtils.show(holder.likeView);

						fadeInAnimation
								.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationEnd(
											Animation animation) {
										AnimationHelper.fadeOut(holder.likeView, 400);

									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

									@Override
									public void onAnimationStart(
											Animation animation) {
										sendLike(user, "1", holder.likeView,
												holder.personView, position);

									}
								});

						holder.likeView.startAnimation(fadeInAnimation);
					}

				}
			}
		});

		return convertView;
	}

	/**
	 * Inner, non-static class, so onFinish can call the adapter's refreshCurrentLikes with the
	 * dialog it was given.
	 */
	public class WaitCountdownTimer extends CountDownTimer {

		public TextView countdownText;
		public Dialog dialog;

		public WaitCountdownTimer(long startTime, long interval,
				TextView countdownText, Dialog dialog) {

			super(startTime, interval);
			this.countdownText = countdownText;
			this.dialog = dialog;
		}

		@Override
		public void onFinish() {
			// Set here because the last onTick can land just before zero and leave "00:00:01" on
			// screen.
			countdownText.setText("00:00:00");
			// refresh the number of available likes.
			refreshCurrentLikes(dialog);
		}

		@Override
		public void onTick(long millisUntilFinished) {

			// Same split as in showWaitDialog, with each part truncated: 59999 ms gives 0 hours, 0
			// minutes and 59 seconds, shown as "00:00:59".
			String hms = String.format(
					"%02d:%02d:%02d",
					TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
					TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
							- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
									.toHours(millisUntilFinished)),
					TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
							- TimeUnit.MINUTES
									.toSeconds(TimeUnit.MILLISECONDS
											.toMinutes(millisUntilFinished)));

			countdownText.setText(hms);
		}
	}
}
