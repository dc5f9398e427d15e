/*
 * Email and password login. attemptLogin validates the form, then GcmRegisterTask shows a progress
 * dialog, registers with GCM off the UI thread and, on success, calls loginRequest, which posts
 * the credentials with the registration id to /api/login. A success reply fills many preferences
 * (session token, profile, credits, avatar), saves the GCM registration with a seven-day expiry,
 * sends a type "9" install ping if none has succeeded yet, and opens MainActivity. A GCM failure,
 * a network failure or an error reply keeps the user on this screen with a toast or dialog.
 */
package com.android.slidingmenu.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.EmailValidator;
import com.android.slidingmenu.util.KeyboardUtil;
import com.android.slidingmenu.util.Preferences;
import com.talrodor.flamer.RegisterOrSessionActivityActivity;
import com.talrodor.flamer.model.PhotosResponse;
import com.talrodor.flamer.utility.NetworkUtils;
import com.google.gson.Gson;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.quimica.android.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity {

	// UI references.
	private AutoCompleteTextView emailField;
	private EditText passwordField;
	private Button loginButton;
	/**
	 * Created in attemptLogin; the task creates it again if it is still null when registration
	 * runs.
	 */
	public GoogleCloudMessaging gcmInstance;
	private String senderId = "YOUR_GCM_SENDER_ID";
	/**
	 * Loaded from saved preferences in attemptLogin, then overwritten by each successful GCM
	 * registration; when registration fails the login request is not sent, so the loaded value is
	 * not used.
	 */
	private String registrationId;


	/**
	 * Reads versionCode from the package manager; a NameNotFoundException is rethrown unchecked.
	 */
	private static int getAppVersionCode(Context context) {

		try {

			android.content.pm.PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionCode;

		} catch (android.content.pm.PackageManager.NameNotFoundException e) {

			throw new RuntimeException("Error al obtener versión: " + e);

		}

	}


	/**
	 * Writes to a separate preferences file named after MainActivity's simple name, not the
	 * Preferences helper store. The expiry is now plus 604800000 ms (7 × 24 × 3600 × 1000).
	 * commit() writes synchronously before returning.
	 */
	private void saveRegistration(Context context, String nickname, String regId) {

		SharedPreferences prefs = getSharedPreferences(com.android.slidingmenu.MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		int appVersion = getAppVersionCode(context);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user", nickname);
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.putLong("onServerExpirationTimeMs", System.currentTimeMillis() + 604800000); // 604800000 = 7 días
		editor.commit();

	}


	/**
	 * Returns "" when no id is stored, when it was saved by another app version, or when its
	 * expiry has passed. Example: saved at time T, it expires at T + 7 days; on day 8
	 * currentTimeMillis is past expirationTime and "" is returned. A missing expiry defaults to
	 * -1, which is already in the past.
	 */
	private String loadRegistrationId(Context context) {

		SharedPreferences prefs = getSharedPreferences(com.android.slidingmenu.MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		String registrationId = prefs.getString("registration_id", "");

		if (registrationId.length() == 0) {

			Log.d("matchT", "Registro GCM no encontrado.");

			return "";

		}

		String registeredUser = prefs.getString("user", "user");
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		long expirationTime = prefs.getLong("onServerExpirationTimeMs", -1);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
		String expirationDate = sdf.format(new Date(expirationTime));

		Log.d("matchT", "Registro GCM encontrado (usuario=" + registeredUser + ", version=" + registeredVersion + ", expira=" + expirationDate + ")");

		int currentVersion = getAppVersionCode(context);
		if (registeredVersion != currentVersion) {

			Log.d("matchT", "Nueva versión de la aplicación.");

			return "";

		}

		if (System.currentTimeMillis() > expirationTime) {

			Log.d("matchT", "Registro GCM expirado.");

			return "";

		}

		return registrationId;

	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// On Jelly Bean and older, AppTheme is set before super.onCreate so it is in place before
		// any view is inflated.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {

			super.setTheme(R.style.AppTheme);

		}

		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		// Set up the login form.
		this.loginButton = (Button) findViewById(R.id.btn_login);
		this.loginButton.setTransformationMethod(null);

		this.emailField = (AutoCompleteTextView) findViewById(R.id.email);

		this.passwordField = (EditText) findViewById(R.id.password);
		// An IME action id equal to R.id.login, or IME_NULL from the Enter key, starts a login,
		// and returning true consumes the event.
		this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {

				if (id == R.id.login || id == EditorInfo.IME_NULL) {

					attemptLogin();
					return true;

				}

				return false;
				
			}

		});

		this.loginButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				attemptLogin();

			}

		});

		// A "success_password" extra equal to "OK", in any case, shows the password-changed
		// message when this screen opens.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			String successPassword = bundle.getString("success_password");

			if ("OK".equalsIgnoreCase(successPassword)) {

				AppHelper.showModalDialog(this, "", "" + getResources().getString(R.string.password_change_success));

			}

		}
		
	}


	/**
	 * Empty or malformed fields get an error and no request is sent. The email check runs last, so
	 * when both fields are invalid, focusView ends up on the email field; for example, both empty
	 * gives the focus to email.
	 */
	private void attemptLogin() {

		// Reset errors.
		this.emailField.setError(null);
		passwordField.setError(null);

		// Store values at the time of the login attempt.
		String email = this.emailField.getText().toString();
		String password = this.passwordField.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(password)) {

			this.passwordField.setError(getResources().getString(R.string.error_password));
			focusView = passwordField;
			cancel = true;

		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {

			this.emailField.setError(getResources().getString(R.string.error_mail));
			focusView = this.emailField;
			cancel = true;

		} else if (!EmailValidator.isValid(email)) {

			this.emailField.setError(getResources().getString(R.string.error_mail));
			focusView = this.emailField;
			cancel = true;

		}

		if (cancel) {

			// There was an error; don't attempt login and focus the first form field with an error
			focusView.requestFocus();

		} else {

			// With no connection only a toast is shown; otherwise the stored registration is
			// loaded and a new task is started for this attempt.
			if (NetworkUtils.isNetworkConnected(this)) {

				this.gcmInstance = GoogleCloudMessaging.getInstance(this);
				this.registrationId = loadRegistrationId(this);

				new GcmRegisterTask(email, password).execute();

			} else {

				Toast.makeText(this, R.string.check_internet, Toast.LENGTH_SHORT).show();

			}

		}

	}


	public void hideKeyboard() {

		KeyboardUtil.hideKeyboard(this.emailField);
		KeyboardUtil.hideKeyboard(this.passwordField);

	}


	/**
	 * Same registerInstall request as the other screens, with typeId "9" and the stored
	 * hashSession; a success reply sets "ping_login_success", so registerInstallIfNeeded skips
	 * later pings.
	 */
	public void sendInstallPing(String ip) {

		OkHttpClient client = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
			.add("hashSession", Preferences.containsKey("hash_session", this) ? Preferences.getString("hash_session", this) : "false")
			.add("brand", "" + Build.BRAND)
			.add("model", "" + Build.MODEL)
			.add("so", "1")
			.add("ip", "" + ip)
			.add("deviceVersion", AppHelper.getAppVersion(this))
			.add("appVersion", "" + getResources().getString(R.string.app_version))
			.add("typeId", "9")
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

				Looper.prepare();
				runOnUiThread(new Runnable() {
					public void run() {

						try {

							JSONObject jsonObject = new JSONObject(json);
							String success = jsonObject.getString("success");
							if (success.equals("true")) {

								Preferences.putString("ping_login_success", "Y", LoginActivity.this);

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


	/**
	 * Called from the login success path before "sessionToken" is saved, so the session check here
	 * sees the state from before this login.
	 */
	public void registerInstallIfNeeded() {

		if (!Preferences.containsKey("sessionToken", this) && !Preferences.containsKey("ping_login_success", this)) {

			// registrar install
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				this.sendInstallPing("false");

			} else {

				String ipDevice = AppHelper.getDeviceIp(this).length() > 0 ? AppHelper.getDeviceIp(this) : "false";
				this.sendInstallPing(ipDevice);

			}

		}

	}


	/**
	 * Both callbacks run on an OkHttp thread; the dialog is dismissed there, and all other UI work
	 * is posted to the UI thread.
	 */
	public void loginRequest(final String email, String password, final String regId, final ProgressDialog progressDialog) {

		OkHttpClient client = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
			.add("email", "" + email)
            .add("password", "" + password)
			.add("registrationId", "" + regId)
			.add("isFacebook", "2")
            .add("ip", "" + AppHelper.getDeviceIp(this))
            .add("version", "" + AppHelper.getAppVersion(this))
			.add("registrationIdOld", Preferences.containsKey("registration_id_gcm_old", this) ? Preferences.getString("registration_id_gcm_old", this) : "")
			.build();


		Request request = new Request.Builder()
            .url(getString(R.string.url_server) + "/api/login")
            .post(formBody)
            .build();

		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

				progressDialog.dismiss();

				Looper.prepare();
				runOnUiThread(new Runnable() {
					public void run() {

						AppHelper.showModalDialog(LoginActivity.this ,  "", LoginActivity.this.getResources().getString(R.string.check_internet));

					}
				});
				Looper.myLooper().quit();
				Looper.loop();

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				progressDialog.dismiss();

				final String json = response.body().string();
				Log.d("matchT", "respuesta login recibida");

				Looper.prepare();
				runOnUiThread(new Runnable() {
					public void run() {

						try {

							JSONObject jsonObject = new JSONObject(json);
							String success = jsonObject.getString("success");

							// Any field read with getString that is missing throws a
							// JSONException, which goes to the catch below; preferences written
							// before that point stay written.
							if (success.equals("true")) {

								registerInstallIfNeeded();

								String sessionToken = jsonObject.getString("sessionToken");
								String wanted  = jsonObject.getString("preferedSex");
								String nickname = jsonObject.getString("nickname");
								String accountTypeID = jsonObject.getString("accountTypeID");
								// Any account type other than "1" marks the game tutorial as done.
								if (!accountTypeID.equals("1")) {

									Preferences.putString("tutorial_game", "Y", LoginActivity.this);

								}

								String shareFacebook = jsonObject.has("shareFacebook") ? jsonObject.getString("shareFacebook") : "0";
								if (shareFacebook.equals("1")) {

									Preferences.putString("share_facebook", "Y", LoginActivity.this);

								}

								String currentLikes = jsonObject.getString("currentLikes");
								String emailVerified = jsonObject.getString("emailVerified");
								String city = jsonObject.getString("city");
								String sexId = jsonObject.getString("sexId");
								String personalStatus = jsonObject.getString("personalStatus");
								String myUserId = jsonObject.getString("myUserId");

								// When the server omits these fields, the daily login credits
								// default to 5 and the Facebook share credits to 20; both are
								// stored as strings.
								int creditsDay = jsonObject.has("creditsLoginDaily") ? jsonObject.getInt("creditsLoginDaily") : 5;
								Preferences.putString("credits_day_login", "" + creditsDay, LoginActivity.this);

								int creditsShareFb = jsonObject.has("creditsShareFacebook") ? jsonObject.getInt("creditsShareFacebook") : 20;
								Preferences.putString("credits_share_facebook", "" + creditsShareFb, LoginActivity.this);
								
								// When lastConnection is missing, today's date is used, formatted
								// as yyyy-MM-dd.
								String lastConnection = jsonObject.has("lastConnection") ? jsonObject.getString("lastConnection") : new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

								saveRegistration(LoginActivity.this, "" + nickname, regId);

								// Gson parses the same reply again as PhotosResponse, and only the
								// first profile image's URL becomes the avatar.
								PhotosResponse photosResponse = new Gson().fromJson(json, PhotosResponse.class);
								if (photosResponse.profileImages != null && photosResponse.profileImages.size() > 0) {

									Preferences.putString("avatar_user", "" + photosResponse.profileImages.get(0).imageUrl, LoginActivity.this);

								}

								// Saved so the next login sends this id as "registrationIdOld".
								Preferences.putString("registration_id_gcm_old", "" + regId, LoginActivity.this);
								Preferences.putString("email_verified", "" + emailVerified, LoginActivity.this);
								Preferences.putString("login_app", "Y", LoginActivity.this);
								// IntroActivity checks only that "first_register" exists, so this
								// "N" gives the short splash delay.
								Preferences.putString("first_register", "N", LoginActivity.this);
								Preferences.putString("sessionToken", "" + sessionToken, LoginActivity.this);
								Preferences.putString("wanted", "" + wanted, LoginActivity.this);
								Preferences.putString("nickname", "" + nickname, LoginActivity.this);
								Preferences.putString("user_status", "" + accountTypeID, LoginActivity.this);
								Preferences.putString("currentLikes", "" + currentLikes, LoginActivity.this);
								Preferences.putString("my_user_id", "" + myUserId, LoginActivity.this);
								Preferences.putString("city_user", "" + city, LoginActivity.this);
								Preferences.putString("email_address", "" + email, LoginActivity.this);
								// Overwrites the gender chosen on GenereActivity with the server's
								// sexId.
								Preferences.putString("genere", "" + sexId, LoginActivity.this);
								Preferences.putString("personal_status", "" + personalStatus, LoginActivity.this);
								Preferences.putString("birthday_verified", "Y", LoginActivity.this);
								Preferences.putString("last_connection", lastConnection, LoginActivity.this);

								Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
								startActivity(mainIntent);
								overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
								finish();

							} else {

								// errorNum 1 or 2 shows nothing; 3 and every other value show the
								// invalid_data toast.
								int errorNum = Integer.parseInt(jsonObject.getString("errorNum"));
								switch (errorNum){

									case 1:
									case 2:

										break;

									case 3:

										Toast.makeText(LoginActivity.this, R.string.invalid_data, Toast.LENGTH_SHORT).show();
										break;

									default:

										Toast.makeText(LoginActivity.this, R.string.invalid_data, Toast.LENGTH_SHORT).show();
										break;

								}

							}

						} catch (JSONException e) {

							e.printStackTrace();
                            Toast.makeText(LoginActivity.this, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();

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

	
	// Registers with GCM before logging in; a failed registration asks the user to try again
	private class GcmRegisterTask extends AsyncTask<String, String, String> {

		String password;
		String email;
		ProgressDialog progressDialog;
		/**
		 * Starts true and only registerGcm clears it. Each attempt is a new task, so the flag starts
		 * true again.
		 */
		boolean gcmOk = true;

		public GcmRegisterTask(String email, String password) {
			this.email = email;
			this.password = password;
		}

		protected String registerGcm(String... arg) {

			try {

				if (gcmInstance == null) {

					gcmInstance = GoogleCloudMessaging.getInstance(LoginActivity.this);

				}

				registrationId = gcmInstance.register(senderId);
				Log.d("matchT", "Registrado en GCM: registration_id=" + registrationId);

			} catch(IOException e) {

				gcmOk = false;
				e.printStackTrace();
				Log.d("matchT", "Error registro en GCM:" + e.getMessage());

			}

			return "";

		}

		/**
		 * Runs on the UI thread. On failure it closes the dialog and shows the check_internet
		 * message; the user can log in again.
		 */
		protected void onRegistered(String result) {

			super.onPostExecute(result);
			if (gcmOk) {

				hideKeyboard();
				loginRequest(email, password, registrationId, progressDialog);

			} else {

				progressDialog.dismiss();
				Toast.makeText(LoginActivity.this, R.string.check_internet, Toast.LENGTH_SHORT).show();

			}

		}

		/**
		 * Runs on a worker thread because GCM register blocks until it returns an id or throws.
		 */
		@Override
		protected String doInBackground(String... arg) {

			return this.registerGcm(arg);

		}

		@Override
		protected void onPostExecute(String result) {

			this.onRegistered(result);

		}

		/**
		 * Runs on the UI thread before registration. The dialog cannot be cancelled, so it stays
		 * until the task's failure branch or a loginRequest callback dismisses it; the custom
		 * layout is set after show().
		 */
		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			progressDialog = new ProgressDialog(LoginActivity.this, R.style.CustomDialogTheme);
			progressDialog.setCancelable(false);
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			progressDialog.show();
			progressDialog.setContentView(R.layout.custom_progress_dialog);
			TextView text = (TextView) progressDialog.findViewById(R.id.txtProgressDialog);
			text.setText("" + LoginActivity.this.getResources().getString(R.string.init_session));

		}

	}


	/**
	 * Opens password recovery and finishes this screen; recovery can reopen it with the
	 * "success_password" extra.
	 */
	public void forgot(View view) {

		startActivity(new Intent(this, RecoveryPasswordActivity.class));
		overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
		finish();

	}


	/**
	 * Clears the "login_app" flag, then replaces this screen with the register-or-session screen.
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();
		Preferences.removeString("login_app", this);

		startActivity(new Intent(this, RegisterOrSessionActivityActivity.class));
		overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
		finish();

	}

	
}
