/*
 * Lets the user delete their account from a full-screen dialog fragment. Tapping the delete text
 * opens a list of reasons. Reason 4 first opens a second dialog that requires a comment, and every
 * other reason posts the deletion at once. deleteAccount sends the session token, reason id and
 * message on a background call, then returns to the UI thread through activity.runOnUiThread to
 * close the dialogs and react to the reply. The activity field backs every dialog, string and
 * preference lookup, so it must be set before any dialog is built, either by the two-argument
 * constructor or from getActivity() in onCreateView.
 */
package com.android.slidingmenu.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.android.slidingmenu.Analitycs.MyApplication;
import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.adapters.ReportAdapter;
import com.android.slidingmenu.fragments3.PinSecurityFragment;
import com.android.slidingmenu.model.ReportReasonItem;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.KeyboardUtil;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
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

public class DeleteAccountFragment extends DialogFragment implements OnClickListener{

	private ImageView backImage;
	public LinearLayout optionsContainer;
	private TextView title, senderName, subtitle, txtdelete_account;
	private Button play_quimica;

	/**
	 * Host activity used for every dialog, resource and preference lookup; null after the
	 * framework re-creates the fragment, until onCreateView fills it in.
	 */
	public MainActivity activity;
	/**
	 * Settings dialog that is closed together with this one when the user picks the play button;
	 * may be null, which onClick checks.
	 */
	public SettingsFragment callback;

	/**
	 * Used when the framework re-creates the fragment; activity is then taken from getActivity()
	 * in onCreateView and callback stays null.
	 */
	public DeleteAccountFragment() {
	}

	public DeleteAccountFragment(MainActivity context, SettingsFragment callback) {
		this.activity = context;
		this.callback = callback;
	}

	private void showReportDialog(){
		// The dialog local is effectively final, so the item listener below can dismiss it or pass
		// it to deleteAccount to close once the request ends.
		Dialog dialog = new Dialog(activity, R.style.PauseDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_report_user);
		TextView titulo =  (TextView) dialog.findViewById(R.id.txtTitleReport);
		final ListView list =  (ListView) dialog.findViewById(R.id.listReport);
		titulo.setText(""+activity.getString(R.string.because_delete_account));
		titulo.setTypeface(FontUtils.getTypeface(activity));
		// Each row is a ReportReasonItem whose id becomes deleteReasonId and whose label can
		// become the message.
		list.setAdapter(new ReportAdapter(activity, AppHelper.getReportReasons(activity)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ReportReasonItem item = (ReportReasonItem) list.getItemAtPosition(position);
				switch (item.id) {
				// this reason asks the user for a written comment first
				case 4:
					dialog.dismiss();
					showDontLikeDialog(item);
					break;

				default:
					// Any other reason sends its own label as the message and leaves the list
					// open; deleteAccount closes it when the reply or failure arrives, so a reason
					// with id 2 posts deleteReasonId "2".
					deleteAccount(""+item.id, ""+item.label, dialog);
					break;
				}
			}
		});		
		
		dialog.show();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the DialogFragment adds the view to its own window.
		View v = inflater.inflate(R.layout.fragment_delete_account, null);

		if(activity == null){
			activity = (MainActivity)getActivity();
		}
		initViews(v);

