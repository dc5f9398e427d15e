/*
 * Static helpers shared by the app's screens: bitmap shaping and loading, address lookup, simple
 * dialogs, URL extraction, fixed menu and product lists, and logout. The three logout methods run
 * one sequence: initialize the Facebook SDK, remove session keys through clearSession, log out of
 * Facebook, unregister from GCM, cancel all notifications, then start the next screen and finish
 * the caller. They differ only in the target activity and in whether a progress dialog is
 * dismissed. Persistent state lives in the Preferences store: getHighlightItems, getAppVersion and
 * getCapitalizedNickname read keys from it, and clearSession removes the session keys.
 */
package com.android.slidingmenu.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.slidingmenu.activities.LoginActivity;
import com.android.slidingmenu.model.IntStringPair;
import com.android.slidingmenu.model.TaggedItem;
import com.android.slidingmenu.model.CreditProduct;
import com.android.slidingmenu.model.ReportReasonItem;
import com.talrodor.flamer.RegisterOrSessionActivityActivity;
import com.talrodor.flamer.utility.NetworkUtils;
import com.appyvet.rangebar.RangeBar;
import com.quimica.android.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppHelper {


	/**
	 * Returns the display width in pixels when given portrait and the height when given landscape.
	 * Any other value, such as ORIENTATION_UNDEFINED, gives 0. The metrics describe the display as
	 * it is now, whatever orientation value is passed in.
	 */
	public static int getDisplayDimension(Context context, int orientation) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		windowManager.getDefaultDisplay().getMetrics(metrics);

		int dimensionWidth = metrics.widthPixels;
		int dimensionHeight = metrics.heightPixels;

		switch(orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				return dimensionWidth;
				case Configuration.ORIENTATION_LANDSCAPE:
					return dimensionHeight;
			default:
				return 0;
		}
	}





	/**
	 * Crops the source to a circle centered on the bitmap, with a radius of half its width. Pixels
	 * outside the circle are left transparent in the ARGB_8888 output.
	 */
	public static Bitmap toCircleBitmap(Bitmap source) {
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xff424242;
		Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
		paint.setAntiAlias(true);
		// Clears to fully transparent so pixels outside the circle stay see-through.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2, source.getWidth() / 2, paint);
		// SRC_IN keeps source pixels only where the circle was painted, so the circle acts as a
		// mask and its gray color never shows in the result.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(source, rect, rect, paint);
		return output;
	}

	/**
	 * Rotates about the origin with filtering. createBitmap with a matrix sizes the result to the
	 * rotated bounds, so a 90-degree turn swaps width and height.
	 */
	public static Bitmap rotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * Fits the bitmap inside a square of side bitmap_width and keeps its aspect ratio. It scales
	 * up when both sides are smaller than bitmap_width.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float bitmap_width, boolean filter) {

		float a = (float) (bitmap_width) / (float)bitmap.getWidth();
		float b = (float) (bitmap_width) / (float)bitmap.getHeight();
		// The smaller factor wins. For 400x200 and bitmap_width 100, a is 0.25 and b is 0.5, so c
		// is 0.25 and the result is 100x50.
		float c = Math.min(a, b);

		int width = Math.round(c * bitmap.getWidth());
		int height = Math.round(c * bitmap.getHeight());

		bitmap = Bitmap.createScaledBitmap(bitmap, width, height, filter);

		return bitmap;

	}

	/**
	 * Returns the decoded image, or null if an IOException occurs while connecting or reading.
	 * BitmapFactory also returns null when the bytes are not a decodable image.
	 */
	public static Bitmap downloadBitmap(String url) {
		final int IO_BUFFER_SIZE = 8 * 1024;

		try {

			URLConnection urlConnection = new URL(url).openConnection();
			InputStream in = urlConnection.getInputStream();
			final BufferedInputStream bufferedInputStream = new BufferedInputStream(in, IO_BUFFER_SIZE);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] bytes = new byte[1024];
			int numRead;

			// Copies the body in 1 KB chunks until read returns -1 at end of stream, so the whole
			// download is held in memory before decoding.
			while ((numRead = bufferedInputStream.read(bytes)) != -1) {
				bos.write(bytes, 0, numRead);
			}
			bos.close();
			bufferedInputStream.close();

			byte[] bitmapBytes = bos.toByteArray();
			return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
		} catch (IOException e) {    }



		return null;
	}

	/**
	 * Decodes the file and, in the single case checked below, turns it 90 degrees. Any exception,
	 * including a failed EXIF read, makes the method return null.
	 */
	public static Bitmap loadRotatedBitmap(String path, int sourceType) {
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(path);

			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Log.d("orientationquimmica", orientation + " modelo: " + Build.MODEL);
			Matrix matrix = new Matrix();
			// Rotation happens only when EXIF orientation is UNDEFINED, sourceType is 1, and the model
			// contains "SM" or the brand contains "samsung". Every other case returns the decoded
			// bitmap unchanged.
			if (orientation != ExifInterface.ORIENTATION_UNDEFINED || sourceType != 1) {


				return bitmap;
			} else if (orientation == ExifInterface.ORIENTATION_UNDEFINED && sourceType == 1 && (Build.MODEL.contains("SM") || Build.BRAND.toLowerCase().contains("samsung"))) {
				matrix.postRotate(90);
				Log.e("in orientation", "" + orientation);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap

				// Writes the rotated image back over the same path as a quality-100 JPEG, so later
				// loads of the file are already turned. A write failure is only logged, and the
				// rotated bitmap is still returned.
				File file = new File(path);

				try {
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Returns the first non-loopback address found on any interface, in the order the system lists
	 * them. The result may be an IPv6 text form. It is null when no such address exists or the
	 * enumeration throws.
	 */
	public static String getLocalIpAddress() {
		try {
			for(Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces(); enumeration.hasMoreElements();) {
				NetworkInterface networkInterface = enumeration.nextElement();
				for(Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * The Wi-Fi manager is asked only when NetworkUtils.isNetworkConnected is false. Either path
	 * can return null.
	 */
	public static String getDeviceIp(Context context) {
		if(NetworkUtils.isNetworkConnected(context)) {
			return getLocalIpAddress();
		} else {
			return getWifiIpAddress(context);
		}
	}

	public static void logoutToRegister(Activity context) {

		// limpio las sesiones sociales
		com.facebook.FacebookSdk.sdkInitialize(context);

		// Session keys are removed before the external logouts, so the stored token is gone even
		// if a later step throws.
		clearSession(context);

		// LoginManager needs the SDK initialized above. logOut clears the stored Facebook access
		// token and profile.
		com.facebook.login.LoginManager.getInstance().logOut();



		// An IOException from unregistering is only logged, so the logout still finishes without a
		// connection.
		try {
			com.google.android.gms.gcm.GoogleCloudMessaging google_cloud_message = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
			google_cloud_message.unregister();
		} catch (IOException exception) { exception.printStackTrace(); }

		// limppio las notificaciones
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not only the one cleared by
		// cancelNotifications.
		notificationManager.cancelAll();

		Intent intent = new Intent(context, RegisterOrSessionActivityActivity.class);
		context.startActivity(intent);
		// overridePendingTransition must follow startActivity to apply to that transition.
		context.overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
		// Finishing removes the calling activity so Back does not return to it. Other activities
		// already in the task are left as they are.
		context.finish();
	}

	/**
	 * Runs the same sequence as logoutToRegister, but a non-null progress dialog is dismissed
	 * after the other logout steps and before navigating.
	 */
	public static void logoutWithDialog(Activity context, ProgressDialog progressDialog) {

		// limpio las sesiones sociales
		com.facebook.FacebookSdk.sdkInitialize(context);

		clearSession(context);

		com.facebook.login.LoginManager.getInstance().logOut();


		try {
			com.google.android.gms.gcm.GoogleCloudMessaging google_cloud_message = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
			google_cloud_message.unregister();
		} catch (IOException exception) { exception.printStackTrace(); }

		// limppio las notificaciones
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		// The dialog is dismissed before finish, so its window is not left attached to a finishing
		// activity.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		Intent intent = new Intent(context, RegisterOrSessionActivityActivity.class);
		context.startActivity(intent);
		context.overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
		context.finish();
	}


	/**
	 * Shows the message in a non-cancelable dialog. Back presses and outside touches are ignored,
	 * so the accept button is the only way to close it.
	 */
	public static void showReloadCreditsDialog(Context context, String message) {
		final Dialog dialog = new Dialog(context, R.style.PauseDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		// The transparent window background lets the layout's own shape show without the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.layout_add_credits_free);
		TextView textDialog = (TextView) dialog.findViewById(R.id.txtMessageReloadCredits);
		// A null message is shown as the text "null".
		textDialog.setText("" + message);
		textDialog.setTypeface(FontUtils.getTypeface(context));
		Button btnAccept = (Button) dialog.findViewById(R.id.btnAcceptReloadCreditsLogin);
		btnAccept.setTypeface(FontUtils.getTypeface(context));
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Uses the same non-cancelable setup as showReloadCreditsDialog, with the general modal
	 * layout. The exit button is passed to ViewUtils.hide, and both button listeners only dismiss
	 * the dialog.
	 */
	public static void showModalDialog(Context context, String title, String message) {
		final Dialog dialog = new Dialog(context, R.style.PauseDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.modal_general);
		TextView textDialog = (TextView) dialog.findViewById(R.id.text);
		textDialog.setText("" + message);
		Button btnDontAccept = (Button) dialog.findViewById(R.id.exit);
		ViewUtils.hide(btnDontAccept);
		Button btnAccept = (Button) dialog.findViewById(R.id.accept);
		btnDontAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}


	/**
	 * Applies fixed colors and weights, and the pin, connecting line and selector share one color.
	 * isClickable sets focusable, focusable in touch mode and clickable together. index places the
	 * pin through setSeekPinByIndex, and isTemporary goes to setTemporaryPins.
	 */
	public static void styleRangeBar(RangeBar rangeBar, int index, boolean isClickable, boolean isTemporary) {
		int color = Color.parseColor("#e2156c");
		rangeBar.setBarColor(Color.parseColor("#552648"));
		rangeBar.setPinColor(color);
		rangeBar.setConnectingLineColor(color);
		rangeBar.setSelectorColor(color);
		rangeBar.setBarWeight(8);
		rangeBar.setSeekPinByIndex(index);
		rangeBar.setConnectingLineWeight(6);
		rangeBar.setTickHeight(0);
		rangeBar.setTemporaryPins(isTemporary);
		rangeBar.setFocusableInTouchMode(isClickable);
		rangeBar.setFocusable(isClickable);
		rangeBar.setClickable(isClickable);
	}

	/**
	 * Does nothing when text is null, no URL is found, or NetworkUtils.isNetworkConnected is false. Only
	 * the first match is opened. If no app handles ACTION_VIEW, ActivityNotFoundException is
	 * raised and not caught.
	 */
	public static void openFirstLink(String text, Context context) {
		if(text != null) {
			ArrayList<String> scannedUrls = AppHelper.extractUrls(text);
			if(scannedUrls != null && scannedUrls.size() > 0) {
				String url = scannedUrls.get(0);

				if(NetworkUtils.isNetworkConnected(context)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
				}
			}
		}
	}

	public static String getWifiIpAddress(Context context) {
		String addressIp = null;
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

			// Each shift moves the next octet to the bottom, and the 0xff mask drops everything
			// above it. This keeps the sign extension of >> on the top byte out of the last octet.
			addressIp = String.format(Locale.getDefault(), "%d.%d.%d.%d",
				(ipAddress & 0xff),
				(ipAddress >> 8 & 0xff),
				(ipAddress >> 16 & 0xff),
				(ipAddress >> 24 & 0xff));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return addressIp;
	}

	/**
	 * metodo para extraer las url del mensaje enviado o recibido (Devuelve un ArrayList con todas las url en el mensaje )
	 */
	public static ArrayList<String> extractUrls(String text) {
		// The result is never null. With no match it is an empty list, and matches are kept in
		// text order, duplicates included.
		ArrayList<String> containedUrls = new ArrayList<String>();
		// Matches an optional "(", then a word start and one of the listed prefixes, then any run
		// of allowed characters. The last character comes from a narrower set that excludes . , ;
		// : ! and ?, so punctuation right after a link is left out.
		String urlRegex = "\\(?\\b(http://|www[.]|https|Https)[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]";

		Pattern pattern = Pattern.compile(urlRegex);
		Matcher urlMatcher = pattern.matcher(text);

		while(urlMatcher.find()) {
			String urlStr = urlMatcher.group();
			if(urlStr.startsWith("(") && urlStr.endsWith(")")) {
				urlStr = urlStr.substring(1, urlStr.length() - 1);
			}

			if(urlStr.contains("http")) {
				containedUrls.add(urlStr);
			} else {
				containedUrls.add("http://" + urlStr);
			}
		}
		return (containedUrls);
	}


	/**
	 * Runs the same sequence as logoutToRegister but ends on LoginActivity instead of the
	 * register-or-session screen.
	 */
	public static void logoutToLogin(Activity context) {

		// limpio las sesiones sociales
		com.facebook.FacebookSdk.sdkInitialize(context);

		clearSession(context);

		com.facebook.login.LoginManager.getInstance().logOut();


		try {
			com.google.android.gms.gcm.GoogleCloudMessaging google_cloud_message = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(context);
			google_cloud_message.unregister();
		} catch (IOException exception) { exception.printStackTrace(); }

		// limppio las notificaciones
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
		context.overridePendingTransition(R.anim.fade_in_slow, R.anim.fade_out);
		context.finish();
	}


	/**
	 * Prefers a "version" string stored in Preferences and otherwise falls back to the device's
	 * Android release string. clearSession does not remove "version", so a stored value survives
	 * logout.
	 */
	public static String getAppVersion(Context context) {
		String version = "";

		if (Preferences.containsKey("version", context)) {
			version = Preferences.getString("version", context);
		} else {
			version = "" + Build.VERSION.RELEASE;
		}

		return version;
	}

	/**
	 * metodo para obtener el apodo del usuario siempre capitalizado
	 */
	public static String getCapitalizedNickname(Context context) {
		String userNick = "";
		if (Preferences.containsKey("nickname", context)) {
			userNick = Preferences.getString("nickname", context);
		} else {
			userNick = "Química";
		}

		StringBuffer buffer = new StringBuffer();
		String[] splitedString = userNick.split(" ");
		for (String word : splitedString) {
			char[] temp = word.trim().toCharArray();
			// skip empty parts produced by repeated or leading spaces
			if (temp.length == 0) {
				continue;
			}
			temp[0] = Character.toUpperCase(temp[0]);
			buffer.append(new String(temp)).append(" ");
		}
		userNick = buffer.toString().trim();

		return userNick;
	}

	/**
	 * Builds a new list on each call, in fixed display order, with first-argument values 1 to 3.
	 * The price texts are fixed literals, so callers can change the returned list freely.
	 */
	public static ArrayList<CreditProduct> getCreditPacks(Context context) {
		ArrayList<CreditProduct> products = new ArrayList<>();
		products.add(new CreditProduct(1, R.drawable.credito, "10 Likes", "", "", "0,99€"));
		products.add(new CreditProduct(2, R.drawable.moneda_60, "60 Likes", "", "", "4,99€"));
		products.add(new CreditProduct(3, R.drawable.moneda_130, "130 Likes", "", "", "9,49€"));

		return products;
	}


	/**
	 * Same pattern as getCreditPacks, with first-argument values 5 and 6 and a shared drawable.
	 */
	public static ArrayList<CreditProduct> getGoldPlans(Context context) {
		ArrayList<CreditProduct> products = new ArrayList<>();
		products.add(new CreditProduct(5, R.drawable.diamante_pasategold, "GOLD\n1 mes", "", "", "16,99€"));
		products.add(new CreditProduct(6, R.drawable.diamante_pasategold, "GOLD\n3 meses", "", "", "29,99€"));

		return products;
	}

	/**
	 * Two fixed entries, each pairing a drawable with a label: position 0 is the photo request and
	 * position 1 is the report entry.
	 */
	public static ArrayList<IntStringPair> getPhotoRequestItems(Context context) {
		ArrayList<IntStringPair> pairs = new ArrayList<IntStringPair>();
		pairs.add(new IntStringPair(R.drawable.ic_photo_album_black_24dp, "Solicitar fotos"));
		pairs.add(new IntStringPair(R.drawable.ic_warning_black_24dp, "Denunciar"));
		return pairs;
	}

	/**
	 * The numeric ids are not in list order (5 comes before 4), so callers must read the id from
	 * the item rather than use its position. Labels come from string resources and so follow the
	 * device language.
	 */
	public static ArrayList<ReportReasonItem> getReportReasons(Context context) {
		ArrayList<ReportReasonItem> pairs = new ArrayList<ReportReasonItem>();
		pairs.add(new ReportReasonItem(1, R.drawable.ic_thumb_down_black_24dp, "" + context.getResources().getString(R.string.not_expected)));
		pairs.add(new ReportReasonItem(2, R.drawable.ic_wc_black_24dp, "" + context.getResources().getString(R.string.not_fond_people_in_my_zone)));
		pairs.add(new ReportReasonItem(3, R.drawable.ic_call_missed_outgoing_black_24dp, "" + context.getResources().getString(R.string.not_response_chats)));
		pairs.add(new ReportReasonItem(5, R.drawable.ic_bug_report_black_24dp, "" + context.getResources().getString(R.string.crashed_app)));
		pairs.add(new ReportReasonItem(4, R.drawable.ic_warning_black_24dp, "" + context.getResources().getString(R.string.other_reason_delete_account)));

		return pairs;
	}

	/**
	 * As in getReportReasons, the ids are out of list order here: 6 comes before 5.
	 */
	public static ArrayList<ReportReasonItem> getReportReasonsDetailed(Context context) {
		ArrayList<ReportReasonItem> pairs = new ArrayList<ReportReasonItem>();
		pairs.add(new ReportReasonItem(1, R.drawable.ic_thumb_down_black_24dp, context.getResources().getString(R.string.fake_profile)));
		pairs.add(new ReportReasonItem(2, R.drawable.ic_record_voice_over_black_24dp, context.getResources().getString(R.string.impolite_person)));
		pairs.add(new ReportReasonItem(3, R.drawable.ic_face_black_24dp, context.getResources().getString(R.string.younger_person)));
		pairs.add(new ReportReasonItem(4, R.drawable.ic_remove_circle_outline_black_24dp, context.getResources().getString(R.string.sexual_content_photos)));
		pairs.add(new ReportReasonItem(6, R.drawable.ic_bug_report_black_24dp, context.getResources().getString(R.string.fraud_private_photo)));
		pairs.add(new ReportReasonItem(5, R.drawable.ic_warning_black_24dp, context.getResources().getString(R.string.other_reasons)));

		return pairs;
	}

	/**
	 * Builds the list from stored flags. Item 1 appears only while "share_facebook" is unset.
	 * Items 3 and 7 need genere other than "2" and user_status other than "4", and item 3 also
	 * needs a stored avatar. Items 2, 5 and 6 always appear, and item 8 appears until "rate_app"
	 * is set. For example, genere "1", status "1", an avatar and neither flag set gives ids 1, 2,
	 * 3, 7, 5, 6, 8.
	 */
	public static ArrayList<TaggedItem> getHighlightItems(Context context) {
		String genere = Preferences.getString("genere", context);
		String status = Preferences.getString("user_status", context);
		String picture = "";
		if(Preferences.containsKey("avatar_user", context)) {
			picture = Preferences.getString("avatar_user", context);
		}

		ArrayList<TaggedItem> items = new ArrayList<>();

		if(!Preferences.containsKey("share_facebook", context)) {
			items.add(new TaggedItem(1, "", R.drawable.credito, "Consigue Likes gratis!"));
		}

		// genere "1" selects the first wording, and any other value selects the second.
		items.add(new TaggedItem(2, "", R.drawable.logo_gold, genere.equals("1") ? "Chicas nuevas en tu ciudad!" : "Chicos nuevos en tu ciudad"));
		if(!genere.equals("2") && !status.equals("4")) {
			if(picture.length() > 0) {
				// This item carries the stored avatar string instead of a drawable, which is why
				// its resource id is 0.
				items.add(new TaggedItem(3, picture.length() > 0 ? picture : "", 0, "Destaca tu foto sobre las demás"));
			}
			items.add(new TaggedItem(7, "", R.drawable.populares, "Chatea con las más populares"));
		}
		items.add(new TaggedItem(5, "", R.drawable.privadas, "Publica fotos privadas"));
		items.add(new TaggedItem(6, "", R.drawable.like_app_facebook, "Tu like nos anima a seguir"));

		if(!Preferences.containsKey("rate_app", context)) {
			items.add(new TaggedItem(8, "", R.drawable.puntua, "Valoranos si te gusta la app"));
		}

		return items;
	}

    /**
     * Removes each session key with its own commit, so each removal is a separate synchronous
     * write, and removing an absent key does nothing. Keys not listed, such as "version" and
     * "nickname", survive logout.
     */
    public static void clearSession(Context context) {
		Preferences.removeString("login_app", context);
		Preferences.removeString("matchesData", context);
		Preferences.removeString("genere", context);
		Preferences.removeString("sessionToken", context);
		Preferences.removeString("avatar_user", context);
		Preferences.removeString("user_status", context);
		Preferences.removeString("first_register", context);
		Preferences.removeString("city_user", context);
		Preferences.removeString("province", context);
		Preferences.removeString("notification_wallas", context);
		Preferences.removeString("notification_favorites", context);
		Preferences.removeString("notification_matches", context);
		Preferences.removeString("notification_messages", context);
		Preferences.removeString("counter_wallas", context);
		Preferences.removeString("counter_favorites", context);
		Preferences.removeString("counter_matchs", context);
		Preferences.removeString("counter_messages", context);
		Preferences.removeString("tutorial_game", context);
		Preferences.removeString("first_match", context);
		Preferences.removeString("first_favorite", context);
		Preferences.removeString("delete_first_favorite", context);
		Preferences.removeString("message_photo_pending", context);
		Preferences.removeString("message_not_photo", context);
		Preferences.removeString("login_facebook", context);
		Preferences.removeString("email_verified", context);
		Preferences.removeString("birthday_verified", context);
		Preferences.removeString("pin_security", context);
		Preferences.removeString("0", context);
		Preferences.removeString("rate_app", context);
		Preferences.removeString("request_match", context);
		Preferences.removeString("request_favorites", context);
		Preferences.removeString("request_want_to_me", context);
		Preferences.removeString("registration_id_gcm_old", context);
		Preferences.removeString("cards", context);
		Preferences.removeString("cards_game", context);
		Preferences.removeString("share_facebook", context);
		Preferences.removeString("from", context);
	}

	/**
	 * Cancels only notification id 1, unlike the logout methods, which cancel everything the app
	 * posted.
	 */
	public static void cancelNotifications(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id GcmService posts the message notifications under.
		notificationManager.cancel(1);
	}

}
