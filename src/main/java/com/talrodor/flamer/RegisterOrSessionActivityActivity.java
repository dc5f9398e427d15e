/*
 * Runs the app's entry screen: a looping background video, a logo that drops into place, buttons
 * that open a separate login or registration screen, and a Facebook sign-in that registers or logs
 * the user in on the app's server. A Facebook success starts a chain of background steps. A Graph
 * lookup fills the email, name, id and gender fields, and a second request resolves the profile
 * picture URL. A GCM registration then yields a registration id, and registerUser posts to the
 * server; an "already registered" reply (errorNum 3) falls back to loginUser, and a new account
 * goes on to upload its picture. Results go into the Preferences store, and a stored "login_app"
 * key sends later launches straight to MainActivity, while one-shot analytics pings to
 * "/api/registerInstall" are gated by marker keys and skipped once a "sessionToken" exists.
 */
package com.talrodor.flamer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.activities.GenereActivity;
import com.android.slidingmenu.activities.LoginActivity;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.flamer.model.BasicResponse;
import com.talrodor.flamer.model.PhotosResponse;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.quimica.android.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterOrSessionActivityActivity extends FragmentActivity implements TextureView.SurfaceTextureListener {

	private static final String TAG = RegisterOrSessionActivityActivity.class.getName();
	/**
	 * Filled by the Graph lookup in the Facebook onSuccess callback and read later by
	 * PictureUrlTask when it builds the GcmRegisterTask; firstName keeps only the first
	 * space-separated word of the Graph name.
	 */
	public String email = "";
	public String facebookId = "";
	public String firstName = "";
	public String lastName = "";
	/**
	 * Holds first the Graph picture endpoint built in onSuccess, then the direct image URL parsed
	 * by PictureUrlTask; UploadPictureTask downloads from it and stores it as "avatar_user".
	 */
	public String pictureUrl;
	/**
	 * Set by registerUser from stored Preferences before the request; country falls back to "ES"
	 * when no "country_user" key exists.
	 */
	public String city, country;
	/**
	 * Created in onCreate before the login_app branch, so onActivityResult can dereference it on
	 * every path through the activity.
	 */
	public CallbackManager callbackManager;

	/**
	 * Created in the Facebook onSuccess callback and handed through PictureUrlTask,
	 * GcmRegisterTask, registerUser, loginUser and UploadPictureTask; each terminal path of that
	 * chain dismisses it.
	 */
	public ProgressDialog progressDialog = null;
	public GoogleCloudMessaging gcmInstance;
	private String senderId = "YOUR_GCM_SENDER_ID";
	/**
	 * Loaded from the cached registration in onSuccess, replaced by GcmRegisterTask after a
	 * successful GCM registration, reassigned by registerUser, and saved as
	 * "registration_id_gcm_old" after a server success so the next request can send it as
	 * registrationIdOld.
	 */
	private String registrationId;
	private MediaPlayer mediaPlayer;
	private TextureView textureView;

	/**
	 * Cancelled in onPause whenever it is non-null.
	 */
	private Timer timer;
	/**
	 * Zero until loadVideoSize runs; scaleVideo divides by these, so it must run after
	 * loadVideoSize.
	 */
	private float videoWidth, videoHeight;

	private ViewPager viewPager;
	private Button sessionButton, registerButton;
	public ImageView backgroundView;
	public ImageView logoView;
	private int lastRequestCode = -1;
	public LoginButton loginButton;
	public AVLoadingIndicatorView loadingView;

	/**
	 * Reads the installed versionCode from the package manager; a NameNotFoundException is
	 * rethrown unchecked, so callers get either a valid code or a crash, never a sentinel.
	 */
	private static int getVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Error al obtener versión: " + e);
		}
	}

	/**
	 * Builds a scale matrix for the TextureView from the stored video size and the container size,
	 * then pins the view to the container size. Only one of the four branches runs; when the video
	 * and container match exactly in both dimensions none applies and both factors stay 1.
	 */
	private void scaleVideo(int containerWidth, int containerHeight) {
		float scaleX = 1.0f;
		float scaleY = 1.0f;

		// Worked cases: video 320x240 in a 1080x1920 container takes the second branch, giving
		// scaleY = 1080/320 = 3.375 and scaleX = 1920/240 = 8; in a 400x200 container the third
		// branch gives scaleY = (400/320)/(200/240) = 1.25/0.8333 = 1.5 with scaleX left at 1. The
		// float fields make these divisions floating point even though the container sizes are
		// ints.
		if (this.videoWidth > containerWidth && this.videoHeight > containerHeight) {
			// El vídeo es mayor que el contenedor: hay que escalar
			// multiplicando por el inverso del factor
			// de escala
			scaleX = this.videoWidth / containerWidth;
			scaleY = this.videoHeight / containerHeight;
		}

		else if (this.videoWidth < containerWidth && this.videoHeight < containerHeight) {
			// El vídeo es menor que el contenedor: hay que escalar
			// multiplicando por el factor de escala
			scaleY = containerWidth / this.videoWidth;
			scaleX = containerHeight / this.videoHeight;
		}

		else if (containerWidth > this.videoWidth) {
			// El vídeo es más alto que el contenedor
			// Hay que dividir el factor de escala en ancho entre el factor
			// de escala en alto (y escalar en alto en consecuencia).
			scaleY = (containerWidth / this.videoWidth) / (containerHeight / this.videoHeight);
		}

		else if (containerHeight > this.videoHeight) {
			// El vídeo es más ancho que el contenedor
			// Hay que dividir el factor de escala en alto entre el factor
			// de escala en ancho (y escalar en ancho en consecuencia).
			scaleX = (containerHeight / this.videoHeight) / (containerWidth / this.videoWidth);
		}

		// Calculamos la P del punto Pivote (Punto sobre el que se aplica el
		// escalado)
		// Evidentemente, debemos hallar el centro del contenedor...
		int pivotPointX = containerWidth / 2;
		int pivotPointY = containerHeight / 2;

		// Establecemos la transformación.
		Matrix matrix = new Matrix();
		// Scaling about the container centre keeps the video content centred while it is stretched
		// or shrunk.
		matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);
		this.textureView.setTransform(matrix);
		// Sets the view's size to exactly the container dimensions using RelativeLayout
		// parameters, so the matrix above applies to a view of known size.
		this.textureView.setLayoutParams(new RelativeLayout.LayoutParams(containerWidth, containerHeight));
	}

	/**
	 * Writes the registration to the SharedPreferences file named after MainActivity's simple
	 * class name, the same file getRegistrationId reads; this is separate from the Preferences
	 * helper store used elsewhere. The context argument is used only to read the version code.
	 */
	private void saveRegistration(Context context, String user, String regId) {

		final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);

		// Obtener versión actual de la aplicación
		int appVersion = getVersionCode(context);

		// Calcular expiración de 7 días
		long expirationTime = System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS;
		// Expiry is one week from now; a registration saved at time T is treated as expired by
		// getRegistrationId once the clock passes T + 604800000 ms.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user", user);
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.putLong("onServerExpirationTimeMs", expirationTime);
		// commit writes synchronously, so the values are on disk before the caller continues.
		editor.commit();
	}

	/**
	 * Returns the cached registration id, or "" when none is stored, when it was saved under a
	 * different app version code, or when its one-week expiry has passed. The version check comes
	 * first, so an entry from an older version is rejected even before it expires.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.length() == 0) {
			Log.d(TAG, "Registro GCM no encontrado.");
			registrationId = "";
		}
		else {
			// Comprobar versión
			String user = prefs.getString("user", "user");
			// MIN_VALUE as the default means an entry with no stored version never matches a real
			// (positive) version code and is discarded.
			int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
			// A missing expiry defaults to -1, which the current time always exceeds, so such an
			// entry counts as expired if its version matches.
			long expirationTime = prefs.getLong("onServerExpirationTimeMs", -1);
			DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
			String expirationDate = sdf.format(new Date(expirationTime));
			Log.d(TAG, "Registro GCM encontrado (usuario=" + user + ", version=" + registeredVersion + ", expira=" + expirationDate + ")");
			int currentVersion = getVersionCode(context);
			if (registeredVersion != currentVersion) {
				Log.d(TAG, "Nueva versión de la aplicación.");
				registrationId = "";

				return registrationId;
			}
			else if (System.currentTimeMillis() > expirationTime) {
				Log.d(TAG, "Registro GCM expirado.");
				registrationId = "";

				return registrationId;
			}
		}
		return registrationId;
	}

	/**
	 * Opens the bundled asset "test1.mp4" with MediaMetadataRetriever and then sets the stored
	 * dimensions to 320 by 240. An IOException from opening the asset is logged and leaves the
	 * fields at their previous values.
	 */
	private void loadVideoSize() {
		try {

			AssetFileDescriptor afd = getAssets().openFd("test1.mp4");
			MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
			mRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

			mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

			// Tamaño fijo del vídeo
			videoHeight = Float.parseFloat("240");
			videoWidth = Float.parseFloat("320");
		} catch (IOException ex) {
			Log.d(TAG, ex.getMessage());
		} catch (NumberFormatException ex) {
			Log.d(TAG, ex.getMessage());
		}
	}

	/**
	 * Looks up the screen's views and wires the two buttons; it must run after setContentView,
	 * which onCreate guarantees by calling it only on the not-yet-logged-in path.
	 */
	private void initViews () {
		// Create textue view.
		textureView = (TextureView) findViewById(R.id.textureView);
		textureView.setSurfaceTextureListener(this);

		logoView = (ImageView) findViewById(R.id.logo_quimmica);
		loadingView = (AVLoadingIndicatorView) findViewById(R.id.progressBarLogin);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		sessionButton = (Button) findViewById(R.id.registeroorsession_session);
		registerButton = (Button) findViewById(R.id.registeroorsession_register);

		animationLogo(logoView);

		// A null transformation method shows the button labels exactly as written instead of the
		// theme's default all-caps text.
		sessionButton.setTransformationMethod(null);
		registerButton.setTransformationMethod(null);

		// Opens LoginActivity with a slow fade and finishes this screen, so Back does not return
		// to the entry video.
		sessionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent loginIntent = new Intent(RegisterOrSessionActivityActivity.this, LoginActivity.class);
				startActivity(loginIntent);
				overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
				finish();
			}
		});

		// Opens GenereActivity with the same fade transition and finishes this screen as the login
		// button does.
		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.wtf("quimicaaaaa", "entroooooo a registroooooooooooooo");
				Intent registerIntent = new Intent(RegisterOrSessionActivityActivity.this, GenereActivity.class);
				startActivity(registerIntent);
				overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
				finish();
			}
		});
	}

	/**
	 * Method for scaling the image of best size for specified screen resolution
	 */
	public Bitmap scaleBitmap (Bitmap bitmap, float screenWidth, boolean filter) {
		// Get current dimensions AND the desired bounding box
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// Both factors use screenWidth, so the longer side is fitted to it: a 200x100 bitmap with
		// screenWidth 640 gives xScale 3.2 and yScale 6.4, scale 3.2 and a 640x320 result. Smaller
		// bitmaps are enlarged and larger ones reduced.
		float xScale = screenWidth / width;
		float yScale = screenWidth / height;
		float scale = Math.min(xScale, yScale);

		// Rounding can leave a side one pixel off the exact product, for example 333.5 becomes
		// 334.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(scale * height), filter);

		return scaledBitmap;
	}

	/**
	 * Sends the install ping (typeId "2") with device brand, model, app versions and the given IP
	 * string. On success it stores "server_ping_register", which onCreate checks so the ping is
	 * not repeated; a network failure is ignored, so the marker stays absent and the next launch
	 * tries again.
	 */
	public void pingInstall (String ipClient) {
		OkHttpClient client = new OkHttpClient();
		// "hashSession" falls back to the literal "false" when no hash is stored.
		RequestBody requestBody = new FormBody.Builder()
				.add("hashSession", Preferences.containsKey("hash_session", RegisterOrSessionActivityActivity.this) ? Preferences.getString("hash_session", RegisterOrSessionActivityActivity.this) : "false")
				.add("brand", "" + Build.BRAND)
				.add("model", "" + Build.MODEL)
				.add("so", "" + "1")
				.add("ip", "" + ipClient)
				.add("deviceVersion", AppHelper.getAppVersion(this))
				.add("appVersion", "" + getResources().getString(R.string.app_version))
				.add("typeId", "" + "2")
				.build();

		Request request = new Request.Builder()
				.url(getString(R.string.url_server) + "/api/registerInstall")
				.post(requestBody)
				.build();

		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure (Call call, IOException e) {

			}

			@Override
			public void onResponse (Call call, final Response response) throws IOException {

				// The body is read on OkHttp's callback thread; parsing and preference writes then
				// happen on the UI thread, where the body is closed in the finally block.
				final String responseNew = response.body().string();
				Looper.prepare();

				RegisterOrSessionActivityActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run () {


						try {
							JSONObject jobResponse = new JSONObject(responseNew);

							// A reply without a "success" key makes getString throw; the
							// JSONException is only printed and no marker is stored.
							if ((jobResponse.getString("success")).equals("true")) {
								Preferences.putString("server_ping_register", "Y", RegisterOrSessionActivityActivity.this);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						finally {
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
	 * Same install ping with a caller-supplied typeId. On success it clears "server_ping_genere"
	 * and "server_ping_view_register", and records which Facebook ping was delivered so
	 * pingFacebookClick will not resend it.
	 */
	public void pingInstallWithType (String ipClient, final String typeId) {

		OkHttpClient client = new OkHttpClient();
		RequestBody requestBody = new FormBody.Builder()
				.add("hashSession", Preferences.containsKey("hash_session", RegisterOrSessionActivityActivity.this) ? Preferences.getString("hash_session", RegisterOrSessionActivityActivity.this) : "false")
				.add("brand", "" + Build.BRAND)
				.add("model", "" + Build.MODEL)
				.add("so", "" + "1")
				.add("ip", "" + ipClient)
				.add("deviceVersion", AppHelper.getAppVersion(this))
				.add("appVersion", "" + getResources().getString(R.string.app_version))
				.add("typeId", "" + typeId)
				.build();

		Request request = new Request.Builder()
				.url(getString(R.string.url_server) + "/api/registerInstall")
				.post(requestBody)
				.build();

		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure (Call call, IOException e) {

			}

			@Override
			public void onResponse (Call call, final Response response) throws IOException {
				final String responseNew = response.body().string();
				Looper.prepare();
				RegisterOrSessionActivityActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run () {

						try {
							JSONObject jobResponse = new JSONObject(responseNew);

							if ((jobResponse.getString("success")).equals("true")) {
								Preferences.removeString("server_ping_genere", RegisterOrSessionActivityActivity.this);
								Preferences.removeString("server_ping_view_register", RegisterOrSessionActivityActivity.this);
								// typeId "6" stores the click marker; any other value, such as the
								// "7" sent after registration, stores the success marker.
								if (typeId.equals("6")) {
									Preferences.putString("server_ping_click_facebook", "Y", RegisterOrSessionActivityActivity.this);
								}
								else {
									Preferences.putString("server_ping_click_facebook_success", "Y", RegisterOrSessionActivityActivity.this);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						finally {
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
	 * Posts the email, password and registration ids to "/api/login" with isFacebook "1". In the
	 * Facebook flow it is reached from registerUser's errorNum 3 branch, where the password
	 * argument carries the Facebook user id. On success it stores the session and profile in
	 * Preferences and opens MainActivity.
	 */
	public void loginUser (final String email, final String password, String registrationId, final ProgressDialog progressDialog) {

		OkHttpClient client = new OkHttpClient();
		RequestBody requestBody = new FormBody.Builder()
				.add("email", "" + email)
				.add("password", "" + password)
				.add("registrationId", "" + registrationId)
				.add("registrationIdOld", Preferences.containsKey("registration_id_gcm_old", RegisterOrSessionActivityActivity.this) ? Preferences.getString("registration_id_gcm_old", RegisterOrSessionActivityActivity.this) : "")
				.add("isFacebook", "" + "1")
				.add("ip", "" + AppHelper.getDeviceIp(RegisterOrSessionActivityActivity.this))
				.add("version", "" + AppHelper.getAppVersion(this))
				.build();

		Request request = new Request.Builder()
				.url(getString(R.string.url_server) + "/api/login")
				.post(requestBody)
				.build();

		client.newCall(request).enqueue(new okhttp3.Callback() {
			// A network failure dismisses the dialog, hides the loading indicator on the UI thread
			// and shows the check_internet modal; nothing is stored.
			@Override
			public void onFailure (Call call, IOException e) {

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Looper.prepare();
				RegisterOrSessionActivityActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run () {
						ViewUtils.hide(loadingView);
						AppHelper.showModalDialog(RegisterOrSessionActivityActivity.this, "", getResources().getString(R.string.check_internet));
					}
				});
				Looper.myLooper().quit();
				Looper.loop();
			}

			@Override
			public void onResponse (Call call, final Response response) throws IOException {


				// The dialog is dismissed here on the callback thread before the reply is parsed,
				// so every outcome below runs with it already closed.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				final String responseNew = response.body().string();
				Log.d("quimicaT", "respuesta login recibida");

				Looper.prepare();
				RegisterOrSessionActivityActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run () {


						try {
							JSONObject jobResponse = new JSONObject(responseNew);

							if ((jobResponse.getString("success")).equals("true")) {

								// Must run before "sessionToken" is stored below, because
								// pingFacebookLoginIfNeeded sends nothing once that key exists.
								pingFacebookLoginIfNeeded();

								String sessionToken = jobResponse.getString("sessionToken");
								String wanted = jobResponse.getString("preferedSex");
								String nickname = jobResponse.getString("nickname");
								String status = jobResponse.getString("accountTypeID");

								// Any account type other than "1" flags the game tutorial.
								if (!status.equals("1")) {
									Preferences.putString("tutorial_game", "Y", RegisterOrSessionActivityActivity.this);
								}

								// Optional reply fields get defaults: shareFacebook "0", 5 daily
								// login credits, 20 share credits, and today's date as yyyy-MM-dd
								// for lastConnection. Required fields such as sessionToken or
								// myUserId throw if absent and land in the catch block.
								String shareFacebook = jobResponse.has("shareFacebook") ? jobResponse.getString("shareFacebook") : "0";
								if (shareFacebook.equals("1")) {
									Preferences.putString("share_facebook", "Y", RegisterOrSessionActivityActivity.this);
								}

								String currentLikes = jobResponse.getString("currentLikes");
								String cityUser = jobResponse.getString("city");
								String genere = jobResponse.getString("sexId");
								String personalStatus = jobResponse.getString("personalStatus");
								String myUserId = jobResponse.getString("myUserId");

								int creditsDayLogin = jobResponse.has("creditsLoginDaily") ? jobResponse.getInt("creditsLoginDaily") : 5;
								Preferences.putString("credits_day_login", "" + creditsDayLogin, RegisterOrSessionActivityActivity.this);
								int creditsShareFb = jobResponse.has("creditsShareFacebook") ? jobResponse.getInt("creditsShareFacebook") : 20;
								Preferences.putString("credits_share_facebook", "" + creditsShareFb, RegisterOrSessionActivityActivity.this);

								String last_connection = jobResponse.has("lastConnection") ? jobResponse.getString("lastConnection") : new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

								// Guardar el registration id localmente
								saveRegistration(RegisterOrSessionActivityActivity.this, "" + nickname, registrationId);

								Gson gson = new Gson();
								// The same reply is parsed again with Gson to read the photo list;
								// the first profile image, when present, becomes the stored
								// avatar.
								PhotosResponse photosResponse = gson.fromJson(responseNew, PhotosResponse.class);
								if (photosResponse.profileImages != null && photosResponse.profileImages.size() > 0) {
									Preferences.putString("avatar_user", "" + photosResponse.profileImages.get(0).imageUrl, RegisterOrSessionActivityActivity.this);
								}

								// Saves the id held in the field, which registerUser set before
								// its request, as the old id for later requests.
								Preferences.putString("registration_id_gcm_old", "" + RegisterOrSessionActivityActivity.this.registrationId, RegisterOrSessionActivityActivity.this);
								Preferences.putString("email_verified", "Y", RegisterOrSessionActivityActivity.this);
								Preferences.putString("login_app", "Y", RegisterOrSessionActivityActivity.this);
								Preferences.putString("first_register", "N", RegisterOrSessionActivityActivity.this);
								Preferences.putString("sessionToken", "" + sessionToken, RegisterOrSessionActivityActivity.this);
								Preferences.putString("wanted", "" + wanted, RegisterOrSessionActivityActivity.this);
								Preferences.putString("nickname", "" + nickname, RegisterOrSessionActivityActivity.this);
								Preferences.putString("user_status", "" + status, RegisterOrSessionActivityActivity.this);
								Preferences.putString("currentLikes", "" + currentLikes, RegisterOrSessionActivityActivity.this);
								Preferences.putString("my_user_id", "" + myUserId, RegisterOrSessionActivityActivity.this);
								Preferences.putString("city_user", "" + cityUser, RegisterOrSessionActivityActivity.this);
								Preferences.putString("email_address", "" + email, RegisterOrSessionActivityActivity.this);
								Preferences.putString("genere", "" + genere, RegisterOrSessionActivityActivity.this);
								Preferences.putString("personal_status", "" + personalStatus, RegisterOrSessionActivityActivity.this);
								Preferences.putString("login_facebook", "Y", RegisterOrSessionActivityActivity.this);
								Preferences.putString("email_verified", "Y", RegisterOrSessionActivityActivity.this);
								Preferences.putString("last_connection", last_connection, RegisterOrSessionActivityActivity.this);

								// Opens the main screen and finishes this one so Back does not
								// return here.
								Intent mainIntent = new Intent(RegisterOrSessionActivityActivity.this, MainActivity.class);
								startActivity(mainIntent);
								overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
								finish();
							}
							else {
								// errorNum 1 only logs out of Facebook, 2 does nothing, 3 logs out
								// and shows invalid_data, and any other number shows invalid_data
								// while keeping the Facebook session.
								int errorNum = Integer.parseInt(jobResponse.getString("errorNum"));
								switch (errorNum) {
									case 1:
										LoginManager.getInstance().logOut();
										break;
									case 2:
										break;
									case 3:
										LoginManager.getInstance().logOut();

										Toast.makeText(RegisterOrSessionActivityActivity.this, R.string.invalid_data, Toast.LENGTH_SHORT).show();

										break;
									default:
										Toast.makeText(RegisterOrSessionActivityActivity.this, R.string.invalid_data, Toast.LENGTH_SHORT).show();
										break;
								}
							}

						} catch (JSONException e) {
							// A malformed reply or a missing required field logs out of Facebook,
							// hides the loader and reports a server error.
							e.printStackTrace();
							LoginManager.getInstance().logOut();
							ViewUtils.hide(loadingView);
							Toast.makeText(RegisterOrSessionActivityActivity.this, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
						}
						finally {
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
	 * Posts a new account to "/api/register". The gender code comes from the "genere" key written
	 * by the Graph lookup, and the wanted code is its opposite. On success it stores the session
	 * in Preferences and starts UploadPictureTask, which is responsible for dismissing the dialog.
	 */
	public void registerUser (final String email, String password, final String firstName, String lastName, String registrationId, String pictureUrl, final ProgressDialog progressDialog) {

		OkHttpClient client = new OkHttpClient();

		String smartPhoneModel = Build.MODEL;
		final String currentAppVersion = AppHelper.getAppVersion(this);
		String genere = Preferences.getString("genere", RegisterOrSessionActivityActivity.this);
		if (Preferences.containsKey("province", RegisterOrSessionActivityActivity.this)) {
			Preferences.getString("province", RegisterOrSessionActivityActivity.this);
		}
		city = Preferences.containsKey("city_user", RegisterOrSessionActivityActivity.this) ? Preferences.getString("city_user", RegisterOrSessionActivityActivity.this) : "";
		country = Preferences.containsKey("country_user", RegisterOrSessionActivityActivity.this) ? Preferences.getString("country_user", RegisterOrSessionActivityActivity.this) : "ES";

		// Stored in the field so the response callback and the later "registration_id_gcm_old"
		// write see the same id.
		this.registrationId = registrationId;

		// Gender "1" maps to wanted "2"; any other value, including "2", maps to "1".
		final String wanted = (genere.equals("1")) ? "2" : "1";

		// An empty stored country is also sent as "ES", on top of the default chosen above.
		RequestBody requestBody = new FormBody.Builder()
				.add("email", "" + email)
				.add("password", "" + password)
				.add("firstName", "" + firstName)
				.add("genere", "" + genere)
				.add("country", "" + (country.isEmpty() ? "ES" : country))
				.add("ip", "" + AppHelper.getDeviceIp(RegisterOrSessionActivityActivity.this))
				.add("registrationId", "" + this.registrationId)
				.add("registrationIdOld", Preferences.containsKey("registration_id_gcm_old", RegisterOrSessionActivityActivity.this) ? Preferences.getString("registration_id_gcm_old", RegisterOrSessionActivityActivity.this) : "")
				.add("so", "" + "ANDROID")
				.add("model", "" + smartPhoneModel)
				.add("isFacebook", "" + "1")
				.add("version", "" + currentAppVersion)
				.add("appVersion", "" + getResources().getString(R.string.app_version))
				.build();

		Request request = new Request.Builder()
				.url(getString(R.string.url_server) + "/api/register")
				.post(requestBody)
				.build();

		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure (Call call, IOException e) {

				// A transport failure dismisses the dialog and shows the check_internet modal on
				// the UI thread; the Facebook session is left logged in.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				Looper.prepare();
				RegisterOrSessionActivityActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run () {
						AppHelper.showModalDialog(RegisterOrSessionActivityActivity.this, "", "" + getResources().getString(R.string.check_internet));
					}
				});
				Looper.myLooper().quit();
				Looper.loop();
			}

			@Override
			public void onResponse (Call call, final Response response) throws IOException {

				final String responseNew = response.body().string();
				Looper.prepare();

				RegisterOrSessionActivityActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run () {

						try {
							JSONObject jobResponse = new JSONObject(responseNew);
							if ((jobResponse.getString("success")).equals("true")) {

								// The local GCM cache is saved before the reply is parsed further,
								// so it is written even if a later field is missing.
								saveRegistration(RegisterOrSessionActivityActivity.this, firstName, RegisterOrSessionActivityActivity.this.registrationId);

								// sessionToken is optional and becomes "" if absent, whereas
								// currentLikes and myUserId are required and throw into the catch
								// block when missing.
								String sessionToken = (jobResponse.has("sessionToken")) ? jobResponse.getString("sessionToken") : "";
								String currentLikes = jobResponse.getString("currentLikes");
								String myUserId = jobResponse.getString("myUserId");

								int creditsDayLogin = jobResponse.has("creditsLoginDaily") ? jobResponse.getInt("creditsLoginDaily") : 5;
								Preferences.putString("credits_day_login", "" + creditsDayLogin, RegisterOrSessionActivityActivity.this);
								int creditsShareFb = jobResponse.has("creditsShareFacebook") ? jobResponse.getInt("creditsShareFacebook") : 20;
								Preferences.putString("credits_share_facebook", "" + creditsShareFb, RegisterOrSessionActivityActivity.this);

								// Sent before "sessionToken" is stored below, because
								// pingFacebookClick does nothing once that key exists.
								pingFacebookClick("7");

								Preferences.putString("registration_id_gcm_old", "" + RegisterOrSessionActivityActivity.this.registrationId, RegisterOrSessionActivityActivity.this);
								Preferences.putString("login_app", "Y", RegisterOrSessionActivityActivity.this);
								Preferences.putString("nickname", "" + firstName, RegisterOrSessionActivityActivity.this);
								Preferences.putString("sessionToken", "" + sessionToken, RegisterOrSessionActivityActivity.this);
								Preferences.putString("wanted", "" + wanted, RegisterOrSessionActivityActivity.this);
								Preferences.putString("name_model_device", "" + smartPhoneModel, RegisterOrSessionActivityActivity.this);
								Preferences.putString("version", "" + currentAppVersion, RegisterOrSessionActivityActivity.this);
								Preferences.putString("currentLikes", "" + currentLikes, RegisterOrSessionActivityActivity.this);
								Preferences.putString("user_status", "" + "1", RegisterOrSessionActivityActivity.this);
								// Marks this as a first registration; loginUser stores "N" for the
								// same key.
								Preferences.putString("first_register", "" + "Y", RegisterOrSessionActivityActivity.this);
								Preferences.putString("email_address", "" + email, RegisterOrSessionActivityActivity.this);
								Preferences.putString("counter_messages", "" + "1", RegisterOrSessionActivityActivity.this);
								Preferences.putString("my_user_id", "" + myUserId, RegisterOrSessionActivityActivity.this);
								Preferences.putString("email_verified", "" + "Y", RegisterOrSessionActivityActivity.this);
								Preferences.putString("last_connection", "" + new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()), RegisterOrSessionActivityActivity.this);


								// Removes any stored radius and age search preferences for the new
								// account.
								Preferences.removeString("radius_preferences", RegisterOrSessionActivityActivity.this);
								Preferences.removeString("min_age_preferences", RegisterOrSessionActivityActivity.this);
								Preferences.removeString("max_age_preferences", RegisterOrSessionActivityActivity.this);

								// The dialog stays open; UploadPictureTask dismisses it and opens
								// MainActivity or reports the failure.
								new UploadPictureTask(sessionToken, true, progressDialog).execute();

							}
							else {
								// errorNum 3 retries as a login with the same email, password and
								// registration id and passes the still-open dialog along. Numbers
								// 4 to 7 only close the dialog. 1, 2 and unknown numbers also log
								// out of Facebook, with a toast for 2 and for unknown numbers.
								int errorNum = Integer.parseInt(jobResponse.getString("errorNum"));

								switch (errorNum) {
									case 1:
										if (progressDialog != null) {
											progressDialog.dismiss();
										}
										LoginManager.getInstance().logOut();
										break;
									case 2:
										if (progressDialog != null) {
											progressDialog.dismiss();
										}
										LoginManager.getInstance().logOut();
										Toast.makeText(RegisterOrSessionActivityActivity.this, R.string.try_again, Toast.LENGTH_SHORT).show();
										break;
									case 3:
										loginUser(email, password, registrationId, progressDialog);
										break;
									case 4:
									case 5:
									case 6:
									case 7:
										if (progressDialog != null) {
											progressDialog.dismiss();
										}
										break;
									default:
										if (progressDialog != null) {
											progressDialog.dismiss();
										}
										LoginManager.getInstance().logOut();
										Toast.makeText(RegisterOrSessionActivityActivity.this, R.string.check_internet, Toast.LENGTH_SHORT).show();
										break;
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							LoginManager.getInstance().logOut();
							Toast.makeText(RegisterOrSessionActivityActivity.this, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();

						}
						finally {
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
	 * Drops the view from 1000 px above its place with a bounce, starting after 100 ms and lasting
	 * 1800 ms; setFillAfter keeps it at its final position.
	 */
	public void animationLogo (View view) {
		ViewUtils.show(view);
		TranslateAnimation animate = new TranslateAnimation(0, 0, -1000, 0);
		animate.setInterpolator(new BounceInterpolator());
		animate.setStartOffset(100);
		animate.setDuration(1800);
		animate.setFillAfter(true);
		view.startAnimation(animate);
	}

	/**
	 * Fades the view in from fully transparent over 1000 ms after a 1500 ms delay, slowing toward
	 * the end.
	 */
	public void animationText (View view) {
		ViewUtils.show(view);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setInterpolator(new DecelerateInterpolator());
		alphaAnimation.setStartOffset(1500);
		alphaAnimation.setDuration(1000);
		view.startAnimation(alphaAnimation);
	}

	/**
	 * Forwards every activity result to the Facebook CallbackManager, which is how the
	 * LoginButton's result reaches the callback registered in onCreate.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		callbackManager.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Sends the Facebook click ping once, while there is no session
	 */
	public void pingFacebookClick (String typeId) {

		// Only before a session exists. typeId "6" (cancel, error and the start of a success) is
		// gated by "server_ping_click_facebook"; any other typeId is gated by
		// "server_ping_click_facebook_success". Each ping is resent on later calls until the
		// server confirms and the marker is stored.
		if (!Preferences.containsKey("sessionToken", RegisterOrSessionActivityActivity.this)) {
			if (typeId.equals("6")) {
				if (!Preferences.containsKey("server_ping_click_facebook", RegisterOrSessionActivityActivity.this)) {
					// On Android M and above the literal "false" is sent in place of the device
					// IP; below M the IP is sent when AppHelper returns a non-empty one.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						pingInstallWithType("false", typeId);
					}
					else {
						pingInstallWithType((AppHelper.getDeviceIp(this).length() > 0) ? AppHelper.getDeviceIp(RegisterOrSessionActivityActivity.this) : "false", typeId);
					}
				}
			}
			else {
				if (!Preferences.containsKey("server_ping_click_facebook_success", RegisterOrSessionActivityActivity.this)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						pingInstallWithType("false", typeId);
					}
					else {
						pingInstallWithType((AppHelper.getDeviceIp(this).length() > 0) ? AppHelper.getDeviceIp(RegisterOrSessionActivityActivity.this) : "false", typeId);
					}
				}
			}
		}
	}

	/**
	 * Sends the Facebook-login ping with typeId "8" and stores "ping_login_facebook_success" when
	 * the server confirms; failures are ignored.
	 */
	public void pingFacebookLogin (String ipClient) {

		OkHttpClient client = new OkHttpClient();
		RequestBody requestBody = new FormBody.Builder()
				.add("hashSession", Preferences.containsKey("hash_session", RegisterOrSessionActivityActivity.this) ? Preferences.getString("hash_session", RegisterOrSessionActivityActivity.this) : "false")
				.add("brand", "" + Build.BRAND)
				.add("model", "" + Build.MODEL)
				.add("so", "" + "1")
				.add("ip", "" + ipClient)
				.add("deviceVersion", AppHelper.getAppVersion(this))
				.add("appVersion", "" + getResources().getString(R.string.app_version))
				.add("typeId", "" + "8")
				.build();

		Request request = new Request.Builder()
				.url(getString(R.string.url_server) + "/api/registerInstall")
				.post(requestBody)
				.build();

		client.newCall(request).enqueue(new okhttp3.Callback() {
			@Override
			public void onFailure (Call call, IOException e) {

			}

			@Override
			public void onResponse (Call call, final Response response) throws IOException {
				final String responseNew = response.body().string();
				Looper.prepare();
				RegisterOrSessionActivityActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run () {

						try {
							JSONObject jobResponse = new JSONObject(responseNew);

							if ((jobResponse.getString("success")).equals("true")) {
								Preferences.putString("ping_login_facebook_success", "Y", RegisterOrSessionActivityActivity.this);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						finally {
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
	 * Sends the login ping only while no session token is stored and no earlier login ping was
	 * confirmed, with the same IP rule as the other pings.
	 */
	public void pingFacebookLoginIfNeeded () {

		if (!Preferences.containsKey("sessionToken", RegisterOrSessionActivityActivity.this)) {
			if (!Preferences.containsKey("ping_login_facebook_success", RegisterOrSessionActivityActivity.this)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					pingFacebookLogin("false");
				}
				else {
					pingFacebookLogin((AppHelper.getDeviceIp(this).length() > 0) ? AppHelper.getDeviceIp(RegisterOrSessionActivityActivity.this) : "false");
				}
			}
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The install ping goes out once per device until the server confirms it, and never after
		// a session token exists.
		if (!Preferences.containsKey("sessionToken", RegisterOrSessionActivityActivity.this)) {
			if (!Preferences.containsKey("server_ping_register", RegisterOrSessionActivityActivity.this)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					pingInstall("false");
				}
				else {
					pingInstall((AppHelper.getDeviceIp(this).length() > 0) ? AppHelper.getDeviceIp(RegisterOrSessionActivityActivity.this) : "false");
				}
			}
		}

		// inicializacion de facebook sdk
		FacebookSdk.sdkInitialize(getApplicationContext());
		// Created before the login_app check so the callback manager exists whichever branch runs.
		this.callbackManager = CallbackManager.Factory.create();


		// The login callbacks are registered even when the activity is about to redirect to
		// MainActivity below.
		LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onCancel () {

				// The dialog is created only in onSuccess, so it may still be null here.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(RegisterOrSessionActivityActivity.this, "Cancelo Facebook", Toast.LENGTH_SHORT).show();

				pingFacebookClick("6");
			}

			@Override
			public void onError (FacebookException exception) {
				Log.d("quimicaT", "facebok: " + exception.getMessage());

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(RegisterOrSessionActivityActivity.this, R.string.try_again, Toast.LENGTH_SHORT).show();
				pingFacebookClick("6");
			}

			@Override
			public void onSuccess (LoginResult result) {

				// Shown on the UI thread and made non-cancelable before any background step; the
				// rest of the chain relies on this field being set.
				RegisterOrSessionActivityActivity.this.progressDialog = new ProgressDialog(RegisterOrSessionActivityActivity.this, R.style.CustomDialogTheme);
				progressDialog.setCancelable(false);

				progressDialog.show();
				progressDialog.setContentView(R.layout.custom_progress_dialog);
				TextView txtLoadingState = (TextView) progressDialog.findViewById(R.id.txtProgressDialog);
				txtLoadingState.setText("" + getResources().getString(R.string.register_user));

				// The click ping with typeId "6" is sent for successful logins as well as for
				// cancel and error.
				pingFacebookClick("6");
				// Graph request for the user's profile fields
				GraphRequest graphRequest = new GraphRequest(result.getAccessToken(), "me");
				Bundle parameters = new Bundle();
				// Only these profile fields are requested from the Graph "me" node.
				parameters.putString("fields", "id,name,email,gender,age_range");
				graphRequest.setParameters(parameters);

				// executeAndWait blocks until the Graph response arrives, so it runs on the
				// AsyncTask thread pool instead of the UI thread.
				AsyncTask.execute(new Runnable() {
					@Override
					public void run () {

						Log.d(TAG, "LoginCallback.onSuccess() lookup email");
						GraphResponse graphResponse = graphRequest.executeAndWait();
						JSONObject data = graphResponse.getJSONObject();

						Log.d("quimicaT", "data :" + data);

						try {
							// obtenemos el nombre del perfil
							RegisterOrSessionActivityActivity.this.email = data.getString("email");
							RegisterOrSessionActivityActivity.this.firstName = data.getString("name");
							RegisterOrSessionActivityActivity.this.facebookId = data.getString("id");
							// Keeps the first word only: a Graph name "Ana María López" becomes
							// firstName "Ana".
							String[] array = firstName.split(" ");
							if (array.length > 0) {
								RegisterOrSessionActivityActivity.this.firstName = array[0];
							}

							String sex = data.getString("gender");
							// "male" or "hombre" in any letter case stores gender code "1"; every
							// other value, including a missing-looking empty string, stores "2".
							if (sex.equalsIgnoreCase("male") || sex.equalsIgnoreCase("hombre")) {
								Preferences.putString("genere", "1", RegisterOrSessionActivityActivity.this);
							}
							else {
								Preferences.putString("genere", "2", RegisterOrSessionActivityActivity.this);
							}

							// redirect=false makes the Graph endpoint answer with JSON describing
							// the image rather than the image itself; PictureUrlTask reads the
							// direct URL from its "data.url" field.
							RegisterOrSessionActivityActivity.this.pictureUrl = getString(R.string.url_graph) + "/" + facebookId + "/picture?type=large&redirect=false&width=640&height=640";

							RegisterOrSessionActivityActivity.this.gcmInstance = GoogleCloudMessaging.getInstance(RegisterOrSessionActivityActivity.this);
							// Loads any still-valid cached id; GcmRegisterTask overwrites the
							// field when its registration call succeeds.
							RegisterOrSessionActivityActivity.this.registrationId = getRegistrationId(RegisterOrSessionActivityActivity.this);
							new PictureUrlTask().execute(pictureUrl);

						} catch (final Exception e) {
							Log.e(TAG, "LoginCallback.onSuccess(): exception caught while getting identity", e);
							RegisterOrSessionActivityActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run () {

									progressDialog.dismiss();
									Toast.makeText(RegisterOrSessionActivityActivity.this, "Exception caught while getting identity: " + e.getMessage(), Toast.LENGTH_LONG).show();
								}
							});
						}


					}
				});

			}
		});

		// A stored "login_app" key means a session already exists: the activity opens MainActivity
		// and finishes without inflating its own layout.
		if (Preferences.containsKey("login_app", getApplicationContext())) {

			startActivity(new Intent(RegisterOrSessionActivityActivity.this, MainActivity.class));
			overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
			finish();
		}
		else {

			// Requesting the no-title feature must happen before setContentView, as Android
			// requires.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.register_or_session);

			backgroundView = (ImageView) findViewById(R.id.background);
			loginButton = (LoginButton) findViewById(R.id.login_button);
			TextView txtPrivacityFb = (TextView) findViewById(R.id.txtPrivacityFacebook);

			txtPrivacityFb.setTypeface(FontUtils.getTypeface(RegisterOrSessionActivityActivity.this));

			// The "email" permission is what allows the Graph lookup's email field to be returned.
			loginButton.setReadPermissions(Arrays.asList(
					"public_profile", "email"));

			initViews();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops and releases the player created in onSurfaceTextureAvailable, then clears the
		// field so the release runs at most once.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

	}

	@Override
	protected void onPause () {
		super.onPause();

		// Paired with activateApp in onResume so the Facebook app-events logger tracks only the
		// time the screen is in front.
		AppEventsLogger.deactivateApp(RegisterOrSessionActivityActivity.this);

		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	protected void onResume () {
		super.onResume();

		// Resumes the Facebook app-events session that onPause ends.
		AppEventsLogger.activateApp(RegisterOrSessionActivityActivity.this);
	}

	/**
	 * UploadPictureTask asynchronously uploads a picture to our server
	 *
	 */
	private class UploadPictureTask extends AsyncTask<String, Void, Void> {

		/**
		 * Filled in doInBackground and read in onUploadFinished on the UI thread.
		 */
		public BasicResponse uploadResponse;
		/**
		 * Starts true and is cleared only when doInBackground catches an exception;
		 * onUploadFinished treats a null response as a failure too.
		 */
		public boolean uploadSucceeded = true;
		private String sessionToken;
		private boolean isProfile;
		public ProgressDialog progressDialog;

		public UploadPictureTask(String sessionToken, boolean isProfile, ProgressDialog progressDialog) {
			super();

			this.sessionToken = sessionToken;
			this.isProfile = isProfile;
			this.progressDialog = progressDialog;
		}

		/**
		 * Downloads the picture from the activity's pictureUrl and fits its longer side to 640 px.
		 * It compresses it as JPEG at quality 90 and posts it with the session token and device
		 * fields as a multipart form to "/api/uploadPicture". Any exception, including a null
		 * bitmap, marks the upload failed.
		 */
		@Override
		protected Void doInBackground(String... params) {
			try {
				Bitmap originalPicture = AppHelper.downloadBitmap(RegisterOrSessionActivityActivity.this.pictureUrl);
				Bitmap picture = RegisterOrSessionActivityActivity.this.scaleBitmap(originalPicture, 640, true);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				picture.compress(Bitmap.CompressFormat.JPEG, 90, stream);

				byte[] byteArray = stream.toByteArray();
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(getString(R.string.url_server) + "/api/uploadPicture");

				ByteArrayBody bab = new ByteArrayBody(byteArray,
						"profile.jpg");

				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				// Profile uploads send "1" and others "2"; registerUser always creates the task as
				// a profile upload.
				if (this.isProfile) {
					entity.addPart("isProfile", new StringBody("1"));
				}
				else {
					entity.addPart("isProfile", new StringBody("2"));
				}

				entity.addPart("imageUrl", bab);
				entity.addPart("sessionToken", new StringBody(this.sessionToken));
				entity.addPart("sdcardPath", new StringBody("quimica"));
				entity.addPart("isFacebook", new StringBody("1"));
				entity.addPart("so", new StringBody("1"));
				entity.addPart("isPrivate", new StringBody("2"));
				entity.addPart("deviceVersion", new StringBody("" + AppHelper.getAppVersion(RegisterOrSessionActivityActivity.this)));
				entity.addPart("appVersion", new StringBody("" + RegisterOrSessionActivityActivity.this.getResources().getString(R.string.app_version)));
				entity.addPart("model", new StringBody("" + android.os.Build.MODEL));
				entity.addPart("brand", new StringBody("" + android.os.Build.BRAND));

				post.setEntity(entity);

				HttpResponse response = client.execute(post);

				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

				String line = "";
				StringBuilder s = new StringBuilder();
				// readLine drops line breaks, so the joined text is the reply without newlines,
				// which Gson then parses as BasicResponse.
				while ((line = rd.readLine()) != null) {
					s = s.append(line);
				}

				Gson gson = new Gson();
				this.uploadResponse = gson.fromJson(s.toString(), BasicResponse.class);

			} catch (Exception e) {
				this.uploadSucceeded = false;
				e.printStackTrace();
				Log.e(e.getClass().getName(), e.getMessage());
			}
			return null;
		}

		protected void onPostExecute (Void param) {
			super.onPostExecute(param);
			// Keeps the result handling in onUploadFinished, which runs on the UI thread.
			onUploadFinished(param);
		}

		/**
		 * Three outcomes: a successful reply stores the avatar URL and Facebook flag and opens
		 * MainActivity; a parsed reply with success false, or any failed upload, dismisses the
		 * dialog, logs out of Facebook and shows an error toast.
		 */
		protected void onUploadFinished (Void param) {
			ViewUtils.hide(loadingView);

			if (this.uploadSucceeded && this.uploadResponse != null) {
				if (this.uploadResponse.success) {
					Preferences.putString("avatar_user", "" + RegisterOrSessionActivityActivity.this.pictureUrl, RegisterOrSessionActivityActivity.this);
					Preferences.putString("login_facebook", "Y", RegisterOrSessionActivityActivity.this);
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					Intent mainIntent = new Intent(RegisterOrSessionActivityActivity.this, MainActivity.class);
					startActivity(mainIntent);
					overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
					finish();
				}
				else {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					LoginManager.getInstance().logOut();
					Toast.makeText(RegisterOrSessionActivityActivity.this, R.string.check_internet, Toast.LENGTH_SHORT).show();

				}

			}
			else {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				LoginManager.getInstance().logOut();
				Toast.makeText(RegisterOrSessionActivityActivity.this, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
			}


		}
	}

	/**
	 * Fetches the Graph picture JSON in the background and, on the UI thread, extracts the direct
	 * image URL and starts the GCM registration step.
	 */
	public class PictureUrlTask extends AsyncTask<String, Void, String> {
		/**
		 * Reads the reply one byte at a time and appends each byte as one char, which keeps plain
		 * ASCII JSON intact. Only the first URL is used.
		 */
		protected String downloadText(String... urls) {
			StringBuilder text = new StringBuilder();

			HttpGet httpGet = new HttpGet(urls[0]);
			HttpClient client = new DefaultHttpClient();

			try {
				HttpResponse response = client.execute(httpGet);
				InputStream stream = response.getEntity().getContent();
				for (int c = 0; (c = stream.read()) != -1; ) {

					text.append((char) c);
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}

			return text.toString();
		}

		protected void parsePictureUrl (String result) {
			super.onPostExecute(result);

			JSONObject jsonBody = null;
			try {
				jsonBody = new JSONObject(result);
				// "data" holds a nested object; getString returns its JSON text, which is parsed
				// again to reach the "url" field.
				JSONObject data = new JSONObject(jsonBody.getString("data"));

				RegisterOrSessionActivityActivity.this.pictureUrl = data.getString("url");

				// Passes the current field values on; a parse failure instead dismisses the
				// dialog, logs out of Facebook and shows a server-error toast.
				new GcmRegisterTask(email, facebookId, firstName, lastName, pictureUrl, progressDialog).execute();
			} catch (JSONException e) {
				e.printStackTrace();
				progressDialog.dismiss();
				LoginManager.getInstance().logOut();
				Toast.makeText(RegisterOrSessionActivityActivity.this, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return downloadText(params);
		}

		@Override
		protected void onPostExecute (String result) {

			parsePictureUrl(result);
		}
	}

	/**
	 * Registers with GCM in the background and, on success, continues the flow by calling
	 * registerUser; on failure it dismisses the dialog, logs out and asks the user to check the
	 * connection.
	 */
	class GcmRegisterTask extends AsyncTask<String, Void, String> {

		ProgressDialog progressDialog;
		String email, facebookId, name, lastName, pictureUrl;

		/**
		 * Cleared only when the GCM register call throws an IOException.
		 */
		boolean registered = true;

		public GcmRegisterTask(String email, String facebookId, String name, String lastName, String pictureUrl, ProgressDialog progressDialog) {
			super();

			this.email = email;
			this.facebookId = facebookId;
			this.name = name;
			this.lastName = lastName;
			this.pictureUrl = pictureUrl;
			this.progressDialog = progressDialog;
		}

		/**
		 * Metodo asincrono para registrar en GCM
		 */
		@Override
		protected String doInBackground(String... params) {


			// Registrar en los servidores de GCM

			Log.d("quimicaT", "entro a background : " + email + " " + facebookId + " " + name + " " + lastName);


			try {
				// Reuses the instance set in onSuccess and creates one only if that step did not.
				if (gcmInstance == null) {
					gcmInstance = GoogleCloudMessaging.getInstance(RegisterOrSessionActivityActivity.this);
				}

				// Blocking network call that writes the activity's registrationId field directly;
				// onPostExecute reads that field afterwards.
				registrationId = gcmInstance.register(senderId);

				Log.d(TAG, "Registrado en GCM: registration_id=" + registrationId);
			} catch (IOException ex) {
				registered = false;

				ex.printStackTrace();
				Log.d(TAG, "Error registro en GCM:" + ex.getMessage());
			}
			return "";
		}

		@Override
		protected void onPostExecute (String result) {

			super.onPostExecute(result);

			if (registered) {
				// The Facebook id is passed in registerUser's password position, so it becomes the
				// account password on the server and, through the errorNum 3 path, the login
				// password.
				registerUser(email, facebookId, name, lastName, registrationId, pictureUrl, progressDialog);
			}
			else {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				LoginManager.getInstance().logOut();
				Toast.makeText(RegisterOrSessionActivityActivity.this, R.string.check_internet, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Wraps the view's SurfaceTexture in a Surface so MediaPlayer can render the looping asset
		// into the TextureView.
		Surface s = new Surface(surface);
		try {

			AssetFileDescriptor afd = getAssets().openFd("test1.mp4");
			mediaPlayer = new MediaPlayer();

			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

			mediaPlayer.setSurface(s);
			mediaPlayer.setLooping(true);
			// Preparation is asynchronous, and playback starts only in the onPrepared listener set
			// below. Any of the caught exceptions is logged and leaves the screen without video.
			mediaPlayer.prepareAsync();

			// trae metadata desde mp4

			loadVideoSize();

			// Uses the view's current size as the container; the video size must already be loaded
			// by the call above.
			scaleVideo(textureView.getWidth(), textureView.getHeight());


			// Play video when the media source is ready for playback.
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					mediaPlayer.start();
				}
			});
		} catch (IllegalArgumentException ex) {
			Log.d(TAG, ex.getMessage());
		} catch (SecurityException ex) {
			Log.d(TAG, ex.getMessage());
		} catch (IllegalStateException ex) {
			Log.d(TAG, ex.getMessage());
		} catch (IOException ex) {
			Log.d(TAG, ex.getMessage());
		}

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the TextureView release the SurfaceTexture itself once this callback
		// returns.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

}
