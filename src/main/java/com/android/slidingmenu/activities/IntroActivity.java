/*
 * Splash screen: it shows its layout and, on a first run with no session, sends an install ping
 * with type "1". Each resume schedules a move to the register-or-session screen, after 400 ms when
 * "first_register" exists and after 3000 ms otherwise. onPause cancels that pending move, so
 * leaving the splash does not start the next screen in the background; the next onResume schedules
 * it again. A successful ping stores the "server_ping" flag and the server's hashSession, which
 * GenereActivity and LoginActivity send with their own pings.
 */
package com.android.slidingmenu.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;

import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.Preferences;
import com.talrodor.flamer.RegisterOrSessionActivityActivity;
import com.quimica.android.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends Activity {
	
	/**
	 * Null until the first onResume, which creates a new Handler on each resume.
	 */
	public Handler splashHandler  = null;


	public void goToRegisterScreen() {

		// CLEAR_TOP removes any activities above an existing register-or-session instance instead
		// of stacking a second one on them.
		Intent intent = new Intent(this, RegisterOrSessionActivityActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition( R.anim.fade_in_slow, R.anim.fade_out );
		finish();

	}


	/**
	 * Unlike the other install pings, this one sends no hashSession, because it is the request
	 * that obtains one.
	 */
	public void registerInstall(String ip) {

		OkHttpClient client = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
			.add("brand", "" + Build.BRAND)
			.add("model", "" + Build.MODEL)
			.add("so", "1")
			.add("ip", "" + ip)
			.add("deviceVersion", AppHelper.getAppVersion(this))
			.add("appVersion", "" + getResources().getString(R.string.app_version))
			.add("typeId", "1")
			.build();

		Request request = new Request.Builder()
			.url(getString(R.string.url_server) + "/api/registerInstall")
			.post(formBody)
			.build();

		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				final String json = response.body().string();
				Log.d("matchT", "respuesta  ping  recibida");

				Looper.prepare();
				runOnUiThread(new Runnable() {
					public void run() {

						try {

							JSONObject jsonObject = new JSONObject(json);
							String success = jsonObject.getString("success");
							// "server_ping" is written before "hashSession" is read, so a success
							// reply without hashSession keeps the flag but stores no hash, and the
							// JSONException is only printed.
							if (success.equals("true")) {

								Preferences.putString("server_ping", "Y", IntroActivity.this);
								Preferences.putString("hash_session", "" + jsonObject.getString("hashSession"), IntroActivity.this);

							}

						} catch (JSONException e) {
							e.printStackTrace();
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


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.splashactivity);

		// Skipped once a session token exists or a ping has succeeded; on Android 6.0 and later,
		// or when getDeviceIp returns an empty string, "false" is sent as the IP.
		if (!Preferences.containsKey("sessionToken", this) && !Preferences.containsKey("server_ping", this)) {

			// registrar install
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				this.registerInstall("false");

			} else {

				String ipDevice = AppHelper.getDeviceIp(this).length() > 0 ? AppHelper.getDeviceIp(this) : "false";
				this.registerInstall(ipDevice);

			}


		}

	}

	@Override
	protected void onPause() {

		super.onPause();
		// Passing null removes every pending callback and message on this handler, including the
		// delayed navigation.
		if (this.splashHandler  != null) {

			this.splashHandler.removeCallbacksAndMessages(null);

		}

	}


	@Override
	protected void onResume() {

		super.onResume();

		// Only the key's presence counts: LoginActivity writes "N" on login, and that still
		// selects the 400 ms delay.
		if (Preferences.containsKey("first_register", this)) {

			this.splashHandler = new Handler();
			this.splashHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					goToRegisterScreen();

				}
			}, 400);

		} else  {

			this.splashHandler = new Handler();
			this.splashHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					goToRegisterScreen();

				}
			}, 3000);

		}

	}

	
}
