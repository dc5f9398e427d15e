/*
 * Shows the user's settings screen as a frameless dialog fragment and sends the changes to the
 * app's server. onCreateView inflates the layout, fills the controls from Preferences in initViews
 * and routes button taps to onClick; onResume records the stored age range and makes the back key
 * close the screen. The back key, the back icon and the back container each dismiss the dialog and
 * call saveSettings. saveSettings stores the notification switches locally, posts the age range
 * and radius, and posts the birthday while it is unverified. Server calls go through OkHttp on a
 * worker thread and hand their dialogs and toasts to the main thread with runOnUiThread.
 */
package com.android.slidingmenu.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.android.slidingmenu.Analitycs.MyApplication;
import com.android.slidingmenu.MainActivity;
import com.android.slidingmenu.fragments3.PinSecurityFragment;
import com.android.slidingmenu.util.AppHelper;
import com.android.slidingmenu.util.EmailValidator;
import com.android.slidingmenu.util.FontUtils;
import com.android.slidingmenu.util.Preferences;
import com.android.slidingmenu.util.ViewUtils;
import com.talrodor.flamer.model.SuccessResponse;
import com.appyvet.rangebar.RangeBar;
import com.gc.materialdesign.views.Switch;
import com.google.gson.Gson;
import com.quimica.android.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every Preferences read, resource lookup and navigation goes through activity, so it must be set
 * before initViews or any click handler runs.
 */
public class SettingsFragment extends DialogFragment implements View.OnClickListener {
	
	/**
	 * Supplies fragmentManager, slidingMenu, titleText, showFragment and refreshProfile to this
	 * screen, as well as the context for Preferences and resources.
	 */
	public MainActivity activity; 
	private TextView maxAgeValue;
	public RangeBar radiusBar,ageBar;
	private Button logoutButton,privacyButton,securityButton;
	private Button shareButton;
	private TextView minAgeValue;
	private TextView searchLimitValue;
	private TextView wallaText,matchesText,messagesText,birthdayText;
	private Switch wallaSwitch,matchesSwitch,messagesSwitch;
	private EditText emailEdit;
	private TextView searchLimitLabel,senderNameText,statusText;
	private ImageView emailEditIcon, editStatusIcon, backIcon;
	private TextView deleteAccountButton;
	public LinearLayout accountContainer,birthdayContainer,backContainer;
	/**
	 * Filled in onResume from the stored age keys; the success path in updatePreferences compares
	 * the submitted ages against these.
	 */
	public String initialMinAge="";
	public String lastAgeRangeMin="";
	public String initialMaxAge="";
	public String lastAgeRangeMax="";
	public RelativeLayout searchLimitLayout,ageContainer;
	

	/**
	 * Leaves activity null; onCreateView then takes it from getActivity().
	 */
	public SettingsFragment( ) { }
	
	public SettingsFragment( MainActivity activity) {
		this.activity = activity;
	}

	
	/**
	 * Reads the pins at the moment of saving, so the posted range is whatever the user last
	 * dragged to. The preferred sex cannot be edited here and is passed through unchanged from the
	 * stored "wanted" key.
	 */
	private void sendRangePreferences(){
		String minValue = ""+ageBar.getLeftPinValue();
		String maxValue = ""+ageBar.getRightPinValue();
		String wanted =""+Preferences.getString("wanted", activity);
		String radius = ""+radiusBar.getRightPinValue();
		
		Log.wtf("RTE2", "values range final: min: "+minValue  +" - max: "+ maxValue);
		updatePreferences(wanted, minValue, maxValue, radius);
		
	}
	/**
	 * Shown when logout is refused with errorNum 100. The exit button is hidden and touches
	 * outside are ignored, so the user can leave only through accept, which dismisses the modal
	 * and calls AppHelper.logoutToRegister.
	 */
	private void showSessionError(){
		final NiftyDialogBuilder dialog =  NiftyDialogBuilder.getInstance(activity);
        dialog.withTitle( null );
        dialog.withMessage( null );
        dialog.isCancelableOnTouchOutside(false);
        dialog.withDialogColor(Color.TRANSPARENT);
        dialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );
        dialog.withDuration(400);
        dialog.withEffect(Effectstype.Slidetop);
        dialog.setCustomView(R.layout.modal_general, activity);

        TextView text = (TextView)dialog.findViewById(R.id.text);
       
        text.setText(""+activity.getResources().getString(R.string.error_session));
      
