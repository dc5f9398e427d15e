/*
 * Lets the user pick a gender before login. Tapping man or woman stores "1" or "2" under the
 * "genere" preference, restyles both buttons and fades in the continue container, and either
 * continue view then opens the login screen. onCreate restores a stored choice, so the highlight
 * and container come back after a restart. On a launch with no session it posts an install ping
 * with type "3"; a successful reply swaps the "server_ping_click_facebook" flag for
 * "server_ping_genere", which stops later launches from sending it again. Going back clears the
 * stored choice and returns to the register-or-session screen.
 */
package com.android.slidingmenu.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.slidingmenu.util.AnimationHelper;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.flamer.LoginUsingFacebookMailOrGooglev2;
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

public class GenereActivity extends Activity {
	
	/**
	 * These views are looked up in onCreate; every other method uses them without null checks, so
	 * they must not run before onCreate.
	 */
	public Button btnMan;
	public Button btnWoman;
	public Button btnContinue;
	public LinearLayout containerContinue;


	/**
	 * Takes a View so it can act as a click handler; the container is shown before the choice is
	 * stored and the buttons restyled.
	 */
	public void man(View v) {

		this.showContainer();

		Preferences.putString("genere", "1", this);
		this.selectManUi();

	}

	public void woman(View v) {

		this.showContainer();

		Preferences.putString("genere", "2", this);
		this.selectWomanUi();

	}

	/**
	 * Both buttons are restyled on each call, so switching from woman to man undoes the earlier
	 * highlight: the chosen one gets its select drawable and white text, the other gets the
	 * default man drawable and grey text.
	 */
	public void selectManUi() {

		this.btnWoman.setBackgroundResource(R.drawable.fondo_boton_hombre);
		this.btnMan.setBackgroundResource(R.drawable.slect_hombre);
		this.btnWoman.setTextColor(Color.parseColor("#c3c3c3"));
		this.btnMan.setTextColor(Color.parseColor("#ffffff"));

	}

	public void selectWomanUi() {

		this.btnWoman.setBackgroundResource(R.drawable.slect_mujer);
		this.btnMan.setBackgroundResource(R.drawable.fondo_boton_hombre);
		this.btnMan.setTextColor(Color.parseColor("#c3c3c3"));
		this.btnWoman.setTextColor(Color.parseColor("#ffffff"));

	}

	/**
	 * Removing "genere" makes the next visit start with nothing selected; finish() keeps this
	 * screen off the back stack.
	 */
	public void goToRegister() {

		Preferences.removeString("genere", this);

		startActivity(new Intent(this, RegisterOrSessionActivityActivity.class));
		overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
		finish();

	}

	/**
	 * Acts only when the container is INVISIBLE, so repeated taps do not replay the 400 ms fade; a
	 * container that is GONE is left as it is.
	 */
	public void showContainer() {

		LinearLayout layout = this.containerContinue;
		if (layout.getVisibility() == View.INVISIBLE) {

			ViewUtils.show(layout);
			AnimationHelper.fadeIn(layout, 400);

		}

	}

	public void openLogin() {

		Log.wtf("matchaaaaa", "continuarrrrrrrrrrrrrrrrrrrr hombre mujerrrrrrrrrr");

		startActivity(new Intent(this, LoginUsingFacebookMailOrGooglev2.class));
		overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
		finish();

	}

	/**
	 * Posts device details to /api/registerInstall on the server from url_server; hashSession is
	 * the literal "false" when none is stored, and ip is whatever the caller passes.
	 */
	public void registerInstall(String ipDevice) {

		OkHttpClient client = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
				.add("hashSession", Preferences.containsKey("hash_session", this) ? Preferences.getString("hash_session", this) : "false")
				.add("brand", "" + Build.BRAND)
				.add("model", "" + Build.MODEL)
				.add("so", "1")
				.add("ip", "" + ipDevice)
				.add("deviceVersion", AppHelper.getAppVersion(this))
				.add("appVersion", "" + getResources().getString(R.string.app_version))
				.add("typeId", "3")
				.build();

		Request request = new Request.Builder()
				.url(getString(R.string.url_server) + "/api/registerInstall")
				.post(formBody)
				.build();

		// The call runs asynchronously; onFailure does nothing, so "server_ping_genere" stays
		// unset and the next onCreate sends the ping again.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				// The body is read on the OkHttp callback thread and only the parsed text is
				// handed to the UI thread, where the finally block closes the body.
				final String json = response.body().string();

				Looper.prepare();
				runOnUiThread(new Runnable() {
					public void run() {

						try {


							JSONObject jsonObject = new JSONObject(json);
							String success = jsonObject.getString("success");
							// "success" is compared as the string "true"; any other value leaves
							// both flags unchanged.
							if (success.equals("true")) {

								Preferences.removeString("server_ping_click_facebook", GenereActivity.this);
								Preferences.putString("server_ping_genere", "Y", GenereActivity.this);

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
	public void onBackPressed() {

		super.onBackPressed();
		this.goToRegister();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.genere);

		this.btnMan = (Button) findViewById(R.id.btn_man);
		this.btnWoman = (Button) findViewById(R.id.btn_woman);

		this.btnMan.setTransformationMethod(null);
		this.btnWoman.setTransformationMethod(null);

		this.btnContinue = (Button) findViewById(R.id.btn_continue);
		this.containerContinue = (LinearLayout) findViewById(R.id.containerContinue);

		// Runs only with no session token and no earlier successful ping. On Android 6.0 (M) and
		// later "false" is sent as the IP; on older versions an empty result from getDeviceIp is
		// also replaced by "false".
		if (!Preferences.containsKey("sessionToken", this) && !Preferences.containsKey("server_ping_genere", this)) {

			// registrar install
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				this.registerInstall("false");

			} else {

				String ipDevice = AppHelper.getDeviceIp(this).length() > 0 ? AppHelper.getDeviceIp(this) : "false";
				this.registerInstall(ipDevice);

			}

		}

		// Any stored value other than "1" shows the woman selection. LoginActivity also writes the
		// server's sexId here, so a logged-in user's value is restored the same way.
		if (Preferences.containsKey("genere", this)) {

			this.showContainer();

			String genere = Preferences.getString("genere", this);
			if (genere.equals("1")) {

				this.selectManUi();

			} else {

				this.selectWomanUi();

			}

		}

		// Both the container and the continue button open the login screen.
		this.containerContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				openLogin();

			}
		});

		this.btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				openLogin();

			}
		});

	}

}