		return v;
	}

	public void initViews(View view) {
		senderName = (TextView) view.findViewById(R.id.senderName);
		senderName.setText(""+activity.getResources().getString(R.string.delete_account));
		senderName.setTypeface(FontUtils.getTypeface(activity));

		optionsContainer = (LinearLayout) view
				.findViewById(R.id.containerOptionsBackChat);
		backImage = (ImageView) view.findViewById(R.id.imgBack);

		title = (TextView) view.findViewById(R.id.txtTitle);
		subtitle = (TextView) view.findViewById(R.id.txtSubText);
		txtdelete_account = (TextView) view.findViewById(R.id.txtDeleteAccount);
		play_quimica = (Button) view.findViewById(R.id.btnPLayWalla);

		title.setTypeface(FontUtils.getTypeface(activity));
		subtitle.setTypeface(FontUtils.getTypeface(activity));
		play_quimica.setTypeface(FontUtils.getTypeface(activity));

		// The title and subtitle below both depend on whether the first_match key exists: with it
		// they use the plain delete_account texts, without it the _match variants.
		title.setText(Preferences.containsKey("first_match", activity) ? activity.getResources().getString(R.string.title_delete_account) : activity.getResources().getString(R.string.title_delete_account_match));
		subtitle.setText(Preferences.containsKey("first_match", activity) ? activity.getResources().getString(R.string.subtitle_delete_account) : activity.getResources().getString(R.string.subtitle_delete_account_match));
		play_quimica.setText(activity.getResources().getString(R.string.play_quimica));
		// All four views route to this fragment's onClick, which tells them apart by view id.
		backImage.setOnClickListener(this);
		optionsContainer.setOnClickListener(this);
		play_quimica.setOnClickListener(this);
		txtdelete_account.setOnClickListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Modal shown when the server answers with error 100: the cancel button only closes it, and
	 * the accept button also logs out through AppHelper.logoutToRegister; it slides in from the
	 * top over 400 ms and cannot be closed by touching outside.
	 */
	private void showSessionExpiredDialog(){
		final NiftyDialogBuilder modalDialog = NiftyDialogBuilder.getInstance(activity);
		modalDialog.withTitle(null);
		modalDialog.withMessage(null);
		modalDialog.isCancelableOnTouchOutside(false);
		modalDialog.withDialogColor(android.graphics.Color.TRANSPARENT);
		modalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		modalDialog.withDuration(400);
		modalDialog.withEffect(Effectstype.Slidetop);
		modalDialog.setCustomView(R.layout.modal_general, activity);
		TextView content = (TextView) modalDialog.findViewById(R.id.text);
		content.setText(""+activity.getResources().getString(R.string.error_session));
		Button cancel = (Button) modalDialog.findViewById(R.id.exit);
		ViewUtils.styleButton(cancel);
		Button ok = (Button) modalDialog.findViewById(R.id.accept);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				modalDialog.dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				modalDialog.dismiss();
				AppHelper.logoutToRegister(activity);
			}
		});
		modalDialog.show();
	}

	/**
	 * item is the reason picked in showReportDialog; its id is sent together with the typed
	 * comment instead of the reason label.
	 */
	public void showDontLikeDialog(final ReportReasonItem item){
		final Dialog dialog = new Dialog(activity, R.style.PauseDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_dontlike_app);
		TextView title =  (TextView) dialog.findViewById(R.id.txtTitleReport);
		TextView subtitle =  (TextView) dialog.findViewById(R.id.textView13);
		final Button cancel =  (Button) dialog.findViewById(R.id.btnCancel);
		Button send =  (Button) dialog.findViewById(R.id.btnSend);
		final EditText comment = (EditText) dialog.findViewById(R.id.fieldComment);

		title.setText(""+activity.getResources().getString(R.string.title_reason_delete_account));
		title.setTypeface(FontUtils.getTypeface(activity));

		subtitle.setTypeface(FontUtils.getTypeface(activity));

		send.setTypeface(FontUtils.getTypeface(activity));
		send.setText(""+activity.getResources().getString(R.string.txt_btn_delete_account));

		cancel.setTypeface(FontUtils.getTypeface(activity));
		comment.setTypeface(FontUtils.getTypeface(activity));

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is hidden before dismissing so it does not stay open over the
				// screen below.
				KeyboardUtil.hideKeyboard(comment);
				dialog.dismiss();	
			}
		});
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is trimmed first, so a comment of only spaces counts as empty, shows
				// the empty_fields toast and keeps the dialog open.
				String comm = comment.getText().toString().trim();
				if(comm.length() > 0){
					KeyboardUtil.hideKeyboard(comment);
					deleteAccount(""+item.id, comm, dialog);	
				}else{
					Toast.makeText(activity, R.string.empty_fields, Toast.LENGTH_SHORT).show();
				}
			}
		});		
		
		dialog.show();
	}
	
	/**
	 * Shows a non-cancelable progress dialog and posts the request asynchronously. Every outcome
	 * dismisses the progress dialog, except success, where it is passed on to logoutWithDialog.
	 * dialog is the list or comment dialog to close when the request ends, and may be null.
	 */
	public void deleteAccount(String motive, String comment, final Dialog dialog){
		// setCancelable(false) keeps the user from closing the spinner while the request runs;
		// setContentView comes after show() so the custom layout replaces the one the progress
		// dialog installs, and findViewById can then reach its text view.
		final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.CustomDialogTheme);
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setContentView(R.layout.custom_progress_dialog);
		TextView progressText = (TextView) progressDialog.findViewById(R.id.txtProgressDialog);
		progressText.setText(""+activity.getResources().getString(R.string.deleting_account));
		
		OkHttpClient client = new OkHttpClient();
		// The empty-string prefix turns a missing token or comment into the text "null" instead of
		// a null value.
		FormBody formBody = new FormBody.Builder()
				.add("sessionToken", ""+Preferences.getString("sessionToken", activity))
				.add("deleteReasonId", motive)
				.add("message", ""+comment)
				.build();

		Request request = new Request.Builder()
				.url(activity.getString(R.string.url_server) + "/api/deleteAccount")
				.post(formBody)
				.build();

		// enqueue runs these callbacks on an OkHttp background thread, so every view change below
		// goes through runOnUiThread.
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				if(progressDialog != null)progressDialog.dismiss();
				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// On a network failure the reason or comment dialog is closed and the
						// check_internet modal is shown; the fragment itself stays open.
						if(dialog != null)dialog.dismiss();
						AppHelper.showModalDialog(activity, "", activity.getResources().getString(R.string.check_internet));
					}
				});
				Looper.myLooper().quit();
				Looper.loop();
			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				// The whole body is read here on the background thread and only the string is
				// handed to the UI thread.
				final String responseBody = response.body().string();
				Log.d("quimicaT", "respuesta delete account: "+responseBody);
				Looper.prepare();
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try  {
							try{	
								// The reason or comment dialog is closed first, whatever the reply
								// turns out to be.
								if(dialog != null)dialog.dismiss();
								JSONObject obj = new JSONObject(responseBody); 
								String success = obj.getString("success");
								// errorNumber stays 0 when errorNum is absent, so only an explicit
								// 100 leads to the session dialog:
								// {"success":"false","errorNum":100} shows it, while
								// {"success":"false"} shows the try_again toast.
								int errorNumber = 0;
								if(obj.has("errorNum")){
									errorNumber = obj.getInt("errorNum"); 
								}
								
								if(success.equals("true")){
									// On success the progress dialog is not dismissed here; it is
									// handed to logoutWithDialog.
									AppHelper.logoutWithDialog(activity, progressDialog);
								} else{
									if(progressDialog != null)progressDialog.dismiss();
									// 100: the session is no longer valid
									if(errorNumber == 100){
										showSessionExpiredDialog();
									}else{
										Toast.makeText(activity, R.string.try_again, Toast.LENGTH_SHORT).show();
									}
								}
							}catch (JSONException e){
								// Reached when the body is not JSON or lacks success; the progress
								// dialog is closed and an error toast shown.
								e.printStackTrace();
								if(progressDialog != null)progressDialog.dismiss();
								Toast.makeText(activity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
							}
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set in onCreate, before the dialog is created, for the frameless
		// full-screen theme to apply.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_DarkActionBar);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.containerOptionsBackChat) {
			dismiss();
		} else if (view.getId() == R.id.imgBack) {
			dismiss();
		} else if (view.getId() == R.id.btnPLayWalla) {
			// Play closes this fragment and the settings dialog, returns the sliding menu to its
			// content and opens a new GameFragment.
			dismiss();
			if(callback != null)callback.dismiss();
			if(activity.slidingMenu.isMenuShowing())activity.slidingMenu.showContent();
			activity.showFragment(new GameFragment(activity));
		} else if (view.getId() == R.id.txtDeleteAccount) {
			showReportDialog();
		}
	}

	@Override
	public void onResume() {
		super.onResume();		
		// While the pin_security key exists, every resume covers the screen with a non-cancelable
		// PinSecurityFragment, created with 1 as its second argument.
		if(Preferences.containsKey("pin_security", activity)){
			PinSecurityFragment f = new PinSecurityFragment(activity, 1);
			f.setCancelable(false);
			f.show(activity.fragmentManager, "FragmentSecurity.TAG");
		}
		
		MyApplication.getInstance().trackScreen("fragment delete account");
	}

}