        Button exitButton = (Button)dialog.findViewById(R.id.exit);
        ViewUtils.hide(exitButton);
        Button acceptButton = (Button)dialog.findViewById(R.id.accept);

        
        exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        dialog.dismiss();
                }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { 
                        dialog.dismiss();
                        AppHelper.logoutToRegister(activity);

                }
        });

        dialog.show();
	}
	/**
	 * Binds the layout and fills each control from Preferences. onCreateView attaches most click
	 * listeners only after this returns, so every view assigned here must exist in the layout or
	 * those later calls throw.
	 */
	private void  initViews(View view){
		 radiusBar = (RangeBar) view.findViewById(R.id.rangebar);
		 ageBar = (RangeBar) view.findViewById(R.id.rangebarAge);
		 accountContainer = (LinearLayout)view.findViewById(R.id.containerMyAccount);
		 
		 birthdayContainer = (LinearLayout)view.findViewById(R.id.containerMyBirthday);
		 birthdayText = (TextView)view.findViewById(R.id.txtBirthday);
		 // Must come after birthdayText is assigned, because the picker attaches its click
		 // listener to that view.
		 setUpBirthdayPicker();
		 searchLimitLayout = (RelativeLayout)view.findViewById(R.id.limittosearchseekbarlayout);
		 ageContainer = (RelativeLayout)view.findViewById(R.id.containerShowAge);

		 // Accounts signed in through Facebook get no email section, and a verified email hides it
		 // as well, as checked next.
		 accountContainer.setVisibility(Preferences.containsKey("login_facebook",activity)?View.GONE:View.VISIBLE);
		 
		 // The birthday row stays visible until saveBirthday records birthday_verified; after that
		 // the date can no longer be changed on this screen.
		 birthdayContainer.setVisibility(Preferences.containsKey("birthday_verified",activity)?View.GONE:View.VISIBLE);
		 if(Preferences.containsKey("email_verified",activity)&&Preferences.getString("email_verified",activity).equals("Y")){
			 ViewUtils.hide(accountContainer);
			 
		 }
		
		 // Stored ages are parsed as integers, so a non-numeric stored value throws here. Missing
		 // keys default to the full 18..55 span.
		 int minValue =Preferences.containsKey("min_age_preferences", activity)?Integer.parseInt(Preferences.getString("min_age_preferences", activity)):18;
		 int maxValue =Preferences.containsKey("max_age_preferences", activity)?Integer.parseInt(Preferences.getString("max_age_preferences", activity)):55;
		 
		 Log.d("quimicaaaaaaaaaaa","values range : "+minValue+ " - "+maxValue);
		 // Clamped to the ends of the bar: a stored 60 becomes 55, shown as "55+", and a stored 16
		 // becomes 18.
		 if(maxValue>=55){
			 maxValue=55;
		 }
		 if(minValue <=18){
			 minValue=18;
		 }
		 ageBar.setRangePinsByValue((float)minValue, (float)maxValue );
		 // The bar is addressed by index, one below the stored value. A stored 25 selects index
		 // 24, and the label below shows 24+1 = 25; with no stored value, index 499 is selected.
		 int radius =Preferences.containsKey("radius_preferences", activity)?Integer.parseInt(Preferences.getString("radius_preferences", activity))-1:499;
		
		 radiusBar.setSeekPinByIndex(radius);
		 
		 logoutButton = (Button)view.findViewById(R.id.logoutButton);
		 logoutButton.setTransformationMethod(null);
		 
		 deleteAccountButton = (TextView)view.findViewById(R.id.btnDeleteAccount);
		 
		 // The link covers the first '[' through the first ']'. The offsets are found in the raw
		 // resource string but applied to the text after Html.fromHtml, so they line up only while
		 // no markup or entity comes before the brackets. Both brackets must be present, because
		 // an index of -1 makes setSpan throw. For "Tap [here]" the span covers 4..10.
		 String value = activity.getResources().getString(R.string.txt_delete_account);
		 
		 int indexStartLink = value.indexOf("[");
		 int indexEndLink = value.indexOf("]");
		 // LinkMovementMethod lets the ClickableSpan receive taps. The SPANNABLE buffer type lets
		 // the text be cast to Spannable below.
		 deleteAccountButton.setMovementMethod(LinkMovementMethod.getInstance());
		 deleteAccountButton.setText(Html.fromHtml(value), TextView.BufferType.SPANNABLE);
		 Spannable spans = (Spannable) deleteAccountButton.getText();
		
		 ClickableSpan clickSpan = new ClickableSpan() {
		        @Override
		        public void onClick(View widget) {
		    		// Opens the delete-account dialog on the activity's fragment manager and
		    		// passes it both the activity and this settings fragment.
		    		new DeleteAccountFragment(activity,SettingsFragment.this).show(activity.fragmentManager, "FragmentDeleteAccount.TAG");
		        }
		 };
		 spans.setSpan(clickSpan, indexStartLink, indexEndLink +1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 
		 
		 privacyButton = (Button)view.findViewById(R.id.btnPrivacity);
		 shareButton = (Button)view.findViewById(R.id.btnSharequimmica);
		 securityButton = (Button)view.findViewById(R.id.btnCodeSecurity);
		
		 // A null transformation drops any that the theme applies, such as all caps, so the labels
		 // show as written in the resources.
		 securityButton.setTransformationMethod(null);
		 deleteAccountButton.setTransformationMethod(null);
		 privacyButton.setTransformationMethod(null);
		 shareButton.setTransformationMethod(null);
		 

		 
		 
		 maxAgeValue = (TextView)view.findViewById(R.id.maxage);
		 minAgeValue = (TextView)view.findViewById(R.id.minagevalue);
		 senderNameText = (TextView)view.findViewById(R.id.senderName);
		 backContainer = (LinearLayout)view.findViewById(R.id.containerOptionsBackChat);
		 backIcon = (ImageView)view.findViewById(R.id.imgBack) ;
		 minAgeValue.setText(""+minValue);
		 
		 // The top of the range is shown as "55+", the same rule the ageBar listener applies
		 // below.
		 maxAgeValue.setText(maxValue==55?"55+":""+maxValue);
		  
		 searchLimitValue = (TextView)view.findViewById(R.id.limitotsearchvalue);
		 
		 searchLimitValue.setText(""+(radius+1));
		 
		 searchLimitLabel = (TextView)view.findViewById(R.id.limitsearchtextview);
		 emailEditIcon = (ImageView)view.findViewById(R.id.imgEditAccount) ;
		 
		 wallaText = (TextView)view.findViewById(R.id.txtWalla);
		 matchesText = (TextView)view.findViewById(R.id.txtMatches);
		 messagesText = (TextView)view.findViewById(R.id.txtMessages);
		 wallaSwitch = (Switch)view.findViewById(R.id.switchWalla);
		 matchesSwitch = (Switch)view.findViewById(R.id.switchMatches);
		 messagesSwitch = (Switch)view.findViewById(R.id.switchMessages);
		 emailEdit = (EditText)view.findViewById(R.id.editEmail);
		 editStatusIcon = (ImageView)view.findViewById(R.id.imgEditStatus);
		 statusText = (TextView)view.findViewById(R.id.txtMyStatus);
		 // Needs statusText, which is assigned on the line above.
		 refreshStatusText();
		 // The email field starts read-only and greyed out; emailEditIcon toggles it into edit
		 // mode.
		 emailEdit.setEnabled(false);
		 emailEdit.setTextColor(Color.parseColor("#c3c3c3"));
		 wallaText.setTypeface(FontUtils.getTypeface(activity));
		 matchesText.setTypeface(FontUtils.getTypeface(activity));
		 messagesText.setTypeface(FontUtils.getTypeface(activity));
		 searchLimitLabel.setTypeface(FontUtils.getTypeface(activity));
		 searchLimitValue.setTypeface(FontUtils.getTypeface(activity));
		 logoutButton.setTypeface(FontUtils.getTypeface(activity));
		 minAgeValue.setTypeface(FontUtils.getTypeface(activity));
		 maxAgeValue.setTypeface(FontUtils.getTypeface(activity));
		 senderNameText.setTypeface(FontUtils.getTypeface(activity));
		 // A switch is on only when the stored text is exactly "Y"; saveSettings writes back
		 // either "Y" or "N".
		 wallaSwitch.setChecked(Preferences.getString("notification_wallas", activity).equals("Y")?true:false);
		 matchesSwitch.setChecked(Preferences.getString("notification_matches", activity).equals("Y")?true:false);
		 messagesSwitch.setChecked(Preferences.getString("notification_messages", activity).equals("Y")?true:false);
		 if(Preferences.containsKey("email_address",activity)){
			 emailEdit.setText(""+Preferences.getString("email_address",activity));
			 
		 }
		 // Only updates the label while the pin is dragged; nothing is sent until saveSettings
		 // reads the pins.
		 radiusBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
			
			@Override
			public void onRangeChangeListener(RangeBar rangeBar, int leftThumbIndex,int rightThumbIndex, String leftThumbValue,
					String rightThumbValue) {
				searchLimitValue.setText(""+rightThumbValue);
				
			}
		});
		 ageBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
				
				@Override
				public void onRangeChangeListener(RangeBar rangeBar, int leftThumbIndex,int rightThumbIndex, String leftThumbValue,
						String rightThumbValue) {
					minAgeValue.setText(""+leftThumbValue);
					// The pin text is compared as a string, so only exactly "55" gets the plus
					// sign.
					maxAgeValue.setText(rightThumbValue.equals("55")?"55+":""+rightThumbValue);
					
					
				}
			});
		 // Works as a two-state toggle driven by isEnabled: the first tap unlocks the field and
		 // shows the confirm icon, and the second tap validates. An invalid address keeps the
		 // field open with an error. An address equal to the stored one is locked again without a
		 // server call. Any other address goes to verifyEmail, which locks the field only if the
		 // server accepts it.
		 emailEditIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(emailEdit.isEnabled()){
					String email = emailEdit.getText().toString().trim();
					boolean isValidEmail = EmailValidator.isValid(email);
					if(!isValidEmail){
						emailEdit.setError(""+activity.getResources().getString(R.string.error_mail));
						
					}else{
						if(Preferences.getString("email_address", activity).equals(email)){
							//Si el correo es homologo a lo que ya esta guardado entonces lo guardamos en local
							emailEdit.setEnabled( false );
							emailEditIcon.setImageResource( R.drawable.edit_email );
							emailEdit.setTextColor(Color.parseColor("#c3c3c3"));
							Preferences.putString("email_address",""+email, activity);
							Toast.makeText(activity, R.string.saved_mail, Toast.LENGTH_SHORT).show();
						}else{
							//Si el correo es nuevo verificamos en servicio
							verifyEmail(email);
							
						}
					}
				}else{
					emailEditIcon.setImageResource(R.drawable.afirm);
					emailEdit.setTextColor(Color.parseColor("#000000"));
					emailEdit.setEnabled(true);
				}
				
				
			}
		});
		 // Tapping the radius or age area has an effect only for user_status "1". For that status
		 // the bars are disabled below, and showNoPhotoDialog explains why.
		 searchLimitLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showNoPhotoDialog();
			}
		 	
		 });
		 ageContainer.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					showNoPhotoDialog();
				}
			 	
			 });
		 
		 // With status "1" both bars are frozen, so saveSettings posts the range exactly as it was
		 // loaded above.
		 String status = Preferences.getString("user_status", activity);
		 
		 if(status.equals("1")){
			 radiusBar.setEnabled(false);
			 ageBar.setEnabled(false);
		 }else{
			 radiusBar.setEnabled(true);
			 ageBar.setEnabled(true);
		 }
		
	
	}
	/**
	 * Posts the range to /api/updateUserPreference. The stored range keys are overwritten only on
	 * a success reply, so the initial values recorded in onResume always match what the server
	 * last accepted.
	 */
	private void updatePreferences(String wanted, final String minValue, final String maxValue, final String radius){
		OkHttpClient client = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
			    .add("sessionToken", ""+Preferences.getString("sessionToken", activity))
			    .add("preferenceSex",""+wanted)
			    .add("preferenceLowerAge", ""+minValue)
			    .add("preferenceUpperAge", ""+maxValue)
			    .add("preferenceRadius", ""+radius)
			    .add("personalStatus",""+Preferences.getString("personal_status", activity))
				
			    .build();
		    
		    
		    Request request = new Request.Builder()
		        .url(activity.getString(R.string.url_server) + "/api/updateUserPreference")
		        .post(formBody)
		        .build();
		    
		    
		    // Both callbacks run on an OkHttp worker thread rather than the main thread, which is
		    // why every dialog and toast goes through runOnUiThread.
		    client.newCall(request).enqueue(new Callback() {
		    	@Override
		    	public void onFailure(Call call, IOException e) {
		    		
		    		Looper.prepare();
		    		activity.runOnUiThread(new Runnable() {


		    			@Override
		    			public void run() {
				    	AppHelper.showModalDialog(activity, "", ""+activity.getResources().getString(R.string.check_internet));
		    			}
		    		});

		    		Looper.myLooper().quit();
		    		Looper.loop();
		    	}
		    	
		    	@Override
				public void onResponse(Call call, Response response) throws IOException {
		    		// The body is read here, on the worker thread; the runnable only parses the
		    		// string it captures.
		    		final String responseBody = response.body().string();
		    		Log.wtf("RTE", "onResponse updateuserPreferent: "+responseBody);
		    		Looper.prepare();
		    		activity.runOnUiThread(new Runnable() {


		    			@Override
		    			public void run() {
		    				try {
		    					
		    					Gson gson = new Gson();
		    					// An empty body makes Gson return null, so reading success throws
		    					// and falls into the catch, which shows the server-error toast.
		    					SuccessResponse sucessResponse = gson.fromJson(responseBody,SuccessResponse.class);
		    					if (sucessResponse.success) {
		    						Toast.makeText(activity, R.string.success_preferences, Toast.LENGTH_SHORT).show();
		    						// Set only once the server has the new values, so the game picks its
		    						// cards anew with them. Text is compared: onResume()'s initial ages are
		    						// not clamped to the bar's 18..55, so a stored 17 sets the flag though
		    						// nothing moved. No stored radius stands for "500", as initViews shows.
		    						if(!initialMinAge.equals(minValue)||!initialMaxAge.equals(maxValue)||!radius.equals(Preferences.containsKey("radius_preferences", activity)?Preferences.getString("radius_preferences", activity):"500")){
		    							Preferences.putString("update_card_from_setting","true", activity);
		    						}
		    						// These writes must come after the flag check above, because
		    						// that check reads the previously stored radius.
		    						Preferences.putString("min_age_preferences", ""+minValue, activity);
	    							Preferences.putString("max_age_preferences", ""+maxValue, activity);
	    							Preferences.putString("radius_preferences", ""+radius, activity);
		    						// A new GameFragment is shown after every successful save.
		    						GameFragment fragment = new GameFragment(activity);
									if (fragment != null) {
										activity.showFragment(fragment);
		    						}
		    						
		    					}else{
		    						Toast.makeText(activity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
		    					}
		    					
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    					Toast.makeText(activity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
		    				}finally {
		    					// The body was fully read on the worker thread; closing it here
		    					// releases the response once the UI work is done.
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
	 * Shows the date as day/month/year, the same pattern that saveSettings parses back before
	 * sending.
	 */
	private void updateBirthdayLabel(Calendar myCalendar) {
		String myFormat = "dd/MM/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(myFormat);

		birthdayText.setText(sdf.format(myCalendar.getTime()));
		 
		
	}
	
	/**
	 * Does nothing unless user_status is "1". In that case it offers a shortcut to the profile
	 * screen, and the modal shakes in instead of sliding.
	 */
	public void showNoPhotoDialog() {
		String status = Preferences.getString("user_status", activity);
		
		 if(status.equals("1")){
			 
		 	final NiftyDialogBuilder dialog =  NiftyDialogBuilder.getInstance(activity);
	        dialog.withTitle( null );
	        dialog.withMessage( null );
	        dialog.isCancelableOnTouchOutside(false);
	        dialog.withDialogColor(Color.TRANSPARENT);
	        dialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );
	        dialog.withDuration(400);
	        dialog.withEffect(Effectstype.Shake);
	        dialog.setCustomView(R.layout.modal_general, activity);
	
	        TextView title = (TextView)dialog.findViewById(R.id.title);
	        TextView text = (TextView)dialog.findViewById(R.id.text);
	       
	        title.setText(""+AppHelper.getCapitalizedNickname(activity));
	        text.setText(activity.getResources().getString(R.string.message_preferences_no_photo));
	      
	
	        Button exitButton = (Button)dialog.findViewById(R.id.exit);
	        exitButton.setText(activity.getResources().getString(R.string.exit));
	        Button acceptButton = (Button)dialog.findViewById(R.id.accept);
	        acceptButton.setText(activity.getResources().getString(R.string.update_photo));
	
	        exitButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                        dialog.dismiss();
	                }
	        });
	
	        acceptButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                	// Closes the sliding menu first if it is open, so the profile screen is
	                	// shown as the content.
	                	if(activity.slidingMenu.isMenuShowing()){
	                		activity.slidingMenu.showContent();
	                	}
	                    dialog.dismiss();
	                    // Closing the screen this way skips saveSettings, so switch and range
	                    // changes made during this visit are neither stored nor sent.
	                    dismiss();
	                    activity.showFragment(new ProfileFragment2(activity));

	                }
	        });
	        dialog.show();	
			
		}
	}
	/**
	 * Offers the three personal statuses, worded according to the stored "genere" value, where "1"
	 * selects the "him" array. The list always opens on the first item, not on the current status.
	 */
	public void showStatusDialog(){
		
		String genre = Preferences.getString("genere", activity);
		String[] items;
		
		if(genre.equals("1")){
			items = activity.getResources().getStringArray(R.array.personal_status_him);
		}else{
			items = activity.getResources().getStringArray(R.array.personal_status_her);
		}
		AlertDialog.Builder builder= new AlertDialog.Builder(activity);
        
		builder.setSingleChoiceItems(items, 0, null)

        // Set the action buttons
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				AlertDialog alert = (AlertDialog) dialog;
				// Positions 0, 1 and 2 map to the stored codes 10, 11 and 12, the same codes
				// refreshStatusText reads. Only the local key changes here; the server receives it
				// as personalStatus on the next updatePreferences. Any other position leaves
				// everything unchanged.
				int selectedPosition = alert.getListView().getCheckedItemPosition();
				switch (selectedPosition) {
				case 0:
					statusText.setText(""+activity.getResources().getString(R.string.chat));
					Preferences.putString("personal_status", ""+10, activity);
					break;
				case 1:
					statusText.setText(genre.equals("1")?activity.getResources().getString(R.string.invite_male):activity.getResources().getString(R.string.invite_female));
					Preferences.putString("personal_status", ""+11, activity);
					break;
				case 2:
					statusText.setText(""+activity.getResources().getString(R.string.skip_preliminaries));
					Preferences.putString("personal_status", ""+12, activity);
					break;
										
				default:
					break;
				}
				
			}
		}).show();
		
		
		
	}
	/**
	 * Runs when the screen is left. The switches are written locally as "Y" or "N", the range is
	 * posted through sendRangePreferences, and the birthday is posted only while birthday_verified
	 * is absent.
	 */
	public void saveSettings(){
		if(wallaSwitch.isCheck()){
			Preferences.putString("notification_wallas", "Y", activity);
		}else{
			Preferences.putString("notification_wallas", "N", activity);
		}
		if(matchesSwitch.isCheck()){
			Preferences.putString("notification_matches", "Y", activity);
		}else{
			Preferences.putString("notification_matches", "N", activity);
		}
		if(messagesSwitch.isCheck()){
			Preferences.putString("notification_messages", "Y", activity);
		}else{
			Preferences.putString("notification_messages", "N", activity);
		}
		
		sendRangePreferences();
		if(!Preferences.containsKey("birthday_verified",activity)){
			String birthday = birthdayText.getText().toString().trim();
			// The label is shown as dd/MM/yyyy but sent as yyyy/MM/dd, so "05/03/1990" becomes
			// "1990/03/05". An empty label fails to parse, and the ParseException is caught, so no
			// birthday request is made.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");
			try {
				Date date = sdf.parse(birthday);
				String dateFormart = sdf2.format(date);
				saveBirthday(dateFormart);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Hands a plain-text subject and a message ending with the url_google_play string to the
	 * system chooser.
	 */
	public void shareApp(){

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.download_quimica_google_play)+" "+activity.getResources().getString(R.string.url_google_play));
		activity.startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.app_name)));
	}
	/**
	 * Shows a non-cancelable progress dialog and posts the session token to /api/logout. On
	 * "success": "true" the dialog is passed to AppHelper.logoutWithDialog instead of being
	 * dismissed here. Otherwise it is dismissed, and errorNum 100 leads to showSessionError while
	 * any other failure shows a retry toast. A reply without a "success" field throws
	 * JSONException and shows the server-error toast.
	 */
	public void logout(){
		final ProgressDialog progressDialog= new ProgressDialog(activity, R.style.CustomDialogTheme);
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setContentView(R.layout.custom_progress_dialog);
		TextView txtProgres = (TextView)progressDialog.findViewById(R.id.txtProgressDialog);
		txtProgres.setText(""+activity.getResources().getString(R.string.closing_session));
		OkHttpClient client = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
			    .add("sessionToken", ""+Preferences.getString("sessionToken", activity))
			  
			    .build();
		    Request request = new Request.Builder()
		        .url(activity.getString(R.string.url_server) + "/api/logout")
		        .post(formBody)
		        .build();
		    
		    client.newCall(request).enqueue(new Callback() {
				
				@Override
				public void onFailure(Call call, IOException e) {
					
					// The progress dialog is dismissed here on the worker thread, before the
					// connection modal is posted to the main thread.
					if(progressDialog!=null){
						progressDialog.dismiss();
					}
					Looper.prepare();
					activity.runOnUiThread(new Runnable() {


						@Override
						public void run() {
							AppHelper.showModalDialog(activity, "", ""+activity.getResources().getString(R.string.check_internet));
						}
					});

					Looper.myLooper().quit();
					Looper.loop();

				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					final String responseBody = response.body().string();
					Log.d("quimicaT", "respuesta logout: "+responseBody);
					
					Looper.prepare();
					activity.runOnUiThread(new Runnable() {


						@Override
						public void run() {
							try {
								
							
								// Stays 0 when the reply has no errorNum, which leads to the
								// retry-toast branch.
								int errorNum = 0;
								try {
									JSONObject objRes = new JSONObject(responseBody);
									String success = objRes.getString("success");
									if(objRes.has("errorNum")){
										errorNum = objRes.getInt("errorNum");
									}
									if(success.equals("true")){
										AppHelper. logoutWithDialog(activity,progressDialog);
									}else{
										if(progressDialog!=null){
											progressDialog.dismiss();
										}
										if(errorNum==100){
											showSessionError();
										}else{
											Toast.makeText(activity, R.string.try_again, Toast.LENGTH_SHORT).show();
										}
									}
								} catch (JSONException e) {
									if(progressDialog!=null){
										progressDialog.dismiss();
									}
									e.printStackTrace();
									Toast.makeText(activity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
								}
							} finally {
								response.body().close();
							}
						}//RUN INTERFAZ PRINCIPAL
					});
					Looper.myLooper().quit();
					Looper.loop();
				}
			});
		
	}
	/**
	 * Maps the stored status code to its label: 10 is chat, 11 is invite (male or female wording
	 * chosen by "genere", which defaults to "1"), and 12 is skip preliminaries. With no stored
	 * status the code is taken as 11, and a stored empty string is replaced by 10. Any other
	 * number leaves the label unchanged, and a non-numeric value makes parseInt throw.
	 */
	public void refreshStatusText(){
		
		String statusString ="";
		if(Preferences.containsKey("personal_status", activity)){
			statusString=Preferences.getString("personal_status",activity);
		}else{
			statusString="11";
		}
		String genre = "1";
		
		if(Preferences.containsKey("genere", activity)){
			genre = Preferences.getString("genere", activity);
			
		}
		if((statusString.isEmpty())||statusString==null){
			Preferences.putString("personal_status", ""+10, activity);
			statusText.setText(""+activity.getResources().getString(R.string.chat));
		}else{
			int status = Integer.parseInt(statusString);
			
		
			
			switch (status) {
			case 10:
				try {
					statusText.setText(""+activity.getResources().getString(R.string.chat));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 11:
				try {
					statusText.setText(genre.equals("1")?activity.getResources().getString(R.string.invite_male):activity.getResources().getString(R.string.invite_female));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 12:
				try {
					statusText.setText(""+activity.getResources().getString(R.string.skip_preliminaries));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			default:
				break;
			}
		}
		
		
		
	}
	
	// Opens a date picker from the birthday field; dates less than 18 years ago are rejected.
	public void setUpBirthdayPicker(){
		// Shared by the listener and the click handler. It starts at today and moves only when a
		// date passes the age check, so later openings start from the chosen date.
		final Calendar myCalendar = Calendar.getInstance();

		final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

		    @Override
		    public void onDateSet(DatePicker view, int year, int monthOfYear,
		                          int dayOfMonth) {
		    	// max is now minus 18 years, including the current time of day, while the picked
		    	// date is at midnight. A date is rejected only when it falls after max. Picking
		    	// exactly 18 years ago today gives midnight, which is before max, so it is
		    	// accepted; the following day is rejected.
		    	GregorianCalendar selectedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		    	 Calendar max = new GregorianCalendar();
		         max.add(Calendar.YEAR, -18);
		         if(max.before(selectedDate)){
		        	 AppHelper.showModalDialog(activity, "", getResources().getString(R.string.higher_age));
		        	 
		         }else{
		        	 myCalendar.set(Calendar.YEAR, year);
				     myCalendar.set(Calendar.MONTH, monthOfYear);
				     myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				     updateBirthdayLabel(myCalendar);
		         }
		    }

		};
		birthdayText.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	showDatePicker(date, myCalendar);
		    }
		});
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				 
				
				R.layout.settingactivity,null);
		// Covers the no-argument constructor, which is used, for example, when the system
		// recreates the fragment; everything below relies on activity.
		if ( activity == null ) { this.activity = (MainActivity)getActivity(); }
		ViewUtils.show(activity.titleText);
		// initViews must run first, because it assigns the views that the listeners below are
		// attached to.
		initViews(view);
		logoutButton.setOnClickListener(this);
		privacyButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		backIcon.setOnClickListener(this);
		backContainer.setOnClickListener(this);
		editStatusIcon.setOnClickListener(this);
		statusText.setOnClickListener(this);
		securityButton.setOnClickListener(this);
		return view;
		
	}
	// Without a birthday yet, the picker starts 18 years back.
	public void showDatePicker(DatePickerDialog.OnDateSetListener date, Calendar calender) {
	
		// Whether a birthday exists is judged from the label text, which updateBirthdayLabel fills
		// only after a date passes the age check. The month and day come from the calendar
		// unchanged.
		boolean isEmptyBirthday = birthdayText.getText().toString().trim().length()==0;
		int minusYear = 0;
		if(isEmptyBirthday){
			minusYear = 18;
		}
		
		new android.app.DatePickerDialog(activity, date, calender.get(Calendar.YEAR)-minusYear, calender.get(Calendar.MONTH), calender.get(Calendar.DAY_OF_MONTH)).show();
	
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws this dialog without a frame, using the Holo light theme with a dark action bar.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_DarkActionBar);
       
	}
	
	/**
	 * Posts the new address to /api/updateProfile under the key "email". The progress dialog is
	 * dismissed as soon as any reply or failure arrives. Only a "success": "true" reply stores the
	 * address and locks the field; any other reply leaves it editable and shows a retry toast.
	 */
	public void verifyEmail(final String email) {
		
		final ProgressDialog progressDialog= new ProgressDialog(activity, R.style.CustomDialogTheme);
		progressDialog.setCancelable(false);
		progressDialog.show();
		progressDialog.setContentView(R.layout.custom_progress_dialog);
		TextView txtProgres = (TextView)progressDialog.findViewById(R.id.txtProgressDialog);
		txtProgres.setText(""+activity.getResources().getString(R.string.checking_email));
		OkHttpClient client = new OkHttpClient();
		FormBody formBody = new FormBody.Builder()
				.add("sessionToken", ""+Preferences.getString("sessionToken", activity))
				.add("key", "email")
				.add("value", ""+email)
				.build();   
		Request request = new Request.Builder()
				.url(activity.getString(R.string.url_server) + "/api/updateProfile")
				.post(formBody)
				.build();

		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				Looper.prepare();
				activity.runOnUiThread(new Runnable() {


					@Override
					public void run() {
						AppHelper.showModalDialog(activity, "", ""+activity.getResources().getString(R.string.check_internet));

					}
				});

				Looper.myLooper().quit();
				Looper.loop();

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
				// As in logout, the body is read on the worker thread and parsed later on the main
				// thread.
				final String responseBody = response.body().string();
				Log.d("quimicaT", "respuesta logout: "+responseBody);
				Looper.prepare();
				activity.runOnUiThread(new Runnable() {


					@Override
					public void run() {
						try{


							try {
								JSONObject objRes = new JSONObject(responseBody);
								String success = objRes.getString("success");
								if(success.equals("true")){
									emailEdit.setEnabled( false );
									emailEditIcon.setImageResource( R.drawable.edit_email );
									emailEdit.setTextColor(Color.parseColor("#c3c3c3"));;
									Preferences.putString("email_address",""+email, activity);
									Toast.makeText(activity, R.string.saved_mail, Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(activity, R.string.try_again, Toast.LENGTH_SHORT).show();
									
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(activity, R.string.error_reponse_server, Toast.LENGTH_SHORT).show();
							}
						} finally {
							response.body().close();
						}
					}//RUN INTERFAZ PRINCIPAL
				});
				Looper.myLooper().quit();
				Looper.loop();
			}
		});

	}
	/**
	 * Posts the date, formatted as yyyy/MM/dd by saveSettings, under the key dateOfBirth. Failures
	 * are silent. A "success": "true" reply stores birthday_verified, which hides the birthday row
	 * on later visits and stops saveSettings from sending it again. Any other reply leaves the key
	 * absent, so the next save tries again.
	 */
	public void saveBirthday(final String birthday) {
		
		OkHttpClient client = new OkHttpClient();
                                        
		FormBody formBody = new FormBody.Builder()
				.add("sessionToken", ""+Preferences.getString("sessionToken", activity))
				.add("key", "dateOfBirth")
				.add("value", ""+birthday)
				.build();   
		Request request = new Request.Builder()
				.url(activity.getString(R.string.url_server) + "/api/updateProfile")
				.post(formBody)
				.build();

		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				final String responseBody = response.body().string();
				Log.d("quimicaT", "respuesta fecha nacimiento: "+responseBody);
				Looper.prepare();
				activity.runOnUiThread(new Runnable() {


					@Override
					public void run() {
						try{

							try {
								JSONObject objRes = new JSONObject(responseBody);
								String success = objRes.getString("success");
								if(success.equals("true")){
									Preferences.putString("birthday_verified","Y", activity);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} finally {
							response.body().close();
						}
					}//RUN INTERFAZ PRINCIPAL
				});
				Looper.myLooper().quit();
				Looper.loop();
			}
		});

	}
	/**
	 * Routes the views registered in onCreateView by their id. Logout first asks for confirmation
	 * in a plain untitled Dialog, and only its accept button calls logout.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.logoutButton){
			final Dialog dialog = new Dialog(activity);
	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );
	        dialog.setContentView(R.layout.modal_general);

	        TextView text = (TextView)dialog.findViewById(R.id.text);
	        
	        text.setText(""+activity.getResources().getString(R.string.message_close_session));
	        Button exitButton = (Button)dialog.findViewById(R.id.exit);
	        Button acceptButton = (Button)dialog.findViewById(R.id.accept);

	        exitButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                        dialog.dismiss();
	                }
	        });

	        acceptButton.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {

	                        dialog.dismiss();
	                        logout();

	                }
	        });

	        dialog.show();
			
		}else if(v.getId()==R.id.btnPrivacity){
			new PrivacyFragment(activity).show(activity.fragmentManager, "FragmentPrivacity.TAG");
			
		}else if(v.getId()==R.id.btnCodeSecurity){
			new PinSecurityFragment(activity).show(activity.fragmentManager, "FragmentSecurity.TAG");
			
		}else if(v.getId()==R.id.btnSharequimmica){
			shareApp();
			
		}else if(v.getId()==R.id.containerOptionsBackChat){
			// This is the same pair of calls made by the imgBack branch below and by the back key
			// in onResume.
			dismiss();
			saveSettings();
			
		}else if(v.getId()==R.id.imgBack){
			dismiss();
			saveSettings();
			
		}else if(v.getId()==R.id.txtMyStatus){
			showStatusDialog();
			
		}else if(v.getId()==R.id.imgEditStatus){
			showStatusDialog();
			
		}
		
	}
	@Override
		public void onResume() {
			super.onResume();
			Log.wtf("RTE2","onResumen FragmentSettinggggg");
			
			activity.refreshProfile();
			// Recorded on every resume, so the comparison in updatePreferences uses values loaded
			// after any earlier save stored new ones.
			int minValue =Preferences.containsKey("min_age_preferences", activity)?Integer.parseInt(Preferences.getString("min_age_preferences", activity)):18;
			 int maxValue =Preferences.containsKey("max_age_preferences", activity)?Integer.parseInt(Preferences.getString("max_age_preferences", activity)):55;
			 initialMinAge = minValue+"";
			 initialMaxAge = maxValue+"";
			 Log.wtf("RTE2", "values range init: min: "+initialMinAge  +" - max: "+ initialMaxAge);
			 
			 MyApplication.getInstance().trackScreen("fragment preferences");
			 // Keeps the keyboard closed when the screen opens, even though it contains the email
			 // field.
			 getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			
			 // Both the down and up events of the back key are consumed, so the dialog's own back
			 // handling never runs; the save happens once, on the up event.
			 getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					 boolean handled = false;
					 if (keyCode == KeyEvent.KEYCODE_BACK) {
						        if (event.getAction() != KeyEvent.ACTION_DOWN) {
						        	dismiss();
									saveSettings();
						        }

						        handled = true;
						    }
					 return handled;
				}
			});
	
	}
}
